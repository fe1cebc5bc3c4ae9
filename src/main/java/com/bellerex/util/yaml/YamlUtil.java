/*
 * Parses application.yml from the classpath afresh on every call, with no caching.
 */
package com.bellerex.util.yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlUtil {
    /** The value of a top-level key in application.yml on the classpath; null where there is none. */
    public static String getValue(String key) {
        try (InputStream in = YamlUtil.class.getClassLoader().getResourceAsStream("application.yml")) {
            if (in == null) {
                return null;
            }
            Map<String, Object> yaml = new Yaml().load(in);
            Object value = yaml == null ? null : yaml.get(key);
            // Only the top level is searched, so a dotted key such as a.b is one literal key, and
            // a nested map comes back as its Map text, e.g. {b=1}.
            return value == null ? null : value.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
