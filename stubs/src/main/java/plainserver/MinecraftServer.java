// Stand-in for the game server object that CraftServer.getServer() returns: its RSA key pair, its
// Mojang services, the proxy setting and the network listener, in the shape that SideGate's
// reflection finds.
package plainserver;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

public final class MinecraftServer {

    private final KeyPair keyPair;
    private final Services services;
    private final ServerConnectionListener connection = new ServerConnectionListener();

    public MinecraftServer(final MinecraftSessionService sessionService) throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.keyPair = generator.generateKeyPair();
        this.services = new Services(sessionService);
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Services services() {
        return services;
    }

    public boolean getPreventProxyConnections() {
        // Always false here; the game server returns its prevent-proxy-connections setting from
        // server.properties.
        return false;
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }
}
