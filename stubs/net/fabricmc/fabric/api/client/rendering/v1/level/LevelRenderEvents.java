/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<Phase> START_MAIN = phase();
    public static final Event<Phase> COLLECT_SUBMITS = phase();
    public static final Event<Phase> END_MAIN = phase();

    private static Event<Phase> phase() {
        return new Event<>(listeners -> context -> {
            for (Phase l : listeners) l.onPhase(context);
        });
    }

    @FunctionalInterface
    public interface Phase {
        void onPhase(Context context);
    }

    public record Context(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
    }
}
