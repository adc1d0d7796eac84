/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.screens;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Links the mod asked to open; nothing is opened in a browser here. */
public class ConfirmLinkScreen {
    public static final List<URI> OPENED = new ArrayList<>();

    public static void confirmLinkNow(Screen last, URI uri) { OPENED.add(uri); }
}
