// Stand-in for the Bukkit API: what the plain server reads from a plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(final Reader reader) {
        // Nothing is checked here. Bukkit rejects a plugin.yml that lacks name, version or main,
        // while these getters give the text "null" for a missing key.
        this.yaml = new Yaml().load(reader);
    }

    public PluginDescriptionFile(final String name, final String version, final String main) {
        this.yaml = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Each command's name with its settings, such as "permission". */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        final Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Collections.emptyMap();
    }
}
