package me.valvitra.sidegate.runtime;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import me.valvitra.sidegate.SideGatePlugin;
import me.valvitra.sidegate.config.SideGateConfig;
import me.valvitra.sidegate.listener.LoginDisconnectListener;
import me.valvitra.sidegate.listener.LoginPacketListener;
import me.valvitra.sidegate.service.BedrockPlayerService;
import me.valvitra.sidegate.service.GuestLoginService;
import me.valvitra.sidegate.service.LoginEncryptionHookService;
import me.valvitra.sidegate.service.PremiumCheckService;
import me.valvitra.sidegate.service.PremiumSessionService;

/**
 * The constructor parameter list must match the reflective lookup in
 * SideGatePlugin.createProtocolLibRuntime, or that lookup fails.
 */
public final class ProtocolLibLoginRuntime implements LoginRuntime {

    private final SideGatePlugin plugin;
    private final SideGateConfig config;
    private final PremiumCheckService premiumCheckService;
    private final BedrockPlayerService bedrockPlayerService;
    private LoginPacketListener loginPacketListener;
    private LoginDisconnectListener loginDisconnectListener;

    public ProtocolLibLoginRuntime(
        SideGatePlugin plugin,
        SideGateConfig config,
        PremiumCheckService premiumCheckService,
        BedrockPlayerService bedrockPlayerService
    ) {
        this.plugin = plugin;
        this.config = config;
        this.premiumCheckService = premiumCheckService;
        this.bedrockPlayerService = bedrockPlayerService;
    }

    @Override
    public void register() {
        ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
        // The exception propagates to the plugin and aborts enable or reload.
        if (protocolManager == null) {
            throw new IllegalStateException("ProtocolLib is loaded but ProtocolManager is not ready");
        }

        // These services are created fresh on each register and shared by the hook service and
        // both listeners. Any state they hold ends when the runtime is rebuilt.
        GuestLoginService guestLoginService = new GuestLoginService(plugin);
        PremiumSessionService premiumSessionService = new PremiumSessionService(plugin);

        LoginEncryptionHookService loginEncryptionHookService = new LoginEncryptionHookService(
            plugin,
            config,
            premiumSessionService,
            guestLoginService
        );

        loginPacketListener = new LoginPacketListener(
            plugin,
            config,
            premiumCheckService,
            guestLoginService,
            bedrockPlayerService,
            premiumSessionService,
            loginEncryptionHookService
        );
        protocolManager.addPacketListener(loginPacketListener);

        // This listener shares premiumSessionService with the login listener, so both see the same
        // sessions.
        loginDisconnectListener = new LoginDisconnectListener(plugin, config, premiumSessionService);
        protocolManager.addPacketListener(loginDisconnectListener);
    }

    @Override
    public void unregister() {
        ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
        if (protocolManager == null) {
            return;
        }

        if (loginPacketListener != null) {
            protocolManager.removePacketListener(loginPacketListener);
            // The fields are nulled so a repeated unregister removes nothing twice.
            loginPacketListener = null;
        }

        if (loginDisconnectListener != null) {
            protocolManager.removePacketListener(loginDisconnectListener);
            loginDisconnectListener = null;
        }
    }
}
