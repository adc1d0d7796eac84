/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The game clock: counts whole ticks from elapsed milliseconds and keeps the fraction. */
    class Timer implements DeltaTracker {
        private final float msPerTick;
        private float deltaTicks;
        private float deltaTickResidual;
        private float realtimeDeltaTicks;
        private long lastMs;
        private long lastUiMs;

        public Timer(float ticksPerSecond, long currentMs) {
            this.msPerTick = 1000.0f / ticksPerSecond;
            this.lastMs = currentMs;
            this.lastUiMs = currentMs;
        }

        public int advanceGameTime(long currentMs) {
            deltaTicks = (currentMs - lastMs) / msPerTick;
            lastMs = currentMs;
            deltaTickResidual += deltaTicks;
            int ticks = (int) deltaTickResidual;
            deltaTickResidual -= ticks;
            return ticks;
        }

        public void advanceRealTime(long currentMs) {
            realtimeDeltaTicks = (currentMs - lastUiMs) / msPerTick;
            lastUiMs = currentMs;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return deltaTickResidual;
        }
    }
}
