// Stand-in for the Bukkit API: what a player sees while a menu is open; the project ignores it.
package org.bukkit.inventory;

public abstract class InventoryView {
}
