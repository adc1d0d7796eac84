/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

/** Plays nothing: keeps the list of started sounds and the known sound events. */
public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();
    public final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    /** Events listed in the classpath file assets/<namespace>/sounds.json count as registered. */
    public WeighedSoundEvents getSoundEvent(Identifier id) {
        if (loadedNamespaces.add(id.getNamespace())) {
            String path = "assets/" + id.getNamespace() + "/sounds.json";
            try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream(path)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (String key : json.keySet()) {
                        Identifier event = Identifier.fromNamespaceAndPath(id.getNamespace(), key);
                        registry.putIfAbsent(event, new WeighedSoundEvents(event));
                    }
                }
            } catch (Exception ignored) {
                // an unreadable file registers nothing
            }
        }
        return registry.get(id);
    }
}
