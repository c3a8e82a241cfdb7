/*
 * Marks each joining player as Guest or not by adding or removing the SideGateApi.GUEST_TAG
 * scoreboard tag. The decision uses only the config snapshot, the player's name and UUID, and the
 * Bedrock check, so no network lookup runs during a join. Because the tag is rewritten on every
 * join, it always reflects the most recent login.
 */
package me.valvitra.sidegate.listener;

import me.valvitra.sidegate.api.SideGateApi;
import me.valvitra.sidegate.config.SideGateConfig;
import me.valvitra.sidegate.service.BedrockPlayerService;
import me.valvitra.sidegate.service.GuestLoginService;
import me.valvitra.sidegate.service.PremiumCheckService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tags Guests on join. It runs in both modes, so in proxy mode this is all SideGate does on the
 * server. SideGateApi.isGuest reads the tag.
 */
public final class GuestEventListener implements Listener {

    private final SideGateConfig config;
    /**
     * Only the two collaborators that the Guest rule reads are kept; the Premium service passed to
     * the constructor is not stored.
     */
    private final BedrockPlayerService bedrockPlayerService;

    /**
     * The Guest rule needs no Premium lookup: the UUID a player joined with already tells how the
     * login went, here or on the proxy. The service is taken for the plugin's constructor call.
     */
    public GuestEventListener(
            final SideGateConfig config,
            final PremiumCheckService premiumCheckService,
            final BedrockPlayerService bedrockPlayerService) {
        this.config = config;
        this.bedrockPlayerService = bedrockPlayerService;
    }

    /**
     * Tags persist with the player data, so a player who is not a Guest this time loses a tag a
     * former Guest login left.
     */
    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        // One branch runs on every join, so turning guest mode off also strips the tag from former
        // Guests on their next join.
        if (isGuest(player)) {
            player.addScoreboardTag(SideGateApi.GUEST_TAG);
        } else {
            player.removeScoreboardTag(SideGateApi.GUEST_TAG);
        }
    }

    /**
     * A Guest joined with the offline UUID of its name while guest mode is on. Bedrock players
     * carry their own UUIDs and are never Guests.
     */
    private boolean isGuest(final Player player) {
        // Example: Steve joining with offlineUuid("Steve") while guest mode is on gets the tag.
        // Steve joining with any other UUID, such as an account UUID, does not. The Bedrock check
        // runs last and only when the first two tests pass.
        return config.isGuestModeEnabled()
                && GuestLoginService.offlineUuid(player.getName()).equals(player.getUniqueId())
                && !bedrockPlayerService.isBedrockPlayer(player);
    }
}
