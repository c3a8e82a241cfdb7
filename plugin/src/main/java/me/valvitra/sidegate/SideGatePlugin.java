package me.valvitra.sidegate;

import java.util.Locale;

import me.valvitra.sidegate.api.SideGateApi;
import me.valvitra.sidegate.api.SideGateApiImpl;
import me.valvitra.sidegate.command.SideGateCommand;
import me.valvitra.sidegate.config.SideGateConfig;
import me.valvitra.sidegate.listener.GuestEventListener;
import me.valvitra.sidegate.runtime.LoginRuntime;
import me.valvitra.sidegate.service.BedrockPlayerService;
import me.valvitra.sidegate.service.PremiumCheckService;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point. The config is rebuilt on every reload, and the listeners and login runtime are
 * recreated from it, so components built earlier keep the config object they were given.
 */
public final class SideGatePlugin extends JavaPlugin {

    private SideGateConfig sideGateConfig;
    private PremiumCheckService premiumCheckService;
    private BedrockPlayerService bedrockPlayerService;
    private GuestEventListener guestEventListener;
    private LoginRuntime loginRuntime;
    private SideGateApi sideGateApi;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The config has to be loaded first because the ProtocolLib check below depends on proxy
        // mode.
        reloadSideGateConfig();

        // Standalone mode needs ProtocolLib for the login runtime. Returning here registers
        // nothing, so onDisable finds every field null and skips its cleanup.
        if (!sideGateConfig.isProxyModeEnabled() && !isProtocolLibInstalled()) {
            getLogger().severe("ProtocolLib is required when proxy-mode.enabled is false.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        if (!sideGateConfig.isProxyModeEnabled() && isProtocolLibDevBuildRecommended()
            && !isProtocolLibDevelopmentBuildInstalled()) {
            getLogger().warning("Detected Minecraft " + getDetectedMinecraftVersion()
                + ". For 1.21.9-26.x, use ProtocolLib dev build to avoid login timeout issues.");
            getLogger().warning("*** Download: https://github.com/dmulloy2/ProtocolLib/releases/tag/dev-build ***");
        }

        getLogger().info("Compatibility test status: verified on Paper 1.20.1, Spigot 1.20.1, Paper 1.21.11, and Purpur 26.1.2.");
        getLogger().info("Please report any issues on GitHub: https://code.example/sidegate/issues");

        // The runtime must come before the API service, because the API reads premiumCheckService
        // through the plugin getters.
        registerRuntimeComponents();
        registerApiService();
        registerCommands();
        getLogger().info("SideGate enabled in "
            + (sideGateConfig.isProxyModeEnabled() ? "Velocity backend" : "standalone") + " mode.");
    }

    @Override
    public void onDisable() {
        // The API is withdrawn first so other plugins stop calling into services that are about to
        // be torn down.
        unregisterApiService();
        unregisterRuntimeComponents();
    }

    /**
     * The config is reloaded before the rebuild so the new components get the new values. The API
     * service is left alone because it reads through the plugin on every call.
     */
    public void reloadPluginRuntime() {
        reloadSideGateConfig();
        unregisterRuntimeComponents();
        registerRuntimeComponents();
    }

    private void registerRuntimeComponents() {
        // Both services are replaced on every register and are not cleared on unregister.
        premiumCheckService = new PremiumCheckService(this, sideGateConfig);
        bedrockPlayerService = new BedrockPlayerService(this);
        guestEventListener = new GuestEventListener(sideGateConfig, premiumCheckService, bedrockPlayerService);
        getServer().getPluginManager().registerEvents(guestEventListener, this);
        // In proxy mode loginRuntime stays null, so unregisterRuntimeComponents skips it.
        if (sideGateConfig.isProxyModeEnabled()) {
            getLogger().info("Proxy mode enabled. Velocity handles login decisions; Bukkit handles Guest actions.");
            return;
        }
        loginRuntime = createProtocolLibRuntime();
        loginRuntime.register();
    }

    private void unregisterRuntimeComponents() {
        if (guestEventListener != null) {
            HandlerList.unregisterAll(guestEventListener);
            guestEventListener = null;
        }
        if (loginRuntime != null) {
            loginRuntime.unregister();
            loginRuntime = null;
        }
    }

    /**
     * Loading by name means ProtocolLib classes are only linked in standalone mode. LinkageError
     * covers ProtocolLib classes being absent. The wrapped exception propagates out of onEnable or
     * reloadPluginRuntime.
     */
    private LoginRuntime createProtocolLibRuntime() {
        try {
            Class<?> runtimeClass = Class.forName(
                "me.valvitra.sidegate.runtime.ProtocolLibLoginRuntime", true, getClassLoader());
            return (LoginRuntime) runtimeClass.getConstructor(
                SideGatePlugin.class,
                SideGateConfig.class,
                PremiumCheckService.class,
                BedrockPlayerService.class
            ).newInstance(this, sideGateConfig, premiumCheckService, bedrockPlayerService);
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new IllegalStateException("Could not initialize ProtocolLib login runtime", ex);
        }
    }

