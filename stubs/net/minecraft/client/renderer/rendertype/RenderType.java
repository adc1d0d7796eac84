/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.rendertype;
import net.minecraft.resources.Identifier;
public class RenderType {
    public final String name;
    public final Identifier texture;
    public RenderType(String name, Identifier texture) { this.name = name; this.texture = texture; }
}
