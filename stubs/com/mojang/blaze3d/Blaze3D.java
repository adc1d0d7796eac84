/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
public class Blaze3D {
    /** URIs asked to open, in order (no browser is started). */
    public static final List<URI> OPENED = new ArrayList<>();
    public static void openUri(URI uri) { OPENED.add(uri); }
}
