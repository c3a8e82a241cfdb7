/*
 * Finds a live login connection by reflection and either continues it as an offline login or turns
 * on its encryption. Connections come from every List field of the server's network listener. One
 * is matched by remote address, or by a String field in its login handler that equals the name. A
 * Guest login builds a profile with the offline UUID and passes it to the handler's verification
 * method. Encryption builds two AES/CFB8 ciphers and passes them to the connection's (Cipher,
 * Cipher) method. Failures are logged, never thrown to callers, and enableEncryption also reports
 * them by returning false.
 */
package me.valvitra.sidegate.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import me.valvitra.sidegate.SideGatePlugin;

/**
 * Continues one connection's login as an offline (Guest) login on an online-mode server. The
 * server's internals are reached by reflection and found by shape, since server builds name them
 * differently: the server object's network listener and its connections, a connection's login
 * handler, and the handler's method that starts verification with a profile.
 */
public final class GuestLoginService {

    private final SideGatePlugin plugin;

    public GuestLoginService(final SideGatePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The UUID that offline logins carry for a name, here or behind a proxy.
     */
    public static UUID offlineUuid(final String username) {
        // A version 3 (MD5) name-based UUID of "OfflinePlayer:" plus the name as UTF-8. The same
        // name always gives the same UUID, and case matters, so "Steve" and "steve" differ.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Turns on the connection's encryption with the client's shared secret, as the server does
     * after the key packet: AES/CFB8 with the key as IV, one cipher for each direction. The
     * connection is found by address, or by name when the address is unknown.
     */
    public boolean enableEncryption(
            final SocketAddress address,
            final String username,
            final SecretKey secretKey) {
        try {
            final Object connection = address != null
                    ? findConnectionByAddress(address) : findConnectionByName(username);
            // A missing connection and a connection class without a cipher method both end in the
            // same warning and a false result.
            final Method setup = connection == null ? null : findCipherSetup(connection.getClass());
            if (setup == null) {
                plugin.getLogger().warning("Could not enable encryption for " + username
                        + ": no login connection with an encryption method was found.");
                return false;
            }
            // setAccessible lets the call through even when the connection's class is not public
            // to this plugin.
            setup.setAccessible(true);
            // Minecraft takes the decrypting cipher first.
            setup.invoke(connection, cipher(Cipher.DECRYPT_MODE, secretKey),
                    cipher(Cipher.ENCRYPT_MODE, secretKey));
            return true;
        } catch (final ReflectiveOperationException | GeneralSecurityException | RuntimeException ex) {
            plugin.getLogger().warning("Could not enable encryption for " + username + ": " + ex.getMessage());
            return false;
        }
    }

    public void injectGuestLogin(final SocketAddress address, final String username) {
        try {
            // findConnectionByAddress may return null; the private overload logs that case and
            // returns without throwing.
            injectGuestLogin(findConnectionByAddress(address), username);
        } catch (final ReflectiveOperationException | RuntimeException ex) {
            plugin.getLogger().warning("Could not inject Guest login for " + username + ": " + ex.getMessage());
        }
    }

    public void injectGuestLoginByName(final String username) {
        try {
            injectGuestLogin(findConnectionByName(username), username);
        } catch (final ReflectiveOperationException | RuntimeException ex) {
            plugin.getLogger().warning("Could not inject Guest login for " + username + ": " + ex.getMessage());
        }
    }

    /**
     * The offline profile is built with the (UUID, String) constructor of the profile type that
     * the handler's verification method takes.
     */
    private void injectGuestLogin(final Object connection, final String username)
            throws ReflectiveOperationException {
        if (connection == null) {
            plugin.getLogger().warning("No login connection matches Guest " + username + ".");
            return;
        }
        final Object handler = getLoginHandler(connection);
        final Method verification = handler == null ? null : findVerificationMethod(handler.getClass());
        if (verification == null) {
            plugin.getLogger().warning("No login handler to continue the Guest login of " + username + ".");
            return;
        }
        // findVerificationMethod only accepts a method whose first parameter type has a public
        // (UUID, String) constructor, so getConstructor finds it here.
        final Object profile = verification.getParameterTypes()[0]
                .getConstructor(UUID.class, String.class)
                .newInstance(offlineUuid(username), username);
        verification.setAccessible(true);
        // The handler continues the login as though verification had produced this offline
        // profile, which makes the joined player's UUID equal offlineUuid(username).
        verification.invoke(handler, profile);
        plugin.getLogger().info("Continuing login as Guest: " + username);
    }

    private static Cipher cipher(final int mode, final SecretKey secretKey) throws GeneralSecurityException {
        // NoPadding with CFB8 works a byte at a time, so packets of any length need no padding.
        // Each cipher uses the key bytes as its IV, and both directions get the same key and IV.
        final Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(mode, secretKey, new IvParameterSpec(secretKey.getEncoded()));
        return cipher;
    }

    private Object findConnectionByAddress(final SocketAddress address) throws ReflectiveOperationException {
        for (final Object connection : getConnections()) {
            // Each connection's address comes from a public zero-arg method returning a
            // SocketAddress, preferring getRemoteAddress. A connection without such a method gives
            // null and never matches.
            if (address.equals(invokeZeroArg(connection, SocketAddress.class, "getRemoteAddress"))) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Matches the name that the connection's login handler holds in one of its String fields.
     */
    private Object findConnectionByName(final String username) throws ReflectiveOperationException {
        for (final Object connection : getConnections()) {
            final Object handler = getLoginHandler(connection);
            // The loop walks the handler's class and its superclasses, so String fields declared
            // in a parent class are checked too. A connection with no handler is skipped.
            for (Class<?> current = handler == null ? null : handler.getClass(); current != null;
                    current = current.getSuperclass()) {
                for (final Field field : current.getDeclaredFields()) {
                    if (field.getType() == String.class) {
                        field.setAccessible(true);
                        // Any String field counts and case is ignored. The first connection whose
                        // handler holds the name in any String field is returned.
                        if (username.equalsIgnoreCase((String) field.get(handler))) {
                            return connection;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every connection in the List fields of the server's network listener, copied under the
     * list's lock since the server may change it meanwhile.
     */
    private static List<Object> getConnections() throws ReflectiveOperationException {
        // The network listener is whatever zero-arg method on the server object returns a type
        // whose simple name is ServerConnection. If none is found, the loop below never runs and
        // the list stays empty.
        final Object listener = PremiumSessionService.invokeZeroArgBySimpleTypeName(
                PremiumSessionService.getMinecraftServer(), "ServerConnection");
        final List<Object> connections = new ArrayList<>();
        for (Class<?> current = listener == null ? null : listener.getClass(); current != null;
                current = current.getSuperclass()) {
            for (final Field field : current.getDeclaredFields()) {
                // Every List-typed field in the listener's class chain is collected, so the result
                // may mix elements from several lists. The address and name searches simply find
                // no match in elements that are not connections.
                if (List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    final List<?> list = (List<?>) field.get(listener);
                    if (list != null) {
                        // The copy is taken while holding the list's own monitor. The searches
                        // then run over this copy, outside the lock.
                        synchronized (list) {
                            connections.addAll(list);
                        }
                    }
                }
            }
        }
        return connections;
    }

    private static Object getLoginHandler(final Object connection) throws ReflectiveOperationException {
        // The login handler is found the same way, by a zero-arg method whose return type's simple
        // name is PacketListener.
        return PremiumSessionService.invokeZeroArgBySimpleTypeName(connection, "PacketListener");
    }

    /**
     * A method with two Cipher parameters: setupEncryption, or setEncryptionKey on older builds.
     */
    private static Method findCipherSetup(final Class<?> type) {
        // getMethods lists only public methods, including inherited ones. The first method taking
        // exactly (Cipher, Cipher) is used.
        for (final Method method : type.getMethods()) {
            if (method.getParameterCount() == 2
                    && method.getParameterTypes()[0] == Cipher.class
                    && method.getParameterTypes()[1] == Cipher.class) {
                return method;
            }
        }
        return null;
    }

    /**
     * Prefers startClientVerification; otherwise the first method that takes one parameter of a
     * type with a (UUID, String) constructor, walking up the superclasses.
     */
    private static Method findVerificationMethod(final Class<?> type) {
        Method byShape = null;
        // getDeclaredMethods includes non-public methods, and the walk starts at the handler's own
        // class. So a shape match in a subclass is kept ahead of one in a parent.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() != 1 || !hasProfileConstructor(method.getParameterTypes()[0])) {
                    continue;
                }
                // A startClientVerification with the right shape wins even when it sits in a
                // superclass and a shape match was already found lower down.
                if (method.getName().equals("startClientVerification")) {
                    return method;
                }
                if (byShape == null) {
                    byShape = method;
                }
            }
        }
        return byShape;
    }

    private static boolean hasProfileConstructor(final Class<?> type) {
        try {
            type.getConstructor(UUID.class, String.class);
            return true;
        } catch (final NoSuchMethodException ignored) {
            return false;
        }
    }

    /**
     * The preferred name wins; otherwise the first public zero-arg method of that return type.
     */
    private static Object invokeZeroArg(final Object target, final Class<?> returnType, final String preferredName)
            throws ReflectiveOperationException {
        Method found = null;
        // A later match replaces found only if it carries the preferred name. Otherwise the first
        // matching method in getMethods order is kept.
        for (final Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && returnType.isAssignableFrom(method.getReturnType())
                    && (found == null || method.getName().equals(preferredName))) {
                found = method;
            }
        }
        if (found == null) {
            return null;
        }
        found.setAccessible(true);
        return found.invoke(target);
    }
}
