/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.rendertype;
import net.minecraft.resources.Identifier;
public class RenderTypes {
    public static RenderType entityTranslucent(Identifier t) { return new RenderType("entity_translucent", t); }
    public static RenderType entityCutout(Identifier t) { return new RenderType("entity_cutout", t); }
    public static RenderType entityTranslucentEmissive(Identifier t) { return new RenderType("entity_translucent_emissive", t); }
    public static RenderType eyes(Identifier t) { return new RenderType("eyes", t); }
    /**
     * Ignores u and v, which the game uses to offset the texture.
     */
    public static RenderType energySwirl(Identifier t, float u, float v) { return new RenderType("energy_swirl", t); }
}
