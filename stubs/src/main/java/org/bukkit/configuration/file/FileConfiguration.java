/*
 * Stand-in for the Paper API's FileConfiguration (Paper is not served here): the top-level keys of
 * YAML sources read with SnakeYAML, a later source's keys over an earlier one's.
 */
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new HashMap<>();

    public FileConfiguration(Reader... sources) {
        for (Reader source : sources) {
            Map<String, Object> yaml = new Yaml().load(source);
            if (yaml != null) values.putAll(yaml);
        }
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }
}
