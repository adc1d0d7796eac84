/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The movement keys held this tick and the resulting move direction. */
public class ClientInput {
    public Input keyPresses = new Input(false, false, false, false, false, false, false);
    public Vec2 moveVector = new Vec2(0.0f, 0.0f);

    public void tick() {
    }
}
