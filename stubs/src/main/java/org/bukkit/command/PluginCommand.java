// Stand-in for the Bukkit API: a command that plugin.yml declares, run by the plain server with its
// permission.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public final class PluginCommand extends Command {

    private final String permission;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(final String name, final String permission) {
        super(name);
        this.permission = permission;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(final TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public boolean execute(final CommandSender sender, final String label, final String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }
        // With no executor this returns false, where Bukkit falls back to the owning plug-in; a
        // false result sends no usage text, unlike Bukkit.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(final CommandSender sender, final String label, final String[] args) {
        if (tabCompleter == null || (permission != null && !sender.hasPermission(permission))) {
            return Collections.emptyList();
        }
        return tabCompleter.onTabComplete(sender, this, label, args);
    }
}
