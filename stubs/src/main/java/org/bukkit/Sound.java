// Stand-in for the Bukkit API: the sounds the project plays.
package org.bukkit;

/**
 * Holds one sound only; Bukkit's enum has many more.
 */
public enum Sound {
    UI_BUTTON_CLICK
}
