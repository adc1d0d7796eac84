/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.List;

public class NarrationElementOutput {
    public final List<String> said = new ArrayList<>();
}
