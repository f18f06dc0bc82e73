/*
 * Holds one pending challenge: the requester's and target's UUIDs, the target's name, the chosen
 * kit name, and the task tied to its expiry. Every field except the task is fixed at construction.
 * The task is set afterwards through its setter, so it is null until then.
 */
package capy.cduels.duel;

import java.util.UUID;

import org.bukkit.scheduler.BukkitTask;

/**
 * A challenge waiting for its target; the expiration task removes it after the timeout.
 */
public class DuelRequest {
    private final UUID requester;
    private final UUID target;
    private final String targetName;
    private final String kitName;
    /**
     * The only mutable field, so it is the only part of a request that can change after creation.
     */
    private BukkitTask expirationTask;

    public DuelRequest(UUID requester, UUID target, String targetName, String kitName) {
        this.requester = requester;
        this.target = target;
        this.targetName = targetName;
        this.kitName = kitName;
    }

    public UUID getRequester() {
        return requester;
    }

    public UUID getTarget() {
        return target;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getKitName() {
        return kitName;
    }

    public BukkitTask getExpirationTask() {
        return expirationTask;
    }

    public void setExpirationTask(BukkitTask expirationTask) {
        this.expirationTask = expirationTask;
    }
}
