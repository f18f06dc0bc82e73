// Stand-in for the Bukkit API: something in a world (here only players).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
}
