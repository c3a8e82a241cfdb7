// Stand-in for the Bukkit API's JavaPlugin: only the members that SideGate calls, plus init, by
// which the plain server hands a loaded plug-in its server, description (with the commands that
// plugin.yml declares), data folder, class loader and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public final void init(final Server server, final PluginDescriptionFile description,
            final File dataFolder, final ClassLoader classLoader, final Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        description.getCommands().forEach((name, settings) -> commands.put(name,
                new PluginCommand(name, settings == null ? null : (String) settings.get("permission"))));
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(final boolean enabled) {
        // Only the flag changes; Bukkit's setEnabled also runs onEnable or onDisable.
        this.enabled = enabled;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    /** Null when plugin.yml does not declare the command. */
    public PluginCommand getCommand(final String name) {
        // Looks the name up exactly as plugin.yml spells it, where Bukkit lower-cases it first.
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** The data folder's config.yml over the jar's as defaults. */
    public void reloadConfig() {
        final File file = new File(dataFolder, "config.yml");
        try (Reader defaults = resourceReader("config.yml");
                Reader reader = file.isFile() ? Files.newBufferedReader(file.toPath()) : Reader.nullReader()) {
            config = new FileConfiguration(reader, defaults == null ? null : new FileConfiguration(defaults, null));
        } catch (final IOException ex) {
            // A read failure throws here, and invalid YAML throws from FileConfiguration. Bukkit
            // instead logs the error and keeps an empty configuration.
            throw new UncheckedIOException(ex);
        }
    }

    /** Copies config.yml from the plug-in's jar into its data folder, unless one is there. */
    public void saveDefaultConfig() {
        final File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            // A jar without config.yml writes nothing and raises no error, where Bukkit's
            // saveResource throws IllegalArgumentException.
            if (in != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(in, file.toPath());
            }
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private Reader resourceReader(final String name) {
        final InputStream in = classLoader.getResourceAsStream(name);
        return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
