// Stand-in for the Bukkit API: a position in a world; saved to YAML with the world by name.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0F, 0F);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (world != null) map.put("world", world.getName());
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        map.put("yaw", yaw);
        map.put("pitch", pitch);
        return map;
    }

    public static Location deserialize(Map<String, Object> args) {
        Object world = args.get("world");
        // Bukkit's own deserialize throws IllegalArgumentException for an unknown world name; here
        // the host makes any named world.
        return new Location(world == null ? null : Bukkit.getWorld(world.toString()), number(args, "x"), number(args, "y"),
                number(args, "z"), (float) number(args, "yaw"), (float) number(args, "pitch"));
    }

    private static double number(Map<String, Object> args, String key) {
        // A value that is not a Number, even a numeric string, gives 0 here, where Bukkit's own
        // conversion would parse the string.
        return args.get(key) instanceof Number number ? number.doubleValue() : 0D;
    }
}
