/*
 * Keeps short-lived records of premium login attempts and checks a joining client's session
 * against the session service it finds inside the running server by reflection.
 * trackPremiumAttempt stores one LoginAttempt under up to three keys: remote address, lowercase
 * username and the player's injector object by identity, each for 30 seconds. The get and consume
 * lookups try those keys in the order connection, address, username, and consume removes the
 * attempt from every map. verifySession takes the server's KeyPair, recovers the client's shared
 * secret from the key packet, builds the server hash and calls a hasJoinedServer-shaped method: a
 * returned profile means VALID, null means INVALID, and any missing piece or failure means
 * UNAVAILABLE. Server internals are located by method signature or type name rather than by fixed
 * member names.
 */
package me.valvitra.sidegate.service;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import me.valvitra.sidegate.SideGatePlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PremiumSessionService {
    /**
     * 30,000 ms is thirty seconds.
     */
    private static final long ATTEMPT_TTL_MILLIS = 30_000L;

    private final SideGatePlugin plugin;

    public enum VerificationStatus {
        VALID,
        INVALID,
        UNAVAILABLE
    }

    /**
     * secretKey holds the recovered shared secret for VALID and INVALID, and is null for
     * UNAVAILABLE.
     */
    public static final class VerificationResult {
        private final VerificationStatus status;
        private final SecretKey secretKey;

        private VerificationResult(VerificationStatus status, SecretKey secretKey) {
            this.status = status;
            this.secretKey = secretKey;
        }

        public VerificationStatus getStatus() {
            return status;
        }

        public SecretKey getSecretKey() {
            return secretKey;
        }
    }

    /**
     * The three maps point to the same LoginAttempt objects, so removeAttempt can clear one
     * attempt from all of them by value.
     */
    private final Map<String, LoginAttempt> attemptsByAddress = new ConcurrentHashMap<>();
    private final Map<String, LoginAttempt> attemptsByUsername = new ConcurrentHashMap<>();
    private final Map<ConnectionIdentity, LoginAttempt> attemptsByConnection = new ConcurrentHashMap<>();

    public PremiumSessionService(SideGatePlugin plugin) {
        this.plugin = plugin;
    }

    public void trackPremiumAttempt(SocketAddress address, String username, Player player) {
        // An attempt whose client left is never looked up again, so expired ones are dropped here.
        long now = System.currentTimeMillis();
        // Every map is purged on each track call; lookups also remove any expired attempt they
        // happen to find.
        attemptsByAddress.values().removeIf(expired -> expired.expiresAtMillis <= now);
        attemptsByUsername.values().removeIf(expired -> expired.expiresAtMillis <= now);
        attemptsByConnection.values().removeIf(expired -> expired.expiresAtMillis <= now);
        // Any key may be null: a non-Inet address, a null or empty username, or a player with no
        // injector. A null key skips that map. A newer attempt replaces an older one only under
        // the keys they share.
        LoginAttempt attempt = new LoginAttempt(
                addressKey(address),
                getConnectionIdentity(player),
                username,
                now + ATTEMPT_TTL_MILLIS
        );
        if (attempt.addressKey != null) {
            attemptsByAddress.put(attempt.addressKey, attempt);
        }
        if (attempt.usernameKey != null) {
            attemptsByUsername.put(attempt.usernameKey, attempt);
        }
        if (attempt.connectionIdentity != null) {
            attemptsByConnection.put(attempt.connectionIdentity, attempt);
        }
    }

    public String getTrackedUsername(SocketAddress address) {
        return getTrackedUsername(address, null);
    }

    public String getTrackedUsername(SocketAddress address, String username) {
        return getTrackedUsername(address, username, null);
    }

    /**
     * Reads without removing. Only the first match from findAttempt is checked, so an expired
     * match returns null and the remaining keys are not tried.
     */
    public String getTrackedUsername(SocketAddress address, String username, Player player) {
        LoginAttempt attempt = findAttempt(address, username, player);
        if (attempt == null) {
            return null;
        }
        if (attempt.expiresAtMillis <= System.currentTimeMillis()) {
            removeAttempt(attempt);
            return null;
        }
        return attempt.username;
    }

    public String consumeTrackedUsername(SocketAddress address) {
        return consumeTrackedUsername(address, null);
    }

    public String consumeTrackedUsername(SocketAddress address, String username) {
        return consumeTrackedUsername(address, username, null);
    }

    /**
     * One-shot: a successful call removes the attempt, so a second call with the same keys returns
     * null.
     */
    public String consumeTrackedUsername(SocketAddress address, String username, Player player) {
        LoginAttempt attempt = findAttempt(address, username, player);
        if (attempt == null || attempt.expiresAtMillis <= System.currentTimeMillis()) {
            if (attempt != null) {
                removeAttempt(attempt);
            }
            return null;
        }
        removeAttempt(attempt);
        return attempt.username;
    }

    public VerificationResult verifySession(Object keyPacket, String username, SocketAddress address) {
        try {
            Object minecraftServer = getMinecraftServer();

            // Uses the first public no-argument method whose return type is a KeyPair.
            KeyPair keyPair = (KeyPair) invokeZeroArgByReturnType(minecraftServer, KeyPair.class);
            if (keyPair == null) {
                return unavailable("server key pair was not found");
            }

            // Decoders are tried in order: any method that takes a PrivateKey and returns a
            // SecretKey, then a method named getSecretKey, and finally the packet's byte-array
            // fields.
            Method getSecretKey = findSecretKeyMethod(keyPacket.getClass());
            if (getSecretKey == null) {
                getSecretKey = findSingleArgumentMethod(keyPacket.getClass(), "getSecretKey", PrivateKey.class);
            }
            SecretKey secretKey;
            if (getSecretKey != null) {
                getSecretKey.setAccessible(true);
                secretKey = (SecretKey) getSecretKey.invoke(keyPacket, keyPair.getPrivate());
            } else {
                secretKey = decryptSecretKeyFromFields(keyPacket, keyPair);
            }
            if (secretKey == null) {
                return unavailable("login key decoder was not found");
            }

            String digest = createServerDigest(keyPair, secretKey);
            // If no matching method exists this yields null, and the getClass call on
            // sessionService below throws NullPointerException, which the generic catch turns into
            // UNAVAILABLE.
            Object services = invokeZeroArgBySimpleTypeName(minecraftServer, "Services");
            Object sessionService = invokeZeroArgBySimpleTypeName(services, "MinecraftSessionService");
            Method hasJoinedServer = findHasJoinedServer(sessionService.getClass());
            if (hasJoinedServer == null) {
                return unavailable("Mojang session verifier was not found");
            }

            InetAddress inetAddress = null;
            // The client address is passed only when the server reports that proxy connections are
            // prevented; otherwise null is sent.
            Object preventProxy = invokeZeroArgByName(minecraftServer, "getPreventProxyConnections");
            if (Boolean.TRUE.equals(preventProxy) && address instanceof InetSocketAddress) {
                inetAddress = ((InetSocketAddress) address).getAddress();
            }

            hasJoinedServer.setAccessible(true);
            Object profile = hasJoinedServer.invoke(sessionService, username, digest, inetAddress);
            VerificationStatus status = profile == null ? VerificationStatus.INVALID : VerificationStatus.VALID;
            return new VerificationResult(status, secretKey);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // Failures whose class name contains AuthenticationUnavailable return UNAVAILABLE
            // without a log line; other causes are logged through unavailable().
            if (cause != null && cause.getClass().getSimpleName().contains("AuthenticationUnavailable")) {
                return new VerificationResult(VerificationStatus.UNAVAILABLE, null);
            }
            return unavailable(cause == null ? ex.getMessage() : cause.getMessage());
        } catch (Exception | LinkageError ex) {
            return unavailable(ex.getMessage());
        }
    }

    private VerificationResult unavailable(String reason) {
        // Appends ": reason" only when a non-empty reason exists, otherwise just a period.
        plugin.getLogger().warning("Could not pre-verify Premium session; using normal server authentication"
                + (reason == null || reason.isEmpty() ? "." : ": " + reason));
        return new VerificationResult(VerificationStatus.UNAVAILABLE, null);
    }

    /**
     * Calls the public getServer() of whatever object Bukkit.getServer() returns, to reach the
     * underlying server instance.
     */
    static Object getMinecraftServer() throws ReflectiveOperationException {
        Object craftServer = Bukkit.getServer();
        Method getServer = craftServer.getClass().getMethod("getServer");
        return getServer.invoke(craftServer);
    }

    // Minecraft's signed hex form of SHA-1(shared secret + server public key)
    private static String createServerDigest(KeyPair keyPair, SecretKey secretKey) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(secretKey.getEncoded());
        digest.update(keyPair.getPublic().getEncoded());
        // BigInteger reads the hash as signed two's-complement, so a hash whose first byte is 0x80
        // or above prints with a leading "-", and leading zero digits are dropped.
        return new BigInteger(digest.digest()).toString(16);
    }

    /**
     * Matches by shape only, taking (String, String, InetAddress or a subtype). The order of
     * getMethods() is unspecified, so the first match wins.
     */
    private static Method findHasJoinedServer(Class<?> type) {
        for (Method method : type.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 3
                    && parameters[0] == String.class
                    && parameters[1] == String.class
                    && InetAddress.class.isAssignableFrom(parameters[2])) {
                return method;
            }
        }
        return null;
    }

    private static Method findSecretKeyMethod(Class<?> type) {
        // Walks up the superclasses and looks at declared methods, so private decoders are found
        // too.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!SecretKey.class.isAssignableFrom(method.getReturnType()) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameter = method.getParameterTypes()[0];
                if (PrivateKey.class.isAssignableFrom(parameter)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findSingleArgumentMethod(Class<?> type, String name, Class<?> parameterType) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(parameterType)) {
                    return method;
                }
            }
        }
        return null;
    }

    // Fallback: try each byte[] field of the packet as the encrypted shared secret (16-byte AES key)
    private static SecretKey decryptSecretKeyFromFields(Object keyPacket, KeyPair keyPair) {
        for (Class<?> current = keyPacket.getClass(); current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() != byte[].class) {
                    continue;
                }
                // A field that fails to decrypt is simply not the secret, so its exception is
                // swallowed and the next byte-array field is tried.
                try {
                    field.setAccessible(true);
                    byte[] encrypted = (byte[]) field.get(keyPacket);
                    if (encrypted == null || encrypted.length == 0) {
                        continue;
                    }
                    // Builds the cipher from the private key's algorithm name with that provider's
                    // default mode and padding.
                    Cipher cipher = Cipher.getInstance(keyPair.getPrivate().getAlgorithm());
                    cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                    byte[] decrypted = cipher.doFinal(encrypted);
                    // Only a 16-byte result is accepted as the AES shared secret; any other length
                    // moves on to the next field.
                    if (decrypted.length != 16) {
                        continue;
                    }
                    return new SecretKeySpec(decrypted, "AES");
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    private static Object invokeZeroArgByReturnType(Object target, Class<?> returnType) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            // Takes the first public no-argument method whose return type is assignable to the
            // requested type.
            if (method.getParameterCount() == 0 && returnType.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                return method.invoke(target);
            }
        }
        return null;
    }

    static Object invokeZeroArgBySimpleTypeName(Object target, String typeName) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        for (Method method : target.getClass().getMethods()) {
            // contains() matching means any return type whose simple name includes the text
            // qualifies; the first one found is invoked.
            if (method.getParameterCount() == 0 && method.getReturnType().getSimpleName().contains(typeName)) {
                method.setAccessible(true);
                return method.invoke(target);
            }
        }
        return null;
    }

    private static Object invokeZeroArgByName(Object target, String name) throws ReflectiveOperationException {
        try {
            // getMethod finds public methods only; if none has this name, null is returned instead
            // of an exception.
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static String addressKey(SocketAddress address) {
        if (!(address instanceof InetSocketAddress)) {
            return null;
        }
        InetSocketAddress inet = (InetSocketAddress) address;
        // Uses the numeric host address when the socket address is resolved, otherwise the host
        // string, and the result is "host:port".
        String host = inet.getAddress() == null ? inet.getHostString() : inet.getAddress().getHostAddress();
        return host == null ? null : host + ":" + inet.getPort();
    }

    private LoginAttempt findAttempt(SocketAddress address, String username, Player player) {
        // Priority is connection identity first, then address, then username, and the first map
        // that holds a key wins.
        ConnectionIdentity connectionIdentity = getConnectionIdentity(player);
        if (connectionIdentity != null) {
            LoginAttempt attempt = attemptsByConnection.get(connectionIdentity);
            if (attempt != null) {
                return attempt;
            }
        }

        String addressKey = addressKey(address);
        if (addressKey != null) {
            LoginAttempt attempt = attemptsByAddress.get(addressKey);
            if (attempt != null) {
                return attempt;
            }
        }

        String usernameKey = usernameKey(username);
        return usernameKey == null ? null : attemptsByUsername.get(usernameKey);
    }

    private void removeAttempt(LoginAttempt attempt) {
        if (attempt.addressKey != null) {
            attemptsByAddress.remove(attempt.addressKey, attempt);
        }
        if (attempt.usernameKey != null) {
            attemptsByUsername.remove(attempt.usernameKey, attempt);
        }
        if (attempt.connectionIdentity != null) {
            attemptsByConnection.remove(attempt.connectionIdentity, attempt);
        }
    }

    private static String usernameKey(String username) {
        // Lowercases with Locale.ROOT so names match regardless of case; null or empty gives no
        // key.
        return username == null || username.isEmpty() ? null : username.toLowerCase(Locale.ROOT);
    }

    private static ConnectionIdentity getConnectionIdentity(Player player) {
        if (player == null) {
            return null;
        }
        try {
            // Fetches the injector reflectively; any failure yields null, so that attempt simply
            // has no connection key.
            Method getInjector = player.getClass().getMethod("getInjector");
            Object injector = getInjector.invoke(player);
            return injector == null ? null : new ConnectionIdentity(injector);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    // Compares connections by reference identity
    private static final class ConnectionIdentity {
        private final Object connection;

        private ConnectionIdentity(Object connection) {
            this.connection = connection;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ConnectionIdentity && ((ConnectionIdentity) other).connection == connection;
        }

        @Override
        public int hashCode() {
            // Identity hash agrees with the reference-equality check above, so two distinct
            // injectors never share a key even if their own equals() would match.
            return System.identityHashCode(connection);
        }
    }

    /**
     * username keeps the spelling given to trackPremiumAttempt and is what the lookups return;
     * usernameKey is its lowercase index form.
     */
    private static final class LoginAttempt {
        private final String addressKey;
        private final ConnectionIdentity connectionIdentity;
        private final String username;
        private final String usernameKey;
        private final long expiresAtMillis;

        private LoginAttempt(String addressKey, ConnectionIdentity connectionIdentity, String username, long expiresAtMillis) {
            this.addressKey = addressKey;
            this.connectionIdentity = connectionIdentity;
            this.username = username;
            this.usernameKey = PremiumSessionService.usernameKey(username);
            this.expiresAtMillis = expiresAtMillis;
        }
    }
}
