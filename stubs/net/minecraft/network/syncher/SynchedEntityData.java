/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** An entity's tracked values, keyed by accessor id. */
public class SynchedEntityData {
    private final Map<Integer, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        values.put(key.id(), value);
    }
}
