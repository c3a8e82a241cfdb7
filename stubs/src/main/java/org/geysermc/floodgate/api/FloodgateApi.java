// Stand-in for Floodgate's API, which SideGate reaches by reflection from a plug-in named "floodgate":
// Bedrock players get UUIDs whose upper half is zero and names that start with the prefix ".".
package org.geysermc.floodgate.api;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(final UUID uuid) {
        // Only the id counts here; Floodgate's API answers true only for a connected Bedrock
        // player.
        return isFloodgateId(uuid);
    }

    public boolean isFloodgateId(final UUID uuid) {
        return uuid.getMostSignificantBits() == 0;
    }

    public String getPlayerPrefix() {
        return ".";
    }

    /** No Bedrock connection is open on the plain server. */
    public Collection<Object> getPlayers() {
        return Collections.emptyList();
    }
}
