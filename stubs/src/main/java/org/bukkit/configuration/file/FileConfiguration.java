// Stand-in for the Bukkit API's YAML configuration: only the getters that SideGate calls, over a
// document that snakeyaml parses. Paths are dotted ("proxy-mode.enabled"); a value missing from the
// file comes from the defaults, as Bukkit's does.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<?, ?> root;
    private final FileConfiguration defaults;

    public FileConfiguration(final Reader reader, final FileConfiguration defaults) {
        final Object document = new Yaml().load(reader);
        this.root = document instanceof Map ? (Map<?, ?>) document : Collections.emptyMap();
        this.defaults = defaults;
    }

    public Object get(final String path) {
        Object value = root;
        for (final String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public boolean getBoolean(final String path) {
        final Object value = get(path);
        // A non-Boolean value in the file gives false here, where Bukkit would fall back to the
        // default's Boolean.
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public String getString(final String path) {
        final Object value = get(path);
        return value == null ? null : value.toString();
    }

    public List<String> getStringList(final String path) {
        final List<String> values = new ArrayList<>();
        if (get(path) instanceof List) {
            for (final Object value : (List<?>) get(path)) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }
}
