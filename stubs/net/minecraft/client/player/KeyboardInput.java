/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** Reads the movement key mappings each tick. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        boolean forward = options.keyUp.isDown();
        boolean backward = options.keyDown.isDown();
        boolean left = options.keyLeft.isDown();
        boolean right = options.keyRight.isDown();
        keyPresses = new Input(forward, backward, left, right, false, false, false);
        float x = (left ? 1.0f : 0.0f) - (right ? 1.0f : 0.0f);
        float y = (forward ? 1.0f : 0.0f) - (backward ? 1.0f : 0.0f);
        moveVector = new Vec2(x, y);
    }
}
