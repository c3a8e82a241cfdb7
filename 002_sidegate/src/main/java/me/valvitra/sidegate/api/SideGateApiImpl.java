package me.valvitra.sidegate.api;

import java.util.Locale;

import me.valvitra.sidegate.SideGatePlugin;
import me.valvitra.sidegate.config.SideGateConfig;
import me.valvitra.sidegate.service.PremiumCheckService;

import org.bukkit.entity.Player;

public final class SideGateApiImpl implements SideGateApi {

    private final SideGatePlugin plugin;

    public SideGateApiImpl(final SideGatePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isGuestModeEnabled() {
        return getConfig().isGuestModeEnabled();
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
    public boolean isConfiguredPremium(final String username) {
        return getPremiumService().isConfiguredPremium(normalize(username));
    }

    @Override
    public boolean isKnownPremiumCached(final String username) {
        return getPremiumService().isKnownPremiumByCache(normalize(username));
    }

    /**
     * Unlike the cached and configured lookups, this only trims and keeps the name's case; null
     * becomes an empty string.
     */
    @Override
    public boolean checkPremium(final String username) {
        return getPremiumService().checkMojangApi(username == null ? "" : username.trim());
    }

    @Override
    public boolean isGuest(final Player player) {
        // A null player is never a Guest.
        return player != null && player.getScoreboardTags().contains(GUEST_TAG);
    }

    private SideGateConfig getConfig() {
        return plugin.getSideGateConfig();
    }

    private PremiumCheckService getPremiumService() {
        return plugin.getPremiumCheckService();
    }

    /**
     * Null becomes an empty string. Other names are trimmed and lower-cased with the ROOT locale,
     * so lookups don't change with the server's default locale.
     */
    private static String normalize(final String username) {
        if (username == null) {
            return "";
        }
        return username.trim().toLowerCase(Locale.ROOT);
    }
}
