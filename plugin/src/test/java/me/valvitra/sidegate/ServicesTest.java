/*
 * Tests the premium lookup service and the login DISCONNECT listener on a plain server fixture.
 * The first test checks three answers from the profile API that the fixture serves. It then closes
 * the fixture part way through, so the later lookups can only be answered from what was cached
 * before. The second test sends stub ProtocolLib packets through the listener and reads their
 * reason field back directly. This works because the stub PacketContainer wraps a plain Java
 * object instead of a game packet.
 */
package me.valvitra.sidegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import me.valvitra.sidegate.listener.LoginDisconnectListener;
import me.valvitra.sidegate.service.PremiumCheckService;
import me.valvitra.sidegate.service.PremiumCheckService.PremiumStatus;
import me.valvitra.sidegate.service.PremiumSessionService;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesTest {

    @TempDir
    Path dir;

    @Test
    void premiumLookupAgainstTheProfileApiAndItsCache() throws Exception {
        PlainServerFixture fixture = new PlainServerFixture(dir, "1.20.1-R0.1-SNAPSHOT", "5.4.0");
        PremiumCheckService service = ((SideGatePlugin) fixture.plugin).getPremiumCheckService();
        try {
            PremiumCheckService.PremiumProfile notch = service.checkMojangProfile("Notch");
            assertEquals(PremiumStatus.PREMIUM, notch.getStatus());
            assertEquals(fixture.notch.getId(), notch.getUuid());
            assertEquals(PremiumStatus.NOT_PREMIUM, service.checkMojangStatus("Nobody123"));
            // The name contains a space and is answered UNAVAILABLE, not NOT_PREMIUM. A malformed
            // name is therefore never reported as an account that does not exist.
            assertEquals(PremiumStatus.UNAVAILABLE, service.checkMojangStatus("a b"));
        } finally {
            // Closing here, before the assertions below, takes the profile API away while the
            // service object stays in use.
            fixture.close();
        }
        // The profile API is gone now: cached answers still come, others are UNAVAILABLE.
        assertEquals(PremiumStatus.PREMIUM, service.checkMojangStatus("NOTCH"));
        // The lookup as NOTCH and this check as notch both match the entry made for Notch, so
        // cached names are compared regardless of case.
        assertTrue(service.isKnownPremiumByCache("notch"));
        // Negative answers are cached too: Nobody123 stays NOT_PREMIUM without the API, while
        // Someone, never asked before, cannot be answered.
        assertEquals(PremiumStatus.NOT_PREMIUM, service.checkMojangStatus("Nobody123"));
        assertEquals(PremiumStatus.UNAVAILABLE, service.checkMojangStatus("Someone"));
    }

    @Test
    void invalidSessionTextIsReplacedOnlyForTrackedPremiumAttempts() throws Exception {
        try (PlainServerFixture fixture = new PlainServerFixture(dir, "1.20.1-R0.1-SNAPSHOT", "5.4.0")) {
            SideGatePlugin plugin = (SideGatePlugin) fixture.plugin;
            // A fresh session service is passed to the listener, so the only tracked attempt is
            // the one added below.
            PremiumSessionService sessions = new PremiumSessionService(plugin);
            LoginDisconnectListener listener =
                new LoginDisconnectListener(plugin, plugin.getSideGateConfig(), sessions);
            InetSocketAddress tracked = new InetSocketAddress("127.0.0.1", 40001);
            // Only port 40001 is tracked; port 40002 in the second case stands for an address with
            // no attempt.
            sessions.trackPremiumAttempt(tracked, "Notch", null);
            // The expected JSON comes from the configured text through the stub's fromLegacyText,
            // which gives {"text": ...} with the message unchanged.
            String configured = WrappedChatComponent.fromLegacyText(
                plugin.getSideGateConfig().getPremiumSessionFailureMessage()).getJson();

            // The address is tracked but the reason is a different one, so it passes through
            // untouched; only the failed-verification text is swapped.
            assertEquals("{\"text\":\"Server is full\"}", disconnect(listener, tracked, "Server is full"));
            assertEquals("{\"text\":\"Failed to verify username!\"}",
                disconnect(listener, new InetSocketAddress("127.0.0.1", 40002), "Failed to verify username!"));
            // A tracked address together with the failed-verification text is the one combination
            // that gets the configured message.
            assertEquals(configured, disconnect(listener, tracked, "Failed to verify username!"));
            // The replacement consumed the attempt.
            assertEquals("{\"text\":\"Failed to verify username!\"}",
                disconnect(listener, tracked, "Failed to verify username!"));
        }
    }

    /** Sends a login DISCONNECT past the listener and returns the reason the client would get. */
    private String disconnect(LoginDisconnectListener listener, InetSocketAddress address, String reason) {
        // The listener writes its replacement into packet.reason, because the stub
        // StructureModifier finds that field by its WrappedChatComponent type. The helper then
        // reads the field back as the result.
        DisconnectPacket packet = new DisconnectPacket(WrappedChatComponent.fromLegacyText(reason));
        // The mock supplies only the address, which is what links the packet to a tracked attempt.
        Player player = mock(Player.class);
        when(player.getAddress()).thenReturn(address);
        listener.onPacketSending(PacketEvent.fromServer(this, new PacketContainer(PacketType.Login.Server.DISCONNECT,
            packet, new StructureModifier<>(DisconnectPacket.class)), player));
        return packet.reason.getJson();
    }

    /**
     * Plays the game's login disconnect packet: its one instance field is index 0 of
     * getChatComponents.
     */
    private static final class DisconnectPacket {
        private WrappedChatComponent reason;

        private DisconnectPacket(WrappedChatComponent reason) {
            this.reason = reason;
        }
    }
}
