/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonParser;

/** Every assets/<namespace>/lang/en_us.json found on the classpath, merged into one table. */
public class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        try {
            var roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                FileSystem jar = url.getProtocol().equals("jar")
                        ? FileSystems.newFileSystem(url.toURI(), Collections.emptyMap()) : null;
                Path assets = jar != null ? jar.getPath("/assets") : Path.of(url.toURI());
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path lang : namespaces.map(n -> n.resolve("lang/en_us.json")).filter(Files::exists).toList())
                        try (Reader r = new InputStreamReader(Files.newInputStream(lang), StandardCharsets.UTF_8)) {
                            JsonParser.parseReader(r).getAsJsonObject().entrySet()
                                    .forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                        }
                }
                if (jar != null) jar.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the language files", e);
        }
    }

    public boolean has(String key) { return table.containsKey(key); }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    /** The translation with %s / %d placeholders filled; a missing key stands for itself. */
    public String format(String key, Object... args) {
        String pattern = getOrDefault(key);
        try {
            // With no arguments the pattern comes back unformatted, so a %% stays doubled, unlike
            // String.format.
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (java.util.IllegalFormatException e) {
            // A bad pattern gives the pattern itself, where the game's I18n.get gives a format
            // error message.
            return pattern;
        }
    }
}
