/*
 * Paints a top-down colour map of the area in `MenuHub.D.carte` into a dynamic texture, at most
 * 4000 pixels per call to `avancer`, reading surface blocks from the client world. A linear cursor
 * walks the image row by row, and `prete` turns true once it reaches the end. Pixels skipped
 * because their chunk was not loaded cause rescans every 100 game ticks. `oublier`, or a change of
 * world, origin or size, restarts the walk, and only a size change recreates the texture. The
 * remaining getters report size, availability and progress to the code that draws the map.
 */
package fun.sollevia.frappemod.menuhub;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Carte des sommets peinte pixel par pixel à partir du monde chargé côté client.
 *
 * <p>Chaque pixel prend la couleur de carte du bloc de surface, éclaircie ou assombrie
 * selon sa hauteur, puis ombrée selon la différence de hauteur avec son voisin du nord.
 */
final class CarteImage {
    private CarteImage() {}

    static final Identifier ID = Identifier.fromNamespaceAndPath("minaxmenu", "carte_ville");

    private static DynamicTexture texture;
    private static int largeur, hauteur, x0, z0, yBase;
    /**
     * Row-major index of the next pixel. Example: width 200 and curseur 450 give pixel (50, 2).
     */
    private static int curseur;
    /** Monde pour lequel la texture est calculée. */
    private static Object monde;
    private static boolean sale, enregistree;
    /**
     * Pixels skipped in the current pass because their chunk was not loaded; a non-zero count is
     * what allows a rescan.
     */
    private static int inconnues;
    /** Vrai quand chaque pixel a été lu une fois. */
    static boolean prete;

    /** À appeler quand le monde change, pour repeindre la carte depuis le début. */
    static void oublier() {
        // Clearing `monde` makes the next `avancer` see a different level and reset, while the
        // texture itself is kept.
        curseur = 0;
        prete = false;
        monde = null;
    }

    /** Peint un lot d'au plus 4000 pixels. */
    static void avancer(Minecraft client) {
        Donnees.Carte c = MenuHub.D.carte;
        if (c == null || client.level == null) return;

        // Bounds are inclusive: x0 = -100 and x1 = 99 give a width of 200.
        int w = c.x1 - c.x0 + 1, h = c.z1 - c.z0 + 1;
        if (texture == null || w != largeur || h != hauteur || monde != client.level || x0 != c.x0 || z0 != c.z0) {
            // La texture n'est recréée que si sa taille change.
            if (texture == null || w != largeur || h != hauteur) {
                // The old texture is closed before its replacement is registered under the same
                // id.
                if (texture != null) texture.close();
                texture = new DynamicTexture(() -> "sollevia carte", w, h, false);
                client.getTextureManager().register(ID, texture);
                enregistree = true;
            }
            largeur = w;
            hauteur = h;
            x0 = c.x0;
            z0 = c.z0;
            yBase = c.y;
            monde = client.level;
            curseur = 0;
            inconnues = 0;
            prete = false;
            // The image is cleared to zero, alpha included, so unpainted pixels stay transparent.
            texture.getPixels().fillRect(0, 0, largeur, hauteur, 0);
        }
        if (curseur >= largeur * hauteur) {
            // Les chunks lointains finissent par arriver, alors on repasse de temps en temps.
            if (inconnues <= 0 || client.level.getGameTime() % 100 != 0) return;
            curseur = 0;
            inconnues = 0;
        }

        NativeImage img = texture.getPixels();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each batch ends after 4000 pixels or at the end of the image.
        int fin = Math.min(largeur * hauteur, curseur + 4000);

        while (curseur < fin) {
            int px = curseur % largeur, py = curseur / largeur;
            int wx = x0 + px, wz = z0 + py;

            // Shifting by 4 turns block coordinates into chunk coordinates. An unloaded pixel
            // keeps its old colour and is counted.
            if (!client.level.hasChunk(wx >> 4, wz >> 4)) {
                inconnues++;
            } else {
                // The WORLD_SURFACE height is the Y just above the top block, hence `top - 1`. The
                // column at wz - 1 is the northern neighbour used for slope.
                int top = client.level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                int topNord = client.level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz - 1);
                // Columns with nothing above the world's minimum Y are left unpainted.
                if (top > client.level.getMinY()) {
                    pos.set(wx, top - 1, wz);
                    BlockState surface = client.level.getBlockState(pos);
                    MapColor base = surface.getMapColor(client.level, pos);
                    // Height is measured from the map's base Y; the slope is positive when this
                    // column stands taller than the northern one.
                    img.setPixel(px, py, peindre(base, top - 1 - yBase, top - topNord));
                }
            }
            curseur++;
        }

