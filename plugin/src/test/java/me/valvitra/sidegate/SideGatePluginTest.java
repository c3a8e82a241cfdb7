/*
 * Starts SideGate on the plain server fixture under different configs and checks what it logs,
 * registers and answers. The fixture's extra string arguments, and those of writeConfig for a
 * later reload, come in pairs: a piece of text in config.yml, then the text that replaces it.
 * PROXY_ON holds "enabled: false" and is always paired with "enabled: true", and the first test
 * shows that this pair turns on Velocity backend mode. The SideGateApiProvider lookup is static,
 * so each test fetches the API after its own server starts.
 */
package me.valvitra.sidegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import me.valvitra.sidegate.api.LoginDecision;
import me.valvitra.sidegate.api.SideGateApi;
import me.valvitra.sidegate.api.SideGateApiProvider;
import me.valvitra.sidegate.config.SideGateConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plainserver.PlainPlayer;
import plainserver.PlainServer;

class SideGatePluginTest {

    private static final String PROXY_ON = "enabled: false";
    /**
     * One address serves every join; the guest tests vary only the name and UUID.
     */
    private static final InetSocketAddress ADDRESS = new InetSocketAddress("127.0.0.1", 40000);

    @TempDir
    Path dir;

    @Test
    void proxyModeRegistersTheApiAndDisableWithdrawsIt() throws Exception {
        // No ProtocolLib version is given, so this also shows proxy mode enabling without it,
        // unlike the standalone case below.
        try (PlainServerFixture fixture = new PlainServerFixture(dir, "1.20.1-R0.1-SNAPSHOT", null,
                PROXY_ON, "enabled: true")) {
            assertTrue(fixture.plugin.isEnabled());
            SideGateApi api = SideGateApiProvider.get();
            assertNotNull(api);
            assertTrue(api.isProxyModeEnabled());
            assertTrue(fixture.output().contains("SideGate enabled in Velocity backend mode."));

            // Disabling must clear the static provider, or a later test could reach an API that
            // belongs to a stopped server.
            fixture.server.disablePlugin(fixture.plugin);
            assertNull(SideGateApiProvider.get());
        }
    }

    @Test
    void standaloneWithoutProtocolLibIsDisabledWithNothingRegistered() throws Exception {
        // The server is built by hand, so there is no ProtocolLib and the config is not edited,
        // which leaves the default standalone mode.
        PlainServer server = new PlainServer(dir.toFile(), "1.20.1-R0.1-SNAPSHOT", 0);
        try {
            var plugin = server.loadPlugin(getClass().getClassLoader());
            // A fresh data folder gets the default config from the plug-in itself.
            assertTrue(Files.isRegularFile(dir.resolve("plugins/SideGate/config.yml")));
            assertFalse(plugin.isEnabled());
            assertNull(SideGateApiProvider.get());
            // False means that the reload command did nothing. In the stub PluginCommand, that is
            // the result when no executor was ever set.
            assertFalse(server.dispatchCommand(PlainServer.CONSOLE, "sidegate reload"));
        } finally {
            server.stop();
        }
    }

    @Test
    void devBuildWarningOnlyForNewMinecraftWithAReleaseBuild() throws Exception {
        // Each row is the server's Bukkit version, the ProtocolLib version and whether the
        // dev-build warning is expected. 1.21.9 and 26.1.2 with the release 5.4.0 warn. The same
        // 1.21.9 with a SNAPSHOT build does not warn, and neither does 1.21.4 with a release.
        String[][] cases = {
            {"1.21.9-R0.1-SNAPSHOT", "5.4.0", "true"},
            {"26.1.2-R0.1-SNAPSHOT", "5.4.0", "true"},
            {"1.21.9-R0.1-SNAPSHOT", "5.4.0-SNAPSHOT-b750", "false"},
            {"1.21.4-R0.1-SNAPSHOT", "5.4.0", "false"},
        };
        for (String[] testCase : cases) {
            // Every case reuses the one temp dir; each fixture is closed before the next one
            // starts.
            try (PlainServerFixture fixture = new PlainServerFixture(dir, testCase[0], testCase[1])) {
                // The message names the row, so a failure shows which pair of versions broke.
                assertEquals(Boolean.parseBoolean(testCase[2]), fixture.output().contains("use ProtocolLib dev build"),
                    testCase[0] + " with ProtocolLib " + testCase[1]);
            }
        }
    }

    @Test
    void reloadCommandPicksUpTheChangedConfig() throws Exception {
        try (PlainServerFixture fixture = new PlainServerFixture(dir, "1.20.1-R0.1-SNAPSHOT", null,
                PROXY_ON, "enabled: true")) {
            SideGateApi api = SideGateApiProvider.get();
            // The default config lets every guest in, so Bob, an unknown name, is a GUEST.
            assertTrue(api.isAllowAllGuestsEnabled());
            assertEquals(LoginDecision.GUEST, api.evaluateLogin("Bob"));

            fixture.writeConfig(PROXY_ON, "enabled: true", "allow-all-guests: true", "allow-all-guests: false");
            assertTrue(fixture.server.dispatchCommand(PlainServer.CONSOLE, "sidegate reload"));
            // The api fetched before the reload already reflects the new config, so reload updates
            // the registered object rather than handing out a new one.
            assertFalse(api.isAllowAllGuestsEnabled());
            assertEquals(LoginDecision.DENIED, api.evaluateLogin("Bob"));
            assertTrue(fixture.output().contains("SideGate reloaded."));

            // An unknown subcommand is answered with the usage text; the completion for "re"
            // offers only reload.
            fixture.server.dispatchCommand(PlainServer.CONSOLE, "sidegate foo");
            assertTrue(fixture.output().contains("Usage: /sidegate reload"));
            assertEquals(List.of("reload"), fixture.server.tabComplete(PlainServer.CONSOLE, "sidegate re"));
        }
    }

