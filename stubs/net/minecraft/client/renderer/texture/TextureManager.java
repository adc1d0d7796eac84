/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.texture;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
public class TextureManager {
    public final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
