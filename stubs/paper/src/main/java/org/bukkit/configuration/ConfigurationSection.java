/* Stand-in for the Paper API: a section of a configuration, addressed by dotted paths. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by dotted path ("a.b.c"), keys in file order. */
public interface ConfigurationSection {

    /** The keys of this section; with deep, every nested path too (sections included). */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isConfigurationSection(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets the value; null removes it. */
    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    List<String> getComments(String path);

    List<String> getInlineComments(String path);

    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
