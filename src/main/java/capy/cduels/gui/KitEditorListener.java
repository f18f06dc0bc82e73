package capy.cduels.gui;

import capy.cduels.data.KitManager;
import capy.cduels.data.MessageService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * The kit editor and its layout guide. Items move freely in editor slots 0-40 and in the player's
 * own inventory; the rest of the editor and the whole guide are buttons and filler.
 */
public class KitEditorListener implements Listener {
    /**
     * Editor slots 0 to KIT_SLOTS - 1 hold the kit's items; higher editor slots are buttons and
     * filler.
     */
    private static final int KIT_SLOTS = 41;

    private final KitManager kitManager;
    private final MessageService messages;
    /**
     * Players moving between the editor and its guide; the close that the move causes must not
     * end the editing session.
     */
    private final Set<UUID> switching = new HashSet<>();

    public KitEditorListener(KitManager kitManager, MessageService messages) {
        this.kitManager = kitManager;
        this.messages = messages;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof KitEditorHolder || holder instanceof KitEditorLayoutHolder)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        int size = event.getInventory().getSize();
        // Clicks in the kit slots, or in the player's inventory (raw slot at or past the top
        // size), pass untouched. Every click in the guide goes on to be cancelled.
        if (holder instanceof KitEditorHolder && (slot < KIT_SLOTS || slot >= size)) return;
        // Everything else is cancelled before acting, so no button or filler item can be taken.
        event.setCancelled(true);

        if (holder instanceof KitEditorHolder) {
            if (slot == kitManager.editorSaveSlot()) {
                // Saving is done by the close handler, so Save only has to close.
                player.closeInventory();
            } else if (slot == kitManager.editorCancelSlot()) {
                // Marked before closing, since the close event fires during closeInventory and
                // must already see the cancel.
                kitManager.markCancel(player.getUniqueId());
                player.closeInventory();
            } else if (slot == kitManager.editorLayoutHelpSlot()) {
                // Flagged before opening, because opening the guide closes the editor and that
                // close must not end the session.
                switching.add(player.getUniqueId());
                kitManager.openLayoutGuide(player);
            }
        } else if (slot == kitManager.layoutBackSlot()) {
            KitManager.KitEditorSession session = kitManager.getSession(player.getUniqueId());
            // Without a session there is no editor to go back to, so the click does nothing.
            if (session == null) return;
            // Same as above: returning to the editor closes the guide first.
            switching.add(player.getUniqueId());
            player.openInventory(session.getInventory());
        } else if (slot == kitManager.layoutCloseSlot()) {
            player.closeInventory();
        }
    }

    /**
     * Closing the editor or the guide ends the session: the kit is saved unless cancel was clicked.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof KitEditorHolder || holder instanceof KitEditorLayoutHolder)) return;
        UUID playerId = event.getPlayer().getUniqueId();
        // The flag is removed as it is checked, so it excuses exactly one close.
        if (switching.remove(playerId)) return;
        KitManager.KitEditorSession session = kitManager.getSession(playerId);
        if (session == null || !(event.getPlayer() instanceof Player player)) return;
        // The guide's Close button and Escape end the session this way too: saved unless cancel
        // was marked.
        if (kitManager.saveSession(playerId, session.getInventory())) {
            messages.send(player, "kit-saved", "%kit%", session.getKitName());
        } else {
            messages.send(player, "kit-edit-cancelled", "%kit%", session.getKitName());
        }
    }
}
