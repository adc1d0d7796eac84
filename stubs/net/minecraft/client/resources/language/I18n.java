/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static String get(String key, Object... args) { return Language.getInstance().format(key, args); }
}
