/*
 * Classifies a Java username as premium, not premium or undecided by sending a GET to a configured
 * profile URL, and caches decided answers per name. checkMojangProfile checks the name's format,
 * then the cache, then the network with 2-second connect and read timeouts. A 200 reply reads the
 * "id" field into a dashed UUID, 204 or 404 means not premium, and any other code or exception
 * gives UNAVAILABLE. Only PREMIUM and NOT_PREMIUM results are cached, for ten minutes and keyed by
 * lowercase name; isKnownPremiumByCache reads that cache without a request.
 */
package me.valvitra.sidegate.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import me.valvitra.sidegate.SideGatePlugin;
import me.valvitra.sidegate.config.SideGateConfig;

public final class PremiumCheckService {

    /**
     * UNAVAILABLE means the lookup could not decide; checkMojangApi counts it the same as PREMIUM.
     */
    public enum PremiumStatus {
        PREMIUM,
        NOT_PREMIUM,
        UNAVAILABLE
    }

    /**
     * uuid is non-null only for a PREMIUM status that came from a 200 reply, either fresh or
     * cached.
     */
    public static final class PremiumProfile {
        private final PremiumStatus status;
        private final UUID uuid;

        private PremiumProfile(PremiumStatus status, UUID uuid) {
            this.status = status;
            this.uuid = uuid;
        }

        public PremiumStatus getStatus() {
            return status;
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    /**
     * Tested with matches(), so the whole name must be 3 to 16 letters, digits or underscores, and
     * no other characters reach the request URL.
     */
    private static final Pattern JAVA_USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final int MAX_CACHE_SIZE = 1000;
    /**
     * 600,000 ms is ten minutes.
     */
    private static final long CACHE_TTL_MILLIS = 600_000L;

    private final SideGatePlugin plugin;
    private final SideGateConfig config;
    /**
     * Keys are lowercase names, so lookups ignore case.
     */
    private final Map<String, CacheEntry> premiumCache = new ConcurrentHashMap<>();

    public PremiumCheckService(SideGatePlugin plugin, SideGateConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Plain set membership with no lowercasing here, so the caller must already pass the lowercase
     * form.
     */
    public boolean isConfiguredPremium(String usernameLowercase) {
        return config.getPremiumUsernames().contains(usernameLowercase);
    }

    /**
     * True only for an unexpired PREMIUM entry; a miss never starts a request.
     */
    public boolean isKnownPremiumByCache(String usernameLowercase) {
        CacheEntry entry = getCached(usernameLowercase);
        return entry != null && entry.status == PremiumStatus.PREMIUM;
    }

    /**
     * False only for a definite NOT_PREMIUM, so a failed or undecided lookup keeps online-mode
     * authentication.
     */
    public boolean checkMojangApi(String username) {
        return checkMojangStatus(username) != PremiumStatus.NOT_PREMIUM;
    }

    public PremiumStatus checkMojangStatus(String username) {
        return checkMojangProfile(username).getStatus();
    }

    public PremiumProfile checkMojangProfile(String username) {
        // Null becomes an empty string, which fails the pattern and returns UNAVAILABLE.
        String normalizedUsername = username == null ? "" : username.trim();
        if (!JAVA_USERNAME.matcher(normalizedUsername).matches()) {
            plugin.getLogger().warning("Refusing guest classification for invalid Java username: " + normalizedUsername);
            return new PremiumProfile(PremiumStatus.UNAVAILABLE, null);
        }

        // The cache key is lowercased, but the URL below keeps the name's original case.
        String usernameLowercase = normalizedUsername.toLowerCase(Locale.ROOT);
        CacheEntry cached = getCached(usernameLowercase);
        if (cached != null) {
            return new PremiumProfile(cached.status, cached.uuid);
        }

        HttpURLConnection connection = null;
        try {
            // The name is appended straight to the configured base, so that base must end where a
            // username belongs.
            URL url = new URL(config.getMojangProfileUrl() + normalizedUsername);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(2_000);
            connection.setReadTimeout(2_000);
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            PremiumStatus status;
            UUID uuid = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                status = PremiumStatus.PREMIUM;
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonObject profile = JsonParser.parseReader(reader).getAsJsonObject();
                    // A missing "id" or an id that is not 32 characters throws, which the catch
                    // turns into UNAVAILABLE, so such a reply is never cached.
                    uuid = parseMojangUuid(profile.get("id").getAsString());
                }
            } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                status = PremiumStatus.NOT_PREMIUM;
            } else {
                plugin.getLogger().warning("Mojang API returned HTTP " + responseCode + " for " + normalizedUsername + ". Keeping online-mode authentication.");
                // Returns before caching, so codes such as 429 or 5xx are asked again on the next
                // call.
                return new PremiumProfile(PremiumStatus.UNAVAILABLE, null);
            }

            cache(usernameLowercase, status, uuid);
            return new PremiumProfile(status, uuid);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to contact Mojang API for " + normalizedUsername + ". Keeping online-mode authentication.");
            return new PremiumProfile(PremiumStatus.UNAVAILABLE, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private CacheEntry getCached(String username) {
        if (username == null) {
            return null;
        }

        // Lowercases again, so callers passing any case still hit the key stored by cache().
        String key = username.toLowerCase(Locale.ROOT);
        CacheEntry entry = premiumCache.get(key);
        if (entry == null) {
            return null;
        }

        if (entry.expiresAtMillis <= System.currentTimeMillis()) {
            // The two-argument remove deletes only this expired entry, not a fresh one another
            // thread may have put meanwhile.
            premiumCache.remove(key, entry);
            return null;
        }
        return entry;
    }

    private void cache(String username, PremiumStatus status, UUID uuid) {
        // Stale entries are swept only once the map reaches 1000, not on every insert.
        if (premiumCache.size() >= MAX_CACHE_SIZE) {
            removeExpiredEntries();
        }

        // Still full after dropping expired entries: evict an arbitrary one
        if (premiumCache.size() >= MAX_CACHE_SIZE) {
            String firstKey = premiumCache.keySet().stream().findFirst().orElse(null);
            if (firstKey != null) {
                premiumCache.remove(firstKey);
            }
        }

        premiumCache.put(username, new CacheEntry(status, uuid, System.currentTimeMillis() + CACHE_TTL_MILLIS));
    }

    /**
     * Splits a 32-character id at offsets 8, 12, 16 and 20 into the 8-4-4-4-12 groups that
     * UUID.fromString expects; any other length throws.
     */
    private static UUID parseMojangUuid(String compactUuid) {
        if (compactUuid == null || compactUuid.length() != 32) {
            throw new IllegalArgumentException("Mojang profile UUID is invalid");
        }

        String dashed = compactUuid.substring(0, 8) + "-"
                + compactUuid.substring(8, 12) + "-"
                + compactUuid.substring(12, 16) + "-"
                + compactUuid.substring(16, 20) + "-"
                + compactUuid.substring(20);
        return UUID.fromString(dashed);
    }

    private void removeExpiredEntries() {
        long now = System.currentTimeMillis();
        // Removing while iterating a ConcurrentHashMap's entry set is allowed and throws no
        // ConcurrentModificationException.
        for (Map.Entry<String, CacheEntry> entry : premiumCache.entrySet()) {
            if (entry.getValue().expiresAtMillis <= now) {
                premiumCache.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    private static final class CacheEntry {
        private final PremiumStatus status;
        private final UUID uuid;
        private final long expiresAtMillis;

        private CacheEntry(PremiumStatus status, UUID uuid, long expiresAtMillis) {
            this.status = status;
            this.uuid = uuid;
            this.expiresAtMillis = expiresAtMillis;
        }
    }
}
