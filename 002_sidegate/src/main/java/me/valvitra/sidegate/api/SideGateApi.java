package me.valvitra.sidegate.api;

import org.bukkit.entity.Player;

public interface SideGateApi {
    /**
     * Scoreboard tag that marks a Guest player; isGuest matches this exact string.
     */
    String GUEST_TAG = "SideGate_Guest";

    boolean isGuestModeEnabled();

    boolean isAutoDetectPremiumEnabled();

    boolean isAllowAllGuestsEnabled();

    boolean isConfiguredPremium(String username);

    boolean isKnownPremiumCached(String username);

    boolean checkPremium(String username);

    boolean isGuest(Player player);
}
