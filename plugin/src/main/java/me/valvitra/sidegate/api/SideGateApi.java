package me.valvitra.sidegate.api;

import org.bukkit.entity.Player;

/**
 * Public Bukkit API for plugins that need SideGate's Premium/Guest decisions.
 */
public interface SideGateApi {

    /**
     * Scoreboard tag used to mark Guest players.
     */
    String GUEST_TAG = "SideGate_Guest";

    /** @return true if SideGate guest mode is enabled */
    boolean isGuestModeEnabled();

    /** @return true if Velocity proxy mode is active */
    boolean isProxyModeEnabled();

    /** @return true if automatic Mojang Premium detection is enabled */
    boolean isAutoDetectPremiumEnabled();

    /** @return true when all offline usernames can enter as Guest */
    boolean isAllowAllGuestsEnabled();

    /** @return true if the username is configured as Premium */
    boolean isConfiguredPremium(String username);

    /** @return true if SideGate cached this username as Premium */
    boolean isKnownPremiumCached(String username);

    /** @return Mojang API result for the trimmed username */
    boolean checkPremium(String username);

    /** @return current SideGate decision for a username */
    LoginDecision evaluateLogin(String username);

    /** @return true if the player currently has the SideGate Guest scoreboard tag */
    boolean isGuest(Player player);
}
