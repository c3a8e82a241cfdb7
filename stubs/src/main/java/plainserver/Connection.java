// Stand-in for one client connection of the game server, which is also ProtocolLib's injector of it:
// a real Netty channel (EmbeddedChannel) whose "packet_handler" is this connection's login handler,
// behind ProtocolLib's inbound interceptor; the encryption the login turns on; disconnect(String).
package plainserver;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import javax.crypto.Cipher;

public final class Connection extends ChannelInboundHandlerAdapter {

    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final PlainServer server;
    private final InetSocketAddress address;
    private final LoginClient client;
    private final LoginPlayer player = new LoginPlayer(this);
    private final ServerLoginPacketListenerImpl packetListener;
    private Cipher encryptCipher;

    Connection(final PlainServer server, final InetSocketAddress address, final LoginClient client) {
        this.server = server;
        this.address = address;
        this.client = client;
        this.packetListener = new ServerLoginPacketListenerImpl(server.getServer(), this);
        channel.pipeline().addLast("protocol_lib_inbound_interceptor", PlainProtocol.interceptor(player));
        channel.pipeline().addLast("packet_handler", this);
        server.getServer().getConnection().getConnections().add(this);
    }

    @Override
    public void channelRead(final ChannelHandlerContext context, final Object packet) {
        packetListener.handle(packet);
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    public ServerLoginPacketListenerImpl getPacketListener() {
        return packetListener;
    }

    public void setupEncryption(final Cipher decryptCipher, final Cipher encryptCipher) {
        // Only the encrypt cipher is kept, so the client can compare it with its key; the decrypt
        // cipher is ignored and no cipher enters the pipeline, whereas the game's connection adds
        // a decrypting and an encrypting handler to its channel.
        this.encryptCipher = encryptCipher;
    }

    public void disconnect(final String reason) {
        send(new LoginPackets.ClientboundLoginDisconnectPacket(reason));
        channel.close();
        server.getServer().getConnection().getConnections().remove(this);
    }

    EmbeddedChannel channel() {
        return channel;
    }

    Cipher encryptCipher() {
        return encryptCipher;
    }

    /** What the server sends passes ProtocolLib's sending listeners, which may cancel it. */
    void send(final Object packet) {
        if (channel.isActive() && PlainProtocol.send(player, packet)) {
            client.receive(packet);
        }
    }

    void loginSuccess(final GameProfile profile) {
        send(new LoginPackets.ClientboundGameProfilePacket(profile));
        server.getServer().getConnection().getConnections().remove(this);
    }
}
