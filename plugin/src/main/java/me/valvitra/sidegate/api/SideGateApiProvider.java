/*
 * Looks up the SideGateApi registered with Bukkit's services manager, or null if none is
 * registered.
 */
package me.valvitra.sidegate.api;

import org.bukkit.Bukkit;

public final class SideGateApiProvider {

    private SideGateApiProvider() {
    }

    public static SideGateApi get() {
        return Bukkit.getServicesManager().load(SideGateApi.class);
    }
}