    private void registerCommands() {
        SideGateCommand command = new SideGateCommand(this);
        // getCommand returns null when plugin.yml does not declare the command; in that case the
        // command is skipped.
        if (getCommand("sidegate") != null) {
            getCommand("sidegate").setExecutor(command);
            getCommand("sidegate").setTabCompleter(command);
        }
    }

    private void registerApiService() {
        sideGateApi = new SideGateApiImpl(this);
        getServer().getServicesManager().register(SideGateApi.class, sideGateApi, this, ServicePriority.Normal);
    }

    private void unregisterApiService() {
        if (sideGateApi != null) {
            getServer().getServicesManager().unregister(SideGateApi.class, sideGateApi);
            sideGateApi = null;
        }
    }

    public void reloadSideGateConfig() {
        reloadConfig();
        sideGateConfig = SideGateConfig.from(getConfig());
        getLogger().info("Config loaded. Auto-Detect: " + sideGateConfig.isAutoDetectPremium());
        getLogger().info("Proxy mode: " + sideGateConfig.isProxyModeEnabled());
        getLogger().info("Premium session failure action: " + sideGateConfig.getPremiumSessionFailureAction());
        // Only standalone mode gets this warning.
        if (!sideGateConfig.isProxyModeEnabled()
            && sideGateConfig.getPremiumSessionFailureAction() == SideGateConfig.PremiumSessionFailureAction.FALLBACK_TO_GUEST) {
            getLogger().warning("FALLBACK_TO_GUEST allows invalid Premium sessions to use Premium-registered "
                + "usernames with Guest/offline UUIDs. Use UUID-based permissions and an authentication plugin.");
        }
    }

    public SideGateConfig getSideGateConfig() {
        return sideGateConfig;
    }

    public PremiumCheckService getPremiumCheckService() {
        return premiumCheckService;
    }

    /**
     * Whether login handling should hook in at LOGIN_START.
     * True for MC 1.20.x and when the version cannot be detected.
     */
    public boolean shouldInjectAtLoginStart() {
        String mcVersion = getDetectedMinecraftVersion();
        // "unknown" is what getDetectedMinecraftVersion returns for an empty Bukkit version.
        if (mcVersion == null || mcVersion.isEmpty() || mcVersion.equals("unknown")) {
            return true;
        }
        return mcVersion.startsWith("1.20.");
    }

    private boolean isProtocolLibDevBuildRecommended() {
        String mcVersion = getDetectedMinecraftVersion();
        if (mcVersion == null || mcVersion.isEmpty()) {
            return false;
        }
        if (mcVersion.startsWith("26.")) {
            return true;
        }
        if (!mcVersion.startsWith("1.21.")) {
            return false;
        }

        // Examples: "1.21.9" gives patch 9, so true. "1.21.4" gives false. "1.21" has only two
        // parts, so false. A non-numeric patch gives false.
        String[] parts = mcVersion.split("\\.");
        if (parts.length < 3) {
            return false;
        }
        try {
            int patch = Integer.parseInt(parts[2]);
            return patch >= 9;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private boolean isProtocolLibDevelopmentBuildInstalled() {
        Plugin protocolLib = getServer().getPluginManager().getPlugin("ProtocolLib");
        if (protocolLib == null) {
            return false;
        }

        String version = protocolLib.getDescription().getVersion();
        if (version == null) {
            return false;
        }

        String normalizedVersion = version.toLowerCase(Locale.ROOT);
        // This is a text heuristic: any version containing "snapshot" or "dev", or a "-b" followed
        // by digits, counts as a development build.
        return normalizedVersion.contains("snapshot")
            || normalizedVersion.contains("dev")
            || normalizedVersion.matches(".*-b\\d+.*");
    }

    private boolean isProtocolLibInstalled() {
        Plugin protocolLib = getServer().getPluginManager().getPlugin("ProtocolLib");
        // A plugin that is present but disabled counts as not installed.
        return protocolLib != null && protocolLib.isEnabled();
    }

    private String getDetectedMinecraftVersion() {
        String bukkitVersion = Bukkit.getBukkitVersion();
        if (bukkitVersion == null || bukkitVersion.isEmpty()) {
            return "unknown";
        }

        // Example: "1.20.1-R0.1-SNAPSHOT" becomes "1.20.1". A string with no '-' is returned
        // whole.
        int separator = bukkitVersion.indexOf('-');
        return separator >= 0 ? bukkitVersion.substring(0, separator) : bukkitVersion;
    }
}
