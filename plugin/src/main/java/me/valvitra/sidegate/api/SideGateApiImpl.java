package me.valvitra.sidegate.api;

import java.util.Locale;

import me.valvitra.sidegate.SideGatePlugin;
import me.valvitra.sidegate.config.SideGateConfig;
import me.valvitra.sidegate.service.PremiumCheckService;

import org.bukkit.entity.Player;

/**
 * Runtime implementation registered with Bukkit's ServicesManager.
 */
public final class SideGateApiImpl implements SideGateApi {

    /**
     * Config and service are fetched from the plugin on each call, so a reload's replacements are
     * seen without re-registering this service.
     */
    private final SideGatePlugin plugin;

    public SideGateApiImpl(SideGatePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isGuestModeEnabled() {
        return getConfig().isGuestModeEnabled();
    }

    @Override
    public boolean isProxyModeEnabled() {
        return getConfig().isProxyModeEnabled();
    }

    @Override
    public boolean isAutoDetectPremiumEnabled() {
        return getConfig().isAutoDetectPremium();
    }

    @Override
    public boolean isAllowAllGuestsEnabled() {
        return getConfig().isAllowAllGuests();
    }

    @Override
    public boolean isConfiguredPremium(String username) {
        return getPremiumService().isConfiguredPremium(normalize(username));
    }

    @Override
    public boolean isKnownPremiumCached(String username) {
        return getPremiumService().isKnownPremiumByCache(normalize(username));
    }

    @Override
    public boolean checkPremium(String username) {
        // The name is trimmed but not lowercased, unlike normalize. Null becomes the empty string.
        return getPremiumService().checkMojangApi(username == null ? "" : username.trim());
    }

    @Override
    public LoginDecision evaluateLogin(String username) {
        // The order matters. Disabled guest mode denies everyone, even configured Premium names.
        // Configured Premium wins over the Mojang lookup. UNAVAILABLE returns before the guest
        // allow-list is consulted. Any other status falls through to the guest checks.
        String normalized = normalize(username);
        if (!getConfig().isGuestModeEnabled()) {
            return LoginDecision.DENIED;
        }
        if (getPremiumService().isConfiguredPremium(normalized)) {
            return LoginDecision.PREMIUM;
        }
        if (getConfig().isAutoDetectPremium()) {
            PremiumCheckService.PremiumStatus status =
                getPremiumService().checkMojangStatus(username == null ? "" : username.trim());
            if (status == PremiumCheckService.PremiumStatus.PREMIUM) {
                return LoginDecision.PREMIUM;
            }
            if (status == PremiumCheckService.PremiumStatus.UNAVAILABLE) {
                return LoginDecision.UNAVAILABLE;
            }
        }
        if (!getConfig().isAllowAllGuests()
            && !getConfig().getAllowedGuests().contains(normalized)) {
            return LoginDecision.DENIED;
        }
        return LoginDecision.GUEST;
    }

    @Override
    public boolean isGuest(Player player) {
        // A null player is never a guest.
        return player != null && player.getScoreboardTags().contains(GUEST_TAG);
    }

    private SideGateConfig getConfig() {
        return plugin.getSideGateConfig();
    }

    private PremiumCheckService getPremiumService() {
        return plugin.getPremiumCheckService();
    }

    private static String normalize(String username) {
        if (username == null) {
            return "";
        }
        return username.trim().toLowerCase(Locale.ROOT);
    }
}
