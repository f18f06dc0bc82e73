/*
 * Guards four menu types, recognised by their inventory holders, and forwards clicks in them to
 * DuelManager. Any click while one of these menus is open is cancelled, including clicks in the
 * player's own inventory below. Only raw slots inside the menu go on to act. In kit selection, a
 * click challenges the target with the clicked kit, closes the menu, or turns the page. Viewer
 * clicks can only close it, and settings and overview clicks are handled by DuelManager, the
 * overview along with its page.
 */
package capy.cduels.gui;

import capy.cduels.CDuels;
import capy.cduels.data.KitManager;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Clicks in the kit selection, kit viewer, settings and overview menus. Every click in these menus
 * is cancelled so no item can be taken out; only clicks in the menu's own slots act.
 */
public class KitMenuListener implements Listener {
    private final DuelManager duelManager;
    private final MessageService messages;

    /**
     * plugin and kitManager are accepted but not kept.
     */
    public KitMenuListener(CDuels plugin, DuelManager duelManager, KitManager kitManager, MessageService messages) {
        this.duelManager = duelManager;
        this.messages = messages;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory inventory = event.getInventory();
        InventoryHolder holder = inventory.getHolder();
        if (!(holder instanceof KitSelectionHolder || holder instanceof KitViewerHolder
                || holder instanceof SettingsMenuHolder || holder instanceof OverviewMenuHolder)) {
            return;
        }
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // The cancel has already happened, so clicks in the player's own inventory, at raw slots
        // of the menu size or above, stay blocked while doing nothing.
        if (!(event.getWhoClicked() instanceof Player player) || slot < 0 || slot >= inventory.getSize()) {
            return;
        }

        if (holder instanceof KitSelectionHolder selection) {
            handleKitSelection(player, selection, slot, inventory.getSize(), event.getCurrentItem());
        } else if (holder instanceof KitViewerHolder) {
            if (slot == duelManager.kitViewCloseSlot()) player.closeInventory();
        } else if (holder instanceof SettingsMenuHolder) {
            duelManager.handleSettingsClick(player, slot);
        } else {
            duelManager.handleOverviewClick(player, slot, ((OverviewMenuHolder) holder).getPage());
        }
    }

    /**
     * Kit items are recognised by their kit-name data, not their display name; the page buttons
     * act only where a button is shown.
     */
    private void handleKitSelection(Player player, KitSelectionHolder holder, int slot, int size, ItemStack item) {
        // The cancel slot is checked before the item, so it closes the menu whatever item sits
        // there.
        if (slot == duelManager.kitSelectionCancelSlot(size)) {
            player.closeInventory();
            return;
        }
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) return;
        String kitName = meta.getPersistentDataContainer().get(duelManager.getKitNameKey(), PersistentDataType.STRING);
        if (kitName != null) {
            player.closeInventory();
            // The target comes from the holder, not from the item, and the menu is closed first.
            duelManager.chooseKit(player, holder.getTargetId(), kitName);
            return;
        }
        int page = holder.getPage();
        // Only the previous and next slots get past here; any other item without kit data is
        // ignored.
        if (slot == duelManager.kitSelectionPreviousSlot(size)) page--;
        else if (slot == duelManager.kitSelectionNextSlot(size)) page++;
        else return;
        // The target is looked up again, since they may have left while the menu was open.
        Player target = Bukkit.getPlayer(holder.getTargetId());
        if (target == null) {
            player.closeInventory();
            messages.send(player, "player-not-found");
            return;
        }
        duelManager.openKitSelection(player, target, page);
    }
}
