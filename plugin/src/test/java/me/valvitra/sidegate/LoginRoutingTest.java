/*
 * Drives full logins through PlainServer with SideGate loaded, and checks what each route visibly
 * produces: the join line with name, UUID and tags, or the disconnect text, plus log lines. Each
 * test gets a fresh fixture with a temporary data folder. Config variants are made by replacing
 * shipped text, and some tests rewrite the config and run "sidegate reload" mid-test. The second
 * argument of login decides whether the client authenticates as the account: true joins Notch with
 * his account UUID, false plays a client without it.
 */
package me.valvitra.sidegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import javax.crypto.spec.SecretKeySpec;

import me.valvitra.sidegate.service.GuestLoginService;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plainserver.PlainServer;

/**
 * Logins through the plain server's login packets, with ProtocolLib's stand-in handing them to the
 * listeners that ProtocolLibLoginRuntime registers.
 */
class LoginRoutingTest {

    private static final String V1_20 = "1.20.1-R0.1-SNAPSHOT";
    /**
     * The exact line for Notch refused with the configured message.
     */
    private static final String KICKED = "Notch was disconnected: "
        + "{\"text\":\"This name belongs to a Premium account. Log in with that account.\"}";
    /**
     * The server's own refusal when online-mode authentication fails. It is matched with endsWith
     * because the line begins with the player's name.
     */
    private static final String REFUSED_BY_SERVER = "was disconnected: {\"text\":\"Failed to verify username!\"}";

    @TempDir
    Path dir;

    /**
     * The line login returns on a successful join. An empty tags string means the player has no
     * scoreboard tags.
     */
    private static String joinedAs(String name, Object uuid, String tags) {
        return name + " (" + uuid + ") tags [" + tags + "] joined";
    }

    @Test
    void guestAndPremiumLoginsWithTheHookAtEitherPoint() throws Exception {
        // 1.20.x installs the session hook at LOGIN_START, later builds at the encryption request.
        for (String version : new String[] {V1_20, "1.21.4-R0.1-SNAPSHOT"}) {
            try (PlainServerFixture fixture = new PlainServerFixture(dir, version, "5.4.0")) {
                // With the shipped config every non-Premium name is allowed as a Guest. Steve
                // therefore joins with his offline UUID and the Guest tag.
                assertEquals(joinedAs("Steve", PlainServer.offlineUuid("Steve"), "SideGate_Guest"),
                    fixture.server.login("Steve", false));
                assertEquals(joinedAs("Notch", fixture.notch.getId(), ""), fixture.server.login("Notch", true));
                assertTrue(fixture.output().contains("Verifying Premium session response for Notch"), version);
                // The same name without the account is refused with the configured message. The
                // log shows that the Premium session check rejected it.
                assertEquals(KICKED, fixture.server.login("Notch", false));
                assertTrue(fixture.output().contains("Rejected invalid Premium session for Notch"), version);
            }
        }
    }

    @Test
    void fallbackToGuestEncryptsAndJoinsTheImpostorAsGuest() throws Exception {
        // Only the failure action changes from the shipped config.
        try (PlainServerFixture fixture = new PlainServerFixture(dir, V1_20, "5.4.0",
                "session-failure-action: KICK_WITH_MESSAGE", "session-failure-action: FALLBACK_TO_GUEST")) {
            // The client takes the login success only over encryption with its own key.
            assertEquals(joinedAs("Notch", PlainServer.offlineUuid("Notch"), "SideGate_Guest"),
                fixture.server.login("Notch", false));
            assertEquals(joinedAs("Notch", fixture.notch.getId(), ""), fixture.server.login("Notch", true));
        }
    }

    @Test
    void configuredPremiumNamesGoThroughTheSessionCheckWithoutALookup() throws Exception {
        // With auto-detect off and herobrine configured as Premium, "HeroBrine" still matches,
        // because names are compared lower-cased. Steve still becomes a Guest without any lookup.
        try (PlainServerFixture fixture = new PlainServerFixture(dir, V1_20, "5.4.0",
                "auto-detect: true", "auto-detect: false", "usernames: []", "usernames: [herobrine]")) {
            assertTrue(fixture.server.login("HeroBrine", false).endsWith(
                "{\"text\":\"This name belongs to a Premium account. Log in with that account.\"}"));
            assertEquals(joinedAs("Steve", PlainServer.offlineUuid("Steve"), "SideGate_Guest"),
                fixture.server.login("Steve", false));
        }
    }