    @Test
    void guestTagIsGivenToOfflineUuidsAndTakenFromOthers() throws Exception {
        try (PlainServerFixture fixture = new PlainServerFixture(dir, "1.20.1-R0.1-SNAPSHOT", null,
                PROXY_ON, "enabled: true")) {
            SideGateApi api = SideGateApiProvider.get();
            // Steve joins with the offline-mode UUID for his name, which is what earns the tag.
            PlainPlayer guest = fixture.server.join("Steve", PlainServer.offlineUuid("Steve"), ADDRESS);
            assertTrue(guest.getScoreboardTags().contains(SideGateApi.GUEST_TAG));
            assertTrue(api.isGuest(guest));

            UUID premiumUuid = UUID.randomUUID();
            // The tag is added by hand to a player with a random UUID, and that player rejoins.
            // The assertion below then shows that joining removes a tag that does not belong.
            fixture.server.join("Alex", premiumUuid, ADDRESS).addScoreboardTag(SideGateApi.GUEST_TAG);
            PlainPlayer rejoined = fixture.server.join("Alex", premiumUuid, ADDRESS);
            assertFalse(rejoined.getScoreboardTags().contains(SideGateApi.GUEST_TAG));
            assertFalse(api.isGuest(rejoined));

            // With guest mode off nobody is a Guest, offline UUID or not.
            fixture.writeConfig(PROXY_ON, "enabled: true", "  enabled: true\n  # Any", "  enabled: false\n  # Any");
            fixture.server.dispatchCommand(PlainServer.CONSOLE, "sidegate reload");
            // The same offline UUID that was tagged at the start is not a Guest once guest mode is
            // off.
            assertFalse(api.isGuest(fixture.server.join("Steve", PlainServer.offlineUuid("Steve"), ADDRESS)));
        }
    }

    @Test
    void evaluateLoginGivesEachAnswerForItsReason() throws Exception {
        // The pairs turn proxy mode on and allow-all-guests off, list " Steve " as an allowed
        // guest and list HeroBrine under usernames.
        try (PlainServerFixture fixture = new PlainServerFixture(dir, "1.20.1-R0.1-SNAPSHOT", null,
                PROXY_ON, "enabled: true", "allow-all-guests: true", "allow-all-guests: false",
                "allowed-guests: []", "allowed-guests: [\" Steve \"]", "usernames: []", "usernames: [HeroBrine]")) {
            SideGateApi api = SideGateApiProvider.get();
            // Asking for "steve" matches the listed " Steve ", so the surrounding spaces and the
            // case are ignored.
            assertEquals(LoginDecision.GUEST, api.evaluateLogin("steve"));
            assertEquals(LoginDecision.DENIED, api.evaluateLogin("Bob"));
            // herobrine, which is listed as HeroBrine, and Notch, whom the fixture's profile API
            // knows, both come out PREMIUM.
            assertEquals(LoginDecision.PREMIUM, api.evaluateLogin("herobrine"));
            assertEquals(LoginDecision.PREMIUM, api.evaluateLogin("Notch"));

            // The profile URL now points at port 1 on localhost, where nothing answers.
            fixture.writeConfig(PROXY_ON, "enabled: true", fixture.server.getProfileApiUrl(),
                "http://127.0.0.1:1/users/profiles/minecraft/");
            fixture.server.dispatchCommand(PlainServer.CONSOLE, "sidegate reload");
            // Bob was answered DENIED earlier, yet after the reload he is UNAVAILABLE, so no
            // earlier lookup for him is used.
            assertEquals(LoginDecision.UNAVAILABLE, api.evaluateLogin("Bob"));

            fixture.writeConfig(PROXY_ON, "enabled: true", "  enabled: true\n  # Any", "  enabled: false\n  # Any");
            fixture.server.dispatchCommand(PlainServer.CONSOLE, "sidegate reload");
            assertEquals(LoginDecision.DENIED, api.evaluateLogin("Notch"));
        }
    }

    @Test
    void unknownFailureActionFallsBackToKickWithAWarning() throws Exception {
        try (PlainServerFixture fixture = new PlainServerFixture(dir, "1.20.1-R0.1-SNAPSHOT", null,
                PROXY_ON, "enabled: true", "session-failure-action: KICK_WITH_MESSAGE", "session-failure-action: BAN")) {
            // An unknown action does not stop the plug-in from enabling; it falls back and logs
            // the value it rejected.
            assertTrue(fixture.plugin.isEnabled());
            assertEquals(SideGateConfig.PremiumSessionFailureAction.KICK_WITH_MESSAGE,
                ((SideGatePlugin) fixture.plugin).getSideGateConfig().getPremiumSessionFailureAction());
            assertTrue(fixture.output().contains("Unknown premium.session-failure-action 'BAN'"));
        }
    }
}
