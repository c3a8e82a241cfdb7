// Stand-in for the game's account profile (an id and a name), in the shape that SideGate's
// reflection finds: a (UUID, String) constructor.
package plainserver;

import java.util.UUID;

public final class GameProfile {

    private final UUID id;
    private final String name;

    public GameProfile(final UUID id, final String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
