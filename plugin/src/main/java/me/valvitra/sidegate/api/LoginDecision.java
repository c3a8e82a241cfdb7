package me.valvitra.sidegate.api;

/**
 * Result of SideGate's current login evaluation.
 */
public enum LoginDecision {
    /** Verified or configured Premium flow. */
    PREMIUM,
    /** Guest/offline flow. */
    GUEST,
    /** Player is not allowed by the current SideGate configuration. */
    DENIED,
    /** Premium status is temporarily unavailable. */
    UNAVAILABLE
}
