// Stand-in for the game server's login handler of one connection, in online mode: the login-start
// packet gets an encryption request; the key packet turns on encryption and asks the session
// service whether the name joined; a profile that passes, or one handed to startClientVerification,
// logs in.
package plainserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class ServerLoginPacketListenerImpl {

    private final MinecraftServer server;
    private final Connection connection;
    private String requestedUsername;

    ServerLoginPacketListenerImpl(final MinecraftServer server, final Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    void handle(final Object packet) {
        if (packet instanceof ServerboundHelloPacket) {
            requestedUsername = ((ServerboundHelloPacket) packet).name();
            connection.send(new LoginPackets.ClientboundHelloPacket("", server.getKeyPair().getPublic()));
        } else if (packet instanceof LoginPackets.ServerboundKeyPacket) {
            handleKey((LoginPackets.ServerboundKeyPacket) packet);
        }
    }

    private void handleKey(final LoginPackets.ServerboundKeyPacket packet) {
        final GameProfile profile;
        try {
            final SecretKey secretKey = packet.getSecretKey(server.getKeyPair().getPrivate());
            connection.setupEncryption(LoginPackets.cipher(Cipher.DECRYPT_MODE, secretKey),
                    LoginPackets.cipher(Cipher.ENCRYPT_MODE, secretKey));
            final InetAddress address = server.getPreventProxyConnections()
                    ? ((InetSocketAddress) connection.getRemoteAddress()).getAddress() : null;
            profile = server.services().sessionService().hasJoinedServer(requestedUsername,
                    LoginPackets.serverId(secretKey, server.getKeyPair().getPublic()), address);
        } catch (final GeneralSecurityException ex) {
            connection.disconnect("Internal Exception: " + ex);
            return;
        }
        if (profile == null) {
            connection.disconnect("Failed to verify username!");
        } else {
            startClientVerification(profile);
        }
    }

    public void startClientVerification(final GameProfile profile) {
        connection.loginSuccess(profile);
    }
}