        sale = true;
        // `prete` stays true through later rescans.
        if (curseur >= largeur * hauteur) prete = true;
        // Envoi vers la carte graphique à la fin, sinon au plus tous les cinq tics.
        if (sale && (curseur >= largeur * hauteur || client.level.getGameTime() % 5 == 0)) {
            texture.upload();
            sale = false;
        }
    }

    /**
     * Couleur d'un sommet, dans la palette du lobby.
     *
     * <p>L'eau prend une teinte fixe. Ailleurs, la couleur du matériau est rapprochée de sa
     * luminance puis du fond sombre ; un sommet plus haut que la base s'éclaircit, un sommet
     * plus bas s'assombrit. Un sommet plus haut que son voisin du nord est éclairé, un sommet
     * plus bas est ombré.
     */
    private static int peindre(MapColor materiau, int hauteurReelle, int penteNord) {
        // `MapColor.NONE` gives 0, a fully transparent pixel.
        if (materiau == MapColor.NONE) return 0;
        int rgb = materiau.col;
        int r = (rgb >> 16) & 0xFF, v = (rgb >> 8) & 0xFF, b = rgb & 0xFF;

        int r2, v2, b2;
        if (materiau == MapColor.WATER) {
            r2 = 0x16;
            v2 = 0x2C;
            b2 = 0x42;
        } else {
            // Each channel is averaged with the integer luminance to desaturate it. Example: (200,
            // 100, 0) has luminance 119 and becomes (159, 109, 59).
            int luminance = (r * 30 + v * 59 + b * 11) / 100;
            r2 = (r + luminance) / 2;
            v2 = (v + luminance) / 2;
            b2 = (b + luminance) / 2;
            final float dans = 0.52f;
            // The result is then 52% the material colour and 48% a fixed dark colour; for red, 159
            // × 0.52 + 26 × 0.48 ≈ 95.
            r2 = Math.round(r2 * dans + 0x1A * (1 - dans));
            v2 = Math.round(v2 * dans + 0x20 * (1 - dans));
            b2 = Math.round(b2 * dans + 0x2B * (1 - dans));

            // Lightening grows with height and caps at 0.42 from a height of 27 up; a height of 20
            // gives 0.342. Heights from -2 to 2 are untouched, and anything lower is darkened by
            // 18%.
            float ombre = hauteurReelle > 2 ? Math.min(0.42f, 0.12f + hauteurReelle / 90f)
                    : (hauteurReelle < -2 ? -0.18f : 0f);
            if (ombre > 0) {
                r2 = Math.round(r2 + (0xEB - r2) * ombre);
                v2 = Math.round(v2 + (0xE8 - v2) * ombre);
                b2 = Math.round(b2 + (0xE0 - b2) * ombre);
            } else if (ombre < 0) {
                r2 = Math.round(r2 * (1 + ombre));
                v2 = Math.round(v2 * (1 + ombre));
                b2 = Math.round(b2 * (1 + ombre));
            }
        }
        // Slope shading applies to water as well; brightening is capped at 255.
        float face = penteNord > 0 ? 1.12f : (penteNord < 0 ? 0.82f : 1f);
        r2 = Math.min(255, Math.round(r2 * face));
        v2 = Math.min(255, Math.round(v2 * face));
        b2 = Math.min(255, Math.round(b2 * face));
        // The alpha byte is forced to 0xFF, so every painted pixel is opaque.
        return 0xFF000000 | (r2 << 16) | (v2 << 8) | b2;
    }

    static int largeur() {
        return largeur;
    }

    static int hauteur() {
        return hauteur;
    }

    static boolean disponible() {
        return texture != null && enregistree && MenuHub.D.carte != null;
    }

    /** Part de l'image déjà peinte, entre 0 et 1, pour une courte barre de progression. */
    static float avancement() {
        // Returns 0 before any size is known, and falls back toward 0 during a rescan because the
        // cursor restarts.
        return largeur * hauteur == 0 ? 0 : Math.min(1, curseur / (float) (largeur * hauteur));
    }
}
