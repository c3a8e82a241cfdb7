/*
 * Reads config.yml once, when from is called, into final fields. The name lists are trimmed and
 * lower-cased, and the failure action is parsed with a fallback to KICK_WITH_MESSAGE. Callers can
 * then test a lower-cased name against the sets directly. The getters hand out the stored values,
 * and the two sets are unmodifiable views, so a snapshot cannot change after it is built.
 */
package me.valvitra.sidegate.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable snapshot of config.yml. SideGatePlugin builds a new one on every reload, so components
 * built from an older snapshot keep the values they were given.
 */
public final class SideGateConfig {

    /**
     * What a Premium name does when its session check fails. The login is either refused with the
     * configured message, or continued as an offline Guest login (see LoginRoutingTest).
     */
    public enum PremiumSessionFailureAction {
        KICK_WITH_MESSAGE,
        FALLBACK_TO_GUEST
    }

    private final boolean proxyModeEnabled;
    private final boolean guestModeEnabled;
    private final boolean allowAllGuests;
    private final Set<String> allowedGuests;
    private final boolean autoDetectPremium;
    private final Set<String> premiumUsernames;
    private final PremiumSessionFailureAction premiumSessionFailureAction;
    private final String premiumSessionFailureMessage;
    private final String mojangProfileUrl;

    private SideGateConfig(FileConfiguration config) {
        // Bukkit returns the configuration's default for a missing key. Without a default it
        // returns false for booleans, an empty list for getStringList and null for getString.
        this.proxyModeEnabled = config.getBoolean("proxy-mode.enabled");
        this.guestModeEnabled = config.getBoolean("guest-mode.enabled");
        this.allowAllGuests = config.getBoolean("guest-mode.allow-all-guests");
        this.allowedGuests = lowercaseNames(config.getStringList("guest-mode.allowed-guests"));
        this.autoDetectPremium = config.getBoolean("premium.auto-detect");
        this.premiumUsernames = lowercaseNames(config.getStringList("premium.usernames"));
        this.premiumSessionFailureAction = parseAction(config.getString("premium.session-failure-action"));
        // The message and the profile address are stored as read, with no trimming or validation.
        this.premiumSessionFailureMessage = config.getString("premium.session-failure-message");
        this.mojangProfileUrl = config.getString("premium.profile-api-url");
    }

    public static SideGateConfig from(FileConfiguration config) {
        return new SideGateConfig(config);
    }

    /**
     * Callers look names up lower-cased, so the sets hold trimmed lower-case names.
     */
    private static Set<String> lowercaseNames(List<String> names) {
        // LinkedHashSet keeps the configured order and drops duplicates. For example, "Steve" and
        // " steve " both become the single entry "steve", and null or blank entries are skipped.
        Set<String> result = new LinkedHashSet<>();
        for (String name : names) {
            if (name != null && !name.trim().isEmpty()) {
                result.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * A typo in the action should not stop the plugin, so anything else falls back to the safer
     * KICK_WITH_MESSAGE.
     */
    private static PremiumSessionFailureAction parseAction(String value) {
        // Matching trims the value and ignores case, so " fallback_to_guest " selects
        // FALLBACK_TO_GUEST. A null value matches no action and reaches the warning below.
        for (PremiumSessionFailureAction action : PremiumSessionFailureAction.values()) {
            if (value != null && action.name().equalsIgnoreCase(value.trim())) {
                return action;
            }
        }
        // This method is static and has no plugin instance, so it logs through the server's global
        // logger with a manual prefix.
        Bukkit.getLogger().warning("[SideGate] Unknown premium.session-failure-action '" + value
            + "'; using KICK_WITH_MESSAGE.");
        return PremiumSessionFailureAction.KICK_WITH_MESSAGE;
    }

    public boolean isProxyModeEnabled() {
        return proxyModeEnabled;
    }

    public boolean isGuestModeEnabled() {
        return guestModeEnabled;
    }

    public boolean isAllowAllGuests() {
        return allowAllGuests;
    }

    /**
     * An unmodifiable view: callers can read the set but any attempt to change it throws.
     */
    public Set<String> getAllowedGuests() {
        return allowedGuests;
    }

    public boolean isAutoDetectPremium() {
        return autoDetectPremium;
    }

    public Set<String> getPremiumUsernames() {
        return premiumUsernames;
    }

    public PremiumSessionFailureAction getPremiumSessionFailureAction() {
        return premiumSessionFailureAction;
    }

    /** Legacy text (section-sign colour codes), as WrappedChatComponent.fromLegacyText takes it. */
    public String getPremiumSessionFailureMessage() {
        return premiumSessionFailureMessage;
    }

    /** The profile lookup's address; the username is appended to it. */
    public String getMojangProfileUrl() {
        return mojangProfileUrl;
    }
}
