// Stand-in for the Bukkit API: an online player (host.HostPlayer implements it).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isOnline();

    double getHealth();

    void setHealth(double health);

    int getFoodLevel();

    void setFoodLevel(int value);

    float getSaturation();

    void setSaturation(float value);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
