/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.level.block;

public class Block {
    private final String name;

    public Block(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
