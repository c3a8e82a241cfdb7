/*
 * Handles the plugin's command. A single argument "reload", in any letter case, rebuilds the
 * plugin runtime and confirms it to the sender. Anything else gets a usage line built from the
 * alias that was typed. Tab completion offers "reload" only for the first argument, and only while
 * the typed text is a prefix of it.
 */
package me.valvitra.sidegate.command;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.valvitra.sidegate.SideGatePlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /sidegate reload. The permission is checked by the server from plugin.yml.
 */
public final class SideGateCommand implements CommandExecutor, TabCompleter {

    private static final String RELOAD = "reload";

    private final SideGatePlugin plugin;

    public SideGateCommand(SideGatePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase(RELOAD)) {
            plugin.reloadPluginRuntime();
            sender.sendMessage("SideGate reloaded.");
            return true;
        }
        sender.sendMessage("Usage: /" + label + " " + RELOAD);
        // Returns true even for bad input, so the server prints no usage text of its own on top of
        // the one already sent.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The typed prefix is lower-cased first, so "RE" still completes to reload; a second
        // argument or a non-matching prefix gets an empty list.
        if (args.length == 1 && RELOAD.startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return Collections.singletonList(RELOAD);
        }
        return Collections.emptyList();
    }
}
