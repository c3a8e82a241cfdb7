// Stand-in for a game client logging in: a Premium client joins the server id at Mojang's session
// service with its account; a client without one sends the offline UUID of its name. After it sent
// its key, it takes a login success only over encryption with that key.
package plainserver;

import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class LoginClient {

    private final PlainServer server;
    private final String name;
    private final GameProfile account;
    private final Queue<Object> received = new ArrayDeque<>();
    private SecretKey secretKey;
    private String outcome;

    LoginClient(final PlainServer server, final String name, final GameProfile account) {
        this.server = server;
        this.name = name;
        this.account = account;
    }

    /** Runs the login to its end and says how it ended. */
    String login(final InetSocketAddress address) throws GeneralSecurityException {
        final UUID profileId = account == null ? PlainServer.offlineUuid(name) : account.getId();
        final Connection connection = new Connection(server, address, this);
        connection.channel().writeInbound(new ServerboundHelloPacket(name, profileId));
        // The server may answer from its async tasks, which hand back to the channel's event loop.
        for (int round = 0; outcome == null && round < 100; round++) {
            server.awaitAsyncTasks();
            connection.channel().runPendingTasks();
            for (Object packet = received.poll(); packet != null && outcome == null; packet = received.poll()) {
                handle(packet, connection);
            }
        }
        return outcome == null ? name + " is still waiting for the server" : outcome;
    }

    void receive(final Object packet) {
        received.add(packet);
    }

    private void handle(final Object packet, final Connection connection) throws GeneralSecurityException {
        if (packet instanceof LoginPackets.ClientboundHelloPacket) {
            final LoginPackets.ClientboundHelloPacket request = (LoginPackets.ClientboundHelloPacket) packet;
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            secretKey = generator.generateKey();
            if (account != null) {
                server.sessionService().joinServer(name, LoginPackets.serverId(secretKey, request.publicKey()));
            }
            connection.channel().writeInbound(new LoginPackets.ServerboundKeyPacket(secretKey, request.publicKey()));
        } else if (packet instanceof LoginPackets.ClientboundLoginDisconnectPacket) {
            outcome = name + " was disconnected: " + ((LoginPackets.ClientboundLoginDisconnectPacket) packet).reason();
        } else if (packet instanceof LoginPackets.ClientboundGameProfilePacket) {
            // A game client decrypts everything after its key packet, so a success sent
            // unencrypted or under another key would not decode; here that is modelled by
            // comparing the server's encrypt cipher with one built from the client's own key on
            // the same probe block.
            if (secretKey != null && !encryptedWith(connection.encryptCipher(), secretKey)) {
                outcome = name + " lost the connection: it is not encrypted with the client's key";
                return;
            }
            final GameProfile profile = ((LoginPackets.ClientboundGameProfilePacket) packet).gameProfile();
            outcome = server.join(profile.getName(), profile.getId(), (InetSocketAddress) connection.getRemoteAddress())
                    .toString() + " joined";
        }
    }

    private static boolean encryptedWith(final Cipher cipher, final SecretKey key) throws GeneralSecurityException {
        final byte[] probe = new byte[16];
        return cipher != null
                && Arrays.equals(cipher.update(probe), LoginPackets.cipher(Cipher.ENCRYPT_MODE, key).update(probe));
    }
}
