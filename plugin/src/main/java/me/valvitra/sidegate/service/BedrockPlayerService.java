/*
 * Decides whether a player connects through Floodgate or Geyser, reaching both plugins' APIs only
 * through reflection. The constructor resolves each integration once. isBedrockPlayer then asks
 * Floodgate and, failing that, Geyser. Each check tries the candidate UUIDs, then the
 * integration's username prefix, then every online connection's Java UUID and Java and Bedrock
 * usernames. Reflective failures during a check are logged and count as "not Bedrock". An
 * integration whose plugin is disabled at call time is skipped.
 */
package me.valvitra.sidegate.service;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.valvitra.sidegate.SideGatePlugin;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class BedrockPlayerService {

    /**
     * Names looked up in the plugin manager; the lookup happens only in the constructor, so a
     * plugin enabled afterwards is not picked up.
     */
    private static final String FLOODGATE_PLUGIN = "floodgate";
    private static final String GEYSER_PLUGIN = "Geyser-Spigot";

    private final SideGatePlugin plugin;
    /**
     * Null when the plugin was absent or disabled at construction, or when its API or any required
     * method could not be resolved.
     */
    private final Integration floodgate;
    private final Integration geyser;

    public BedrockPlayerService(final SideGatePlugin plugin) {
        this.plugin = plugin;
        this.floodgate = loadFloodgate();
        this.geyser = loadGeyser();

        if (floodgate != null) {
            plugin.getLogger().info("Floodgate integration enabled.");
        }
        if (geyser != null) {
            plugin.getLogger().info("Geyser integration enabled.");
        }
    }

    public boolean isBedrockPlayer(
            final Player player,
            final UUID loginUuid,
            final String username) {
        // LinkedHashSet keeps the login UUID first and drops the player's UUID when it is the same
        // value.
        final Set<UUID> candidateUuids = new LinkedHashSet<>();
        if (loginUuid != null) {
            candidateUuids.add(loginUuid);
        }

        final UUID playerUuid = getUniqueIdSafely(player);
        if (playerUuid != null) {
            candidateUuids.add(playerUuid);
        }

        return matches(floodgate, candidateUuids, username)
                || matches(geyser, candidateUuids, username);
    }

    /**
     * Derives the UUID and name from the player itself; both become null if the player cannot
     * supply them.
     */
    public boolean isBedrockPlayer(final Player player) {
        return isBedrockPlayer(player, getUniqueIdSafely(player), getNameSafely(player));
    }

    /**
     * Returns null for a null player or when getUniqueId throws UnsupportedOperationException.
     */
    private static UUID getUniqueIdSafely(final Player player) {
        if (player == null) {
            return null;
        }
        try {
            return player.getUniqueId();
        } catch (final UnsupportedOperationException ignored) {
            return null;
        }
    }

    private static String getNameSafely(final Player player) {
        if (player == null) {
            return null;
        }
        try {
            return player.getName();
        } catch (final UnsupportedOperationException ignored) {
            return null;
        }
    }

    private boolean matches(
            final Integration integration,
            final Set<UUID> candidateUuids,
            final String username) {
        // Rechecked on every call because the plugin may have been disabled after this service was
        // built.
        if (integration == null || !integration.plugin.isEnabled()) {
            return false;
        }

        try {
            for (final UUID uuid : candidateUuids) {
                if (integration.isPlayer(uuid)) {
                    return true;
                }
            }

            // normalize trims and lowercases, and turns null into "", which ends the
            // username-based checks.
            final String normalizedUsername = normalize(username);
            if (normalizedUsername.isEmpty()) {
                return false;
            }

            // Example: prefix "." and username ".Steve", normalized to ".steve", starts with "."
            // and matches. An empty prefix is skipped, since every string starts with "".
            final String prefix = integration.usernamePrefix();
            if (!prefix.isEmpty()
                    && normalizedUsername.startsWith(prefix.toLowerCase(Locale.ROOT))) {
                return true;
            }

            // Last resort: compares against each connection the integration reports as online.
            for (final Object connection : integration.onlineConnections()) {
                if (connectionMatches(connection, candidateUuids, normalizedUsername)) {
                    return true;
                }
            }
        } catch (final ReflectiveOperationException | LinkageError ex) {
            plugin.getLogger().warning(
                    integration.name + " detection failed; leaving authentication to "
                            + "the server: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Compares the connection's Java UUID with the candidates, then its Java username and its
     * Bedrock username with the already normalized username. For each value, the first accessor
     * name that exists on the connection class is used.
     */
    private boolean connectionMatches(
            final Object connection,
            final Set<UUID> candidateUuids,
            final String username) throws ReflectiveOperationException {
        if (connection == null) {
            return false;
        }

        final Object uuid = invokeOptional(connection, "javaUuid", "getJavaUniqueId",
                "getCorrectUniqueId");
        if (uuid instanceof UUID && candidateUuids.contains(uuid)) {
            return true;
        }

        final Object javaUsername = invokeOptional(connection, "javaUsername",
                "getJavaUsername", "getCorrectUsername");
        if (javaUsername instanceof String
                && normalize((String) javaUsername).equals(username)) {
            return true;
        }

        final Object bedrockUsername = invokeOptional(connection, "bedrockUsername", "getUsername");
        return bedrockUsername instanceof String
                && normalize((String) bedrockUsername).equals(username);
    }

    /**
     * Resolves FloodgateApi through the Floodgate plugin's own class loader. A missing method
     * throws NoSuchMethodException inside the try, which disables the whole integration with a
     * warning.
     */
    private Integration loadFloodgate() {
        final Plugin floodgatePlugin = plugin.getServer().getPluginManager()
                .getPlugin(FLOODGATE_PLUGIN);
        if (floodgatePlugin == null || !floodgatePlugin.isEnabled()) {
            return null;
        }

        try {
            final ClassLoader loader = floodgatePlugin.getClass().getClassLoader();
            final Class<?> apiClass = Class.forName(
                    "org.geysermc.floodgate.api.FloodgateApi", true, loader);
            final Object api = apiClass.getMethod("getInstance").invoke(null);
            return new Integration(
                    "Floodgate",
                    floodgatePlugin,
                    api,
                    findMethod(apiClass, "isFloodgatePlayer", UUID.class),
                    findMethod(apiClass, "isFloodgateId", UUID.class),
                    findMethod(apiClass, "getPlayerPrefix"),
                    findMethod(apiClass, "getPlayers"));
        } catch (final ReflectiveOperationException | LinkageError ex) {
            plugin.getLogger().warning(
                    "Floodgate was found but its API could not be loaded: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Same approach as loadFloodgate; Geyser gets no separate id check, so idCheck is null and
     * isPlayer relies on isBedrockPlayer alone.
     */
    private Integration loadGeyser() {
        final Plugin geyserPlugin = plugin.getServer().getPluginManager()
                .getPlugin(GEYSER_PLUGIN);
        if (geyserPlugin == null || !geyserPlugin.isEnabled()) {
            return null;
        }

        try {
            final ClassLoader loader = geyserPlugin.getClass().getClassLoader();
            final Class<?> apiClass = Class.forName(
                    "org.geysermc.geyser.api.GeyserApi", true, loader);
            final Object api = apiClass.getMethod("api").invoke(null);
            return new Integration(
                    "Geyser",
                    geyserPlugin,
                    api,
                    findMethod(apiClass, "isBedrockPlayer", UUID.class),
                    null,
                    findMethod(apiClass, "usernamePrefix"),
                    findMethod(apiClass, "onlineConnections"));
        } catch (final ReflectiveOperationException | LinkageError ex) {
            plugin.getLogger().warning(
                    "Geyser was found but its API could not be loaded: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Public methods only; NoSuchMethodException propagates to the load method's catch.
     */
    private static Method findMethod(
            final Class<?> type,
            final String name,
            final Class<?>... parameterTypes) throws NoSuchMethodException {
        return type.getMethod(name, parameterTypes);
    }

    /**
     * Tries each no-argument public method name in order and returns the first one's result, or
     * null when none exist. Errors other than NoSuchMethodException, such as
     * InvocationTargetException, propagate to the catch in matches.
     */
    private static Object invokeOptional(
            final Object target,
            final String... methodNames) throws ReflectiveOperationException {
        for (final String methodName : methodNames) {
            try {
                final Method method = target.getClass().getMethod(methodName);
                // Allows a public method declared on a non-public implementation class to be
                // invoked without an IllegalAccessException.
                method.setAccessible(true);
                return method.invoke(target);
            } catch (final NoSuchMethodException ignored) {
                // Try the next method name.
            }
        }
        return null;
    }

    private static String normalize(final String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Holds an API instance with its reflected methods. playerCheck, prefixMethod and
     * playersMethod are always set; idCheck may be null.
     */
    private static final class Integration {
        private final String name;
        private final Plugin plugin;
        private final Object api;
        private final Method playerCheck;
        private final Method idCheck;
        private final Method prefixMethod;
        private final Method playersMethod;

        private Integration(
                final String name,
                final Plugin plugin,
                final Object api,
                final Method playerCheck,
                final Method idCheck,
                final Method prefixMethod,
                final Method playersMethod) {
            this.name = name;
            this.plugin = plugin;
            this.api = api;
            this.playerCheck = playerCheck;
            this.idCheck = idCheck;
            this.prefixMethod = prefixMethod;
            this.playersMethod = playersMethod;
        }

        /**
         * A null UUID is never a player. playerCheck is asked first and idCheck only if present,
         * and only a result equal to Boolean.TRUE counts.
         */
        private boolean isPlayer(final UUID uuid) throws ReflectiveOperationException {
            if (uuid == null) {
                return false;
            }
            if (Boolean.TRUE.equals(playerCheck.invoke(api, uuid))) {
                return true;
            }
            return idCheck != null && Boolean.TRUE.equals(idCheck.invoke(api, uuid));
        }

        /**
         * A non-String result, including null, is treated as no prefix.
         */
        private String usernamePrefix() throws ReflectiveOperationException {
            final Object value = prefixMethod.invoke(api);
            return value instanceof String ? (String) value : "";
        }

        /**
         * A non-Collection result becomes an empty list, so the connection scan finds nothing.
         */
        private Collection<?> onlineConnections() throws ReflectiveOperationException {
            final Object value = playersMethod.invoke(api);
            return value instanceof Collection<?> ? (Collection<?>) value : Collections.emptyList();
        }
    }
}
