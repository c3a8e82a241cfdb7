/*
 * Intercepts the client's login start and picks one of three outcomes: Premium handling, a
 * cancelled packet replaced by an injected Guest login, or no action, so the server's own
 * online-mode login runs. Premium handling records the attempt in PremiumSessionService and
 * installs the encryption hook. When plugin.shouldInjectAtLoginStart is false, the hook waits
 * until the server sends its encryption request, which onPacketSending catches. All routing reads
 * the config snapshot this listener was built with.
 */
package me.valvitra.sidegate.listener;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import me.valvitra.sidegate.SideGatePlugin;
import me.valvitra.sidegate.config.SideGateConfig;
import me.valvitra.sidegate.service.BedrockPlayerService;
import me.valvitra.sidegate.service.GuestLoginService;
import me.valvitra.sidegate.service.LoginEncryptionHookService;
import me.valvitra.sidegate.service.PremiumCheckService;
import me.valvitra.sidegate.service.PremiumSessionService;

import org.bukkit.entity.Player;

/**
 * Routes each login at LOGIN_START, in standalone mode. Premium names keep the server's online-mode
 * authentication, behind the Premium session hook; allowed Guests get an offline login injected;
 * everything else is left to the server.
 */
public final class LoginPacketListener extends PacketAdapter {

    private final SideGatePlugin plugin;
    private final SideGateConfig config;
    private final PremiumCheckService premiumCheckService;
    private final GuestLoginService guestLoginService;
    private final BedrockPlayerService bedrockPlayerService;
    private final PremiumSessionService premiumSessionService;
    private final LoginEncryptionHookService loginEncryptionHookService;

    public LoginPacketListener(
            final SideGatePlugin plugin,
            final SideGateConfig config,
            final PremiumCheckService premiumCheckService,
            final GuestLoginService guestLoginService,
            final BedrockPlayerService bedrockPlayerService,
            final PremiumSessionService premiumSessionService,
            final LoginEncryptionHookService loginEncryptionHookService) {
        // The server's encryption request is watched for builds where the hook is installed only
        // then (see SideGatePlugin.shouldInjectAtLoginStart).
        super(
                plugin,
                ListenerPriority.NORMAL,
                Arrays.asList(
                        PacketType.Login.Client.START,
                        PacketType.Login.Server.ENCRYPTION_BEGIN));
        this.plugin = plugin;
        this.config = config;
        this.premiumCheckService = premiumCheckService;
        this.guestLoginService = guestLoginService;
        this.bedrockPlayerService = bedrockPlayerService;
        this.premiumSessionService = premiumSessionService;
        this.loginEncryptionHookService = loginEncryptionHookService;
    }

    @Override
    public void onPacketReceiving(final PacketEvent event) {
        final Player player = event.getPlayer();
        // ProtocolLib's readSafely gives null instead of throwing when the field is absent, so
        // username may be null and is guarded below.
        final String username = event.getPacket().getStrings().readSafely(0);
        // Builds whose login start carries no plain UUID give null here.
        final UUID loginUuid = event.getPacket().getUUIDs().readSafely(0);
        final SocketAddress address = LoginDisconnectListener.getAddressSafely(player);

        // With guest mode off, or for a Bedrock player, the packet is left untouched and the
        // server authenticates as usual.
        if (!config.isGuestModeEnabled()
                || bedrockPlayerService.isBedrockPlayer(player, loginUuid, username)) {
            return;
        }

        // A null name becomes "" so the set lookups cannot throw. Names are compared in the same
        // trimmed lower-case form in which the config stores them.
        final String usernameLowercase = username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
        // A configured Premium name skips the profile lookup. It therefore has no profile UUID,
        // and handlePremium's UUID comparison cannot refuse it.
        if (premiumCheckService.isConfiguredPremium(usernameLowercase)) {
            handlePremium(event, player, username, address, loginUuid, null);
            return;
        }

        // The order follows SideGateApi.evaluateLogin: the lookup comes before the allow-list.
        if (config.isAutoDetectPremium()) {
            final PremiumCheckService.PremiumProfile profile = premiumCheckService.checkMojangProfile(username);
            if (profile.getStatus() == PremiumCheckService.PremiumStatus.PREMIUM) {
                handlePremium(event, player, username, address, loginUuid, profile.getUuid());
                return;
            }
            // An unavailable lookup leaves the login to the server even for an allowed Guest. With
            // the profile API unreachable, Steve gets the server's "Failed to verify username!"
            // refusal. Any other status falls through to the allow-list.
            if (profile.getStatus() == PremiumCheckService.PremiumStatus.UNAVAILABLE) {
                return;
            }
        }

        // A name off the allow-list goes on to online-mode authentication, which refuses it
        // unless it is a real account.
        if (!config.isAllowAllGuests() && !config.getAllowedGuests().contains(usernameLowercase)) {
            plugin.getLogger().info(username + " is not an allowed Guest; leaving it to online-mode authentication.");
            return;
        }

        // Cancelling stops the server from handling this login start itself, and the injected
        // offline login continues the connection instead. Lookup by address is preferred; the name
        // is the fallback when no address is known.
        event.setCancelled(true);
        if (address != null) {
            guestLoginService.injectGuestLogin(address, username);
        } else {
            guestLoginService.injectGuestLoginByName(username);
        }
    }

    /**
     * When the hook waits for the server's encryption request, a tracked attempt gets it here.
     */
    @Override
    public void onPacketSending(final PacketEvent event) {
        // When the hook was already installed at login start, the encryption request needs no
        // handling here.
        if (plugin.shouldInjectAtLoginStart()) {
            return;
        }
        final Player player = event.getPlayer();
        final SocketAddress address = LoginDisconnectListener.getAddressSafely(player);
        // Only connections recorded by trackPremiumAttempt yield a name. For every other
        // connection the result is null and the packet passes unchanged.
        final String username = premiumSessionService.getTrackedUsername(address, null, player);
        if (username != null) {
            loginEncryptionHookService.install(player, username, address);
        }
    }

    /**
     * A client whose login UUID is not the profile's is not that account. Under KICK_WITH_MESSAGE
     * it is refused here; when that message cannot be sent, the session check refuses it later.
     */
    private void handlePremium(
            final PacketEvent event,
            final Player player,
            final String username,
            final SocketAddress address,
            final UUID loginUuid,
            final UUID profileUuid) {
        // Every condition must hold. Example: the profile lookup for Notch gives UUID A, the
        // client sent UUID B, and the action is KICK_WITH_MESSAGE. The disconnect is then
        // attempted, and only if it succeeds is the packet cancelled. Short-circuiting means the
        // disconnect is never tried when an earlier condition fails.
        if (loginUuid != null && profileUuid != null && !loginUuid.equals(profileUuid)
                && config.getPremiumSessionFailureAction()
                        == SideGateConfig.PremiumSessionFailureAction.KICK_WITH_MESSAGE
                && loginEncryptionHookService.disconnectWithLoginMessage(
                        player, config.getPremiumSessionFailureMessage())) {
            event.setCancelled(true);
            plugin.getLogger().info("Refused " + username + ": the login UUID is not the Premium account's.");
            return;
        }

        // The attempt is recorded by address and name, so onPacketSending can find it later
        // through getTrackedUsername.
        premiumSessionService.trackPremiumAttempt(address, username, player);
        if (plugin.shouldInjectAtLoginStart()) {
            loginEncryptionHookService.install(player, username, address);
        }
    }
}
