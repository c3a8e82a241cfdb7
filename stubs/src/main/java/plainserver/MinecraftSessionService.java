// Stand-in for Mojang's session service: a client with an account joins a server id, and the server
// asks whether that name joined it. Both answer from the accounts the plain server was given.
package plainserver;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MinecraftSessionService {

    private final Map<String, GameProfile> accounts;
    private final Map<String, String> joinedServerIds = new ConcurrentHashMap<>();

    public MinecraftSessionService(final Map<String, GameProfile> accounts) {
        this.accounts = accounts;
    }

    /** The client's side; false when it has no account of that name. */
    public boolean joinServer(final String name, final String serverId) {
        final String key = name.toLowerCase(Locale.ROOT);
        if (!accounts.containsKey(key)) {
            return false;
        }
        joinedServerIds.put(key, serverId);
        return true;
    }

    /** The server's side: the account's profile, or null when that name did not join this id. */
    public GameProfile hasJoinedServer(final String name, final String serverId, final InetAddress address) {
        final String key = name.toLowerCase(Locale.ROOT);
        // The address is ignored here; authlib passes it on to Mojang with the name and server id.
        return serverId.equals(joinedServerIds.get(key)) ? accounts.get(key) : null;
    }
}