    @Test
    void namesThatAreNotGuestsAreLeftToOnlineModeAuthentication() throws Exception {
        try (PlainServerFixture fixture = new PlainServerFixture(dir, V1_20, "5.4.0",
                "allow-all-guests: true", "allow-all-guests: false", "allowed-guests: []", "allowed-guests: [Steve]")) {
            // Alex is off the allow-list and the empty name is never a Guest, so both reach the
            // server's own check and are refused.
            assertTrue(fixture.server.login("Alex", false).endsWith(REFUSED_BY_SERVER));
            assertTrue(fixture.server.login("", false).endsWith(REFUSED_BY_SERVER));
            assertTrue(fixture.output().contains("Refusing guest classification for invalid Java username"));

            // An unreachable profile API gives UNAVAILABLE, which even an allowed Guest does not pass.
            fixture.writeConfig("allow-all-guests: true", "allow-all-guests: false", "allowed-guests: []",
                "allowed-guests: [Steve]", fixture.server.getProfileApiUrl(), "http://127.0.0.1:1/");
            fixture.server.dispatchCommand(PlainServer.CONSOLE, "sidegate reload");
            assertTrue(fixture.server.login("Steve", false).endsWith(REFUSED_BY_SERVER));
            // Notch with the real account still joins even though the lookup is unavailable,
            // because the login was left to the server's own authentication.
            assertEquals(joinedAs("Notch", fixture.notch.getId(), ""), fixture.server.login("Notch", true));

            // Flips the enabled flag that this exact text matches. Steve is then still refused by
            // the server after the reload.
            fixture.writeConfig("  enabled: true\n  # Any", "  enabled: false\n  # Any");
            fixture.server.dispatchCommand(PlainServer.CONSOLE, "sidegate reload");
            assertTrue(fixture.server.login("Steve", false).endsWith(REFUSED_BY_SERVER));
        }
    }

    @Test
    void bedrockPlayersAreLeftToTheServerAndNeverTagged() throws Exception {
        try (PlainServerFixture fixture = new PlainServerFixture(dir, V1_20, "5.4.0")) {
            // Registers an empty plugin named floodgate, so that SideGate's Floodgate integration
            // finds it.
            fixture.server.enable(new JavaPlugin() {
            }, new PluginDescriptionFile("floodgate", "2.2.3", "floodgate"), getClass().getClassLoader());
            // Integrations are resolved when the runtime is built, so a reload picks Floodgate up.
            fixture.server.dispatchCommand(PlainServer.CONSOLE, "sidegate reload");
            assertTrue(fixture.output().contains("Floodgate integration enabled."));

            // With the integration on, ".Steve" is treated as a Bedrock player. Its login goes to
            // the server, which refuses it, and a direct join with its offline UUID still gets no
            // Guest tag.
            assertTrue(fixture.server.login(".Steve", false).endsWith(REFUSED_BY_SERVER));
            assertFalse(fixture.server.join(".Steve", PlainServer.offlineUuid(".Steve"),
                new InetSocketAddress("127.0.0.1", 40000)).getScoreboardTags().contains("SideGate_Guest"));
        }
    }

    @Test
    void guestLoginServiceLeavesUnknownConnectionsAlone() throws Exception {
        try (PlainServerFixture fixture = new PlainServerFixture(dir, V1_20, "5.4.0")) {
            // The service is built directly against the running plugin, outside the packet
            // listener.
            GuestLoginService service = new GuestLoginService((SideGatePlugin) fixture.plugin);
            InetSocketAddress nobody = new InetSocketAddress("127.0.0.1", 1);
            // No connection has port 1 as its address, so each call logs and returns without
            // throwing. enableEncryption returns false before the key is ever used.
            service.injectGuestLogin(nobody, "Nobody");
            service.injectGuestLoginByName("Nobody");
            assertFalse(service.enableEncryption(nobody, "Nobody", new SecretKeySpec(new byte[16], "AES")));
            assertTrue(fixture.output().contains("No login connection matches Guest Nobody."));
        }
    }
}
