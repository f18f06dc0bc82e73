package capy.cduels.duel;

import org.bukkit.GameMode;
import org.bukkit.Location;

/**
 * Where a spectator came from and in which game mode, to put back when spectating stops.
 */
public class SpectateSession {
    /**
     * Kept as given; the constructor stores the reference and makes no copy.
     */
    private final Location returnLocation;
    private final GameMode previousGameMode;

    public SpectateSession(Location returnLocation, GameMode previousGameMode) {
        this.returnLocation = returnLocation;
        // Both values are fixed for the session and read back when spectating stops.
        this.previousGameMode = previousGameMode;
    }

    public Location getReturnLocation() {
        return returnLocation;
    }

    public GameMode getPreviousGameMode() {
        return previousGameMode;
    }
}
