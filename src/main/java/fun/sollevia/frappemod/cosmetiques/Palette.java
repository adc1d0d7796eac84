/*
 * Holds five-colour palettes as packed 24-bit RGB ints and the colour arithmetic the cosmetics
 * use. de picks a fixed preset or returns null, and prisme builds a hue-cycling palette through
 * hsv. melange and fois blend or scale each channel separately and return values with no alpha
 * bits.
 */
package fun.sollevia.frappemod.cosmetiques;

/** Palette — 5 couleurs (racine→milieu→pointe + lueur + métal). */
public final class Palette {
    public final int racine, milieu, pointe, lueur, metal;

    Palette(int racine, int milieu, int pointe, int lueur, int metal) {
        this.racine = racine; this.milieu = milieu; this.pointe = pointe; this.lueur = lueur; this.metal = metal;
    }

    /**
     * Seven presets at indices 0 to 6; index 7 has no entry and de returns null for it.
     */
    static final Palette[] TOUTES = {
            new Palette(0x9660FF, 0xFF84AA, 0xFFD682, 0xFFD6EC, 0xF6DEAA),   // 0
            new Palette(0x286EDC, 0x8CDCFF, 0xEBFAFF, 0xBEF0FF, 0xD2D8E6),   // 1
            new Palette(0xAA1E14, 0xFF8C28, 0xFFF096, 0xFFBE5A, 0xF0B464),   // 2
            new Palette(0x146E5A, 0x5ADC96, 0xE6FFC8, 0xAAFFD2, 0xE6CC82),   // 3
            new Palette(0x0F143C, 0x3C50BE, 0xC8D2FF, 0x96AAFF, 0xC8CEDC),   // 4
            new Palette(0xE6821E, 0xFFD75A, 0xFFFFEB, 0xFFF0B4, 0xFFD278),   // 5
            new Palette(0x0E0A16, 0x281A32, 0x6E4628, 0xFFB046, 0x2E2A3A)};  // 6

    /** Palette choisie si choix est entre 0 et 7, sinon celle par défaut. */
    static Palette de(int choix, int defaut) {
        // Any choix outside 0..7 falls back to defaut, which is used without a range check.
        int idx = (choix == -1 || choix < 0 || choix > 7) ? defaut : choix;
        return idx == 7 ? null : TOUTES[idx];   // 7 → pas de palette fixe
    }

    /** Le prisme : palette qui cycle les teintes lentement. */
    static Palette prisme(float t) {
        // The hue makes one full cycle every 12 units of t; the other colours are offset by 0.06,
        // 0.12 and 0.24 of a turn.
        float h = (t / 12f) % 1f;
        return new Palette(hsv(h, 0.85f, 0.75f), hsv(h + 0.12f, 0.7f, 1f), hsv(h + 0.24f, 0.25f, 1f),
                hsv(h + 0.06f, 0.45f, 1f), 0xEDEDF5);
    }

    static int hsv(float h, float s, float v) {
        // Wraps any hue, negative included, into [0, 1) before picking one of six sectors.
        h = ((h % 1f) + 1f) % 1f;
        int i = (int) (h * 6f);
        // For h = 0.5, s = 0.85, v = 0.75: i = 3 and f = 0, giving r = p = 0.1125, g = q = 0.75, b
        // = 0.75, which packs to channels 28, 191, 191.
        float f = h * 6f - i, p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
    }

    static int melange(int a, int b, float k) {
        // k is clamped to [0, 1], and each channel is interpolated and truncated: 0x00 and 0xFF at
        // k = 0.5 give 127.
        k = Math.max(0, Math.min(1, k));
        return ((int) (((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k) << 16)
                | ((int) (((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k) << 8)
                | (int) ((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
    }

    static int fois(int c, float b) {
        // Negative factors act as 0; each channel is capped at 255, so doubling a channel of 200
        // yields 255.
        b = Math.max(0, b);
        return (Math.min(255, (int) (((c >> 16) & 0xFF) * b)) << 16)
                | (Math.min(255, (int) (((c >> 8) & 0xFF) * b)) << 8)
                | Math.min(255, (int) ((c & 0xFF) * b));
    }

    /** Dégradé : 0→0.5 = racine→milieu, 0.5→1 = milieu→pointe. */
    int degrade(float x) {
        // x = 0.75 blends milieu and pointe half and half; x below 0 or above 1 is clamped by
        // melange.
        return x < 0.5f ? melange(racine, milieu, x * 2f) : melange(milieu, pointe, (x - 0.5f) * 2f);
    }
}
