/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.level.block;

/**
 * Each constant carries only a name, whereas the game's sound types hold a volume, a pitch and the
 * break, step, place, hit and fall sound events.
 */
public class SoundType {
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType LADDER = new SoundType("ladder");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood");
    public static final SoundType NETHER_BRICKS = new SoundType("nether_bricks");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType AZALEA_LEAVES = new SoundType("azalea_leaves");
    public static final SoundType MOSS_CARPET = new SoundType("moss_carpet");
    public static final SoundType MOSS = new SoundType("moss");
    public static final SoundType CALCITE = new SoundType("calcite");
    public static final SoundType TUFF = new SoundType("tuff");
    public static final SoundType POLISHED_TUFF = new SoundType("polished_tuff");
    public static final SoundType TUFF_BRICKS = new SoundType("tuff_bricks");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = new SoundType("deepslate_tiles");
    public static final SoundType POLISHED_DEEPSLATE = new SoundType("polished_deepslate");
    public static final SoundType MUD_BRICKS = new SoundType("mud_bricks");
    public static final SoundType SUSPICIOUS_GRAVEL = new SoundType("suspicious_gravel");
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood");
    public static final SoundType CHERRY_WOOD = new SoundType("cherry_wood");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType COPPER_BULB = new SoundType("copper_bulb");
    public static final SoundType COPPER_GRATE = new SoundType("copper_grate");
    public static final SoundType HEAVY_CORE = new SoundType("heavy_core");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
