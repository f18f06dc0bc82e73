// Stand-in for the Bukkit API: something that happens on the server, passed to listeners.
package org.bukkit.event;

/**
 * Needs no HandlerList here, unlike Bukkit, where each event type declares one.
 */
public abstract class Event {
}
