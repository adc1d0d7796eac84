/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

/** One sound source: only its id, play state and position are kept. */
public class Channel {
    private final int source;
    private boolean playing;
    public Vec3 position;

    public Channel(int source) {
        this.source = source;
    }

    public void play() {
        playing = true;
    }

    public boolean playing() {
        return playing;
    }

    public void setSelfPosition(Vec3 position) {
        this.position = position;
    }
}
