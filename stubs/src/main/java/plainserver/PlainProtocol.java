// Stand-in for the ProtocolLib plug-in on a real server. ProtocolLib's own jar supplies most of its
// API (PacketType, PacketEvent, PacketAdapter); this stands in for the part that needs the game's
// classes: a ProtocolManager that keeps the packet listeners, and the delivery of the plain server's
// login packets to them, in priority order, as ProtocolLib's injector does.
package plainserver;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.reflect.StructureModifier;
import com.google.common.collect.ImmutableSet;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlainProtocol extends JavaPlugin {

    private static final List<PacketListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final ProtocolManager MANAGER = (ProtocolManager) Proxy.newProxyInstance(
            PlainProtocol.class.getClassLoader(), new Class<?>[] {ProtocolManager.class}, PlainProtocol::manage);

    @Override
    public void onEnable() {
        setManager(MANAGER);
    }

    @Override
    public void onDisable() {
        LISTENERS.clear();
        setManager(null);
    }

    private static void setManager(final ProtocolManager manager) {
        try {
            final Field field = ProtocolLibrary.class.getDeclaredField("manager");
            field.setAccessible(true);
            field.set(null, manager);
        } catch (final ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Object manage(final Object proxy, final Method method, final Object[] args) {
        switch (method.getName()) {
            case "addPacketListener":
                LISTENERS.add((PacketListener) args[0]);
                return null;
            case "removePacketListener":
                LISTENERS.remove(args[0]);
                return null;
            case "getPacketListeners":
                return ImmutableSet.copyOf(LISTENERS);
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "plain ProtocolManager";
            default:
                // Every other ProtocolManager method throws here, sendServerPacket and
                // getAsynchronousManager among them, which ProtocolLib's manager implements.
                throw new UnsupportedOperationException(method.getName() + " is not part of the plain server");
        }
    }

    /** Sits first in a connection's pipeline; a packet that a listener cancels goes no further. */
    static ChannelInboundHandlerAdapter interceptor(final Player player) {
        return new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(final ChannelHandlerContext context, final Object packet) {
                if (deliver(player, packet, false)) {
                    context.fireChannelRead(packet);
                }
            }
        };
    }

    /** False when a listener cancelled the packet. */
    static boolean send(final Player player, final Object packet) {
        return deliver(player, packet, true);
    }

    private static boolean deliver(final Player player, final Object packet, final boolean sending) {
        final PacketContainer container = new PacketContainer(
                typeOf(packet), packet, new StructureModifier<>(packet.getClass()));
        final PacketEvent event = sending
                ? PacketEvent.fromServer(MANAGER, container, player)
                : PacketEvent.fromClient(MANAGER, container, player);
        final Function<PacketListener, ListeningWhitelist> whitelist = listener -> sending
                ? listener.getSendingWhitelist() : listener.getReceivingWhitelist();
        final List<PacketListener> listeners = new ArrayList<>();
        for (final PacketListener listener : LISTENERS) {
            // Only the whitelist's packet types count here; ProtocolLib also honours its listener
            // options, which this delivery ignores.
            if (whitelist.apply(listener).getTypes().contains(event.getPacketType())) {
                listeners.add(listener);
            }
        }
        listeners.sort(Comparator.comparingInt(listener -> whitelist.apply(listener).getPriority().getSlot()));
        for (final PacketListener listener : listeners) {
            try {
                if (sending) {
                    listener.onPacketSending(event);
                } else {
                    listener.onPacketReceiving(event);
                }
            } catch (final RuntimeException | LinkageError ex) {
                listener.getPlugin().getLogger().severe(
                        "Packet listener failed on " + event.getPacketType().name() + ": " + ex);
            }
        }
        return !event.isCancelled();
    }

    private static PacketType typeOf(final Object packet) {
        if (packet instanceof ServerboundHelloPacket) {
            return PacketType.Login.Client.START;
        }
        if (packet instanceof LoginPackets.ServerboundKeyPacket) {
            return PacketType.Login.Client.ENCRYPTION_BEGIN;
        }
        if (packet instanceof LoginPackets.ClientboundHelloPacket) {
            return PacketType.Login.Server.ENCRYPTION_BEGIN;
        }
        if (packet instanceof LoginPackets.ClientboundGameProfilePacket) {
            return PacketType.Login.Server.SUCCESS;
        }
        // Any other packet counts as a disconnect here; ProtocolLib finds a packet's type from its
        // class.
        return PacketType.Login.Server.DISCONNECT;
    }
}
