/*
 * Watches outgoing login packets and can replace an invalid-session disconnect with the configured
 * kick message. A login success packet just releases the username tracked by
 * PremiumSessionService. A disconnect is acted on only when a username is tracked for the
 * connection's address and name and the reason text matches a known invalid-session phrase. In
 * that case the tracking entry is consumed, and the reason is overwritten in place when the
 * failure action is KICK_WITH_MESSAGE. Address and name lookups return null rather than failing
 * for players that throw UnsupportedOperationException.
 */
package me.valvitra.sidegate.listener;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Locale;

import me.valvitra.sidegate.SideGatePlugin;
import me.valvitra.sidegate.config.SideGateConfig;
import me.valvitra.sidegate.service.PremiumSessionService;

import org.bukkit.entity.Player;

public final class LoginDisconnectListener extends PacketAdapter {

    private final SideGatePlugin plugin;
    private final SideGateConfig config;
    private final PremiumSessionService premiumSessionService;

    public LoginDisconnectListener(
            final SideGatePlugin plugin,
            final SideGateConfig config,
            final PremiumSessionService premiumSessionService) {
        // Registered at HIGHEST priority for both login disconnect and login success packets, so
        // both reach onPacketSending.
        super(
                plugin,
                ListenerPriority.HIGHEST,
                Arrays.asList(
                        PacketType.Login.Server.DISCONNECT,
                        PacketType.Login.Server.SUCCESS));
        this.plugin = plugin;
        this.config = config;
        this.premiumSessionService = premiumSessionService;
    }

    @Override
    public void onPacketSending(final PacketEvent event) {
        final Player player = event.getPlayer();
        final SocketAddress address = getAddressSafely(player);
        final String playerName = getNameSafely(player);

        // A successful login needs no rewriting, so the tracked entry is only released.
        if (event.getPacketType() == PacketType.Login.Server.SUCCESS) {
            premiumSessionService.consumeTrackedUsername(address, playerName, player);
            return;
        }

        // Disconnects for connections without a tracked username are left unchanged.
        final String username = premiumSessionService.getTrackedUsername(address, playerName, player);
        if (username == null) {
            return;
        }

        final String reason = readDisconnectReason(event);
        if (!isInvalidSession(reason)) {
            return;
        }

        // The entry is consumed before the action check, so it is released even when the original
        // disconnect message is kept.
        premiumSessionService.consumeTrackedUsername(address, playerName, player);

        if (config.getPremiumSessionFailureAction()
                != SideGateConfig.PremiumSessionFailureAction.KICK_WITH_MESSAGE) {
            return;
        }

        // The configured legacy-formatted text is converted into a chat component before it is
        // written into the packet.
        final WrappedChatComponent message = WrappedChatComponent.fromLegacyText(
                config.getPremiumSessionFailureMessage());
        if (writeDisconnectReason(event, message)) {
            plugin.getLogger().info(
                    "Rejected invalid Premium session for " + username
                            + " with the configured login message.");
        } else {
            plugin.getLogger().warning(
                    "Could not replace the invalid-session login message for "
                            + username + " on this server/ProtocolLib version.");
        }
    }

    /**
     * Prefers the JSON of the first chat component. When there is none, or its JSON is null, it
     * falls back to toString of the packet's first raw field. It returns null if neither is
     * present.
     */
    private static String readDisconnectReason(final PacketEvent event) {
        final WrappedChatComponent component = event.getPacket().getChatComponents()
                .readSafely(0);
        if (component != null && component.getJson() != null) {
            return component.getJson();
        }

        final Object rawReason = event.getPacket().getModifier().readSafely(0);
        return rawReason == null ? null : rawReason.toString();
    }

    /**
     * Writes to the chat component slot if the packet has one, otherwise writes the component's
     * underlying handle into the first raw field. It returns false when neither exists, which
     * makes the caller log a warning.
     */
    private static boolean writeDisconnectReason(
            final PacketEvent event,
            final WrappedChatComponent message) {
        if (event.getPacket().getChatComponents().size() > 0) {
            event.getPacket().getChatComponents().write(0, message);
            return true;
        }

        if (event.getPacket().getModifier().size() > 0) {
            event.getPacket().getModifier().writeSafely(0, message.getHandle());
            return true;
        }

        return false;
    }

    /**
     * Case-insensitive substring match on the raw reason text. For example, JSON containing
     * "multiplayer.disconnect.unverified_username" matches through "unverified_username". A null
     * reason never matches.
     */
    private static boolean isInvalidSession(final String reason) {
        if (reason == null) {
            return false;
        }
        final String normalized = reason.toLowerCase(Locale.ROOT);
        return normalized.contains("unverified_username")
                || normalized.contains("invalid session")
                || normalized.contains("failed to verify username");
    }

    /**
     * Package-private; returns null for a null player or when getAddress throws
     * UnsupportedOperationException.
     */
    static SocketAddress getAddressSafely(final Player player) {
        if (player == null) {
            return null;
        }
        try {
            return player.getAddress();
        } catch (final UnsupportedOperationException ignored) {
            return null;
        }
    }

    private static String getNameSafely(final Player player) {
        if (player == null) {
            return null;
        }
        try {
            return player.getName();
        } catch (final UnsupportedOperationException ignored) {
            return null;
        }
    }
}
