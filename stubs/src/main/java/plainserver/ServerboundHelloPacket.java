// Stand-in for the game's login-start packet: the name and profile id the client sends first.
package plainserver;

import java.util.UUID;

public final class ServerboundHelloPacket {

    private String name;
    private UUID profileId;

    public ServerboundHelloPacket(final String name, final UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String name() {
        return name;
    }
}
