/*
 * Draws the menu's shapes and pictures from textures that are cached and sampled with linear
 * filtering. forme builds white 256×256 disk and ring images by 4×4 supersampling, while image,
 * icone and lueur load PNGs from the minaxmenu namespace. All of them share TEX, which holds the
 * identifiers already registered, and ABSENTES, which holds the names whose load failed, so each
 * key is built or tried once. Drawing goes through morceau and plein, which scale a fixed 64-unit
 * quad through the pose matrix. rect and contour assemble rounded boxes from quarter-disk or
 * quarter-ring corners plus flat fills.
 */
package fun.sollevia.frappemod.menuhub;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Formes du menu : disques et anneaux générés à la main, images et icônes
 * chargées depuis les ressources, toutes en textures lissées (filtre linéaire)
 * et mises en cache.
 */
final class Formes {
    private Formes() {}

    /**
     * Side in pixels of every generated shape texture; imageDans also uses it as the fixed
     * destination size it scales down from.
     */
    private static final int TAILLE = 256;

    /**
     * Replaces the default sampler with clamp-to-edge linear filtering, so a shape scaled to any
     * size gets smooth edges and its border samples do not wrap to the opposite side.
     */
    private static final class Lisse extends DynamicTexture {
        Lisse(String nom, NativeImage image) {
            super(() -> "sollevia menu " + nom, image);
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }

    /**
     * Shared cache for every kind of texture: shape types, resource names, and icon names with the
     * suffixes _g, _p, _d_g, _d_p or _l all live in this one map.
     */
    private static final Map<String, Identifier> TEX = new HashMap<>();
    /**
     * Remembers failed loads so a missing resource is not reopened on every frame; nothing shown
     * here ever clears it.
     */
    private static final Map<String, Boolean> ABSENTES = new HashMap<>();

    private static Identifier enregistrer(String nom, NativeImage img) {
        // All cached textures are registered under minaxmenu:ui_lisse/<nom>, so callers must pass
        // names that are unique across shapes, images and icons.
        Identifier id = Identifier.fromNamespaceAndPath("minaxmenu", "ui_lisse/" + nom);
        Minecraft.getInstance().getTextureManager().register(id, new Lisse(nom, img));
        return id;
    }

    /**
     * Texture de la forme nommée ({@code disque}, {@code anneau4/8/16/32}),
     * générée au premier appel puis mise en cache.
     */
    static Identifier forme(String type) {
        Identifier existant = TEX.get(type);
        if (existant != null) return existant;
        // The value is the ring thickness as a fraction of the radius. Any unknown type gets 0.08,
        // and 0 yields a full disk.
        NativeImage nouveau = rond(switch (type) {
            case "disque" -> 0f;
            case "anneau4" -> 0.25f;
            case "anneau8" -> 0.125f;
            case "anneau16" -> 0.0625f;
            case "anneau32" -> 1f / 32f;
            default -> 0.08f;
        });
        Identifier id = enregistrer(type, nouveau);
        TEX.put(type, id);
        return id;
    }

    /**
     * Voile d'un rond de rayon {@code rMax} (px de la texture), bord sur 1 px,
     * supersampling 4×4. {@code epaisseur} = épaisseur en fraction du rayon ;
     * ≤ 0 = disque plein.
     */
    private static NativeImage rond(float epaisseur) {
        NativeImage img = new NativeImage(TAILLE, TAILLE, false);
        final float centre = TAILLE / 2f;              // 128
        final float rMax = (TAILLE - 2) / 2f - 0.5f;   // 126.5 : bord sur 1 px
        // For example, anneau8 gives rMin = 126.5 − 0.125 × 126.5 = 110.6875. A disk uses −1, so
        // every sample distance (always ≥ 0) passes the lower bound.
        final float rMin = epaisseur <= 0 ? -1f : rMax - epaisseur * rMax;
        final int ech = 4;
        for (int y = 0; y < TAILLE; y++) {
            for (int x = 0; x < TAILLE; x++) {
                int dedans = 0;
                for (int sy = 0; sy < ech; sy++) {
                    for (int sx = 0; sx < ech; sx++) {
                        // The sample offsets within the pixel are 0.125, 0.375, 0.625 and 0.875.
                        float dx = x + (sx + 0.5f) / ech - centre;
                        float dy = y + (sy + 0.5f) / ech - centre;
                        float d = (float) Math.sqrt(dx * dx + dy * dy);
                        if (d <= rMax && d >= rMin) dedans++;
                    }
                }
                // Alpha is the fraction of the 16 samples that are covered; for example, 8 covered
                // samples give round(127.5) = 128.
                int alpha = Math.round(255f * dedans / (ech * ech));
                // All colour bits are set, so channel order does not matter; the visible colour
                // comes entirely from the argb tint at draw time.
                img.setPixel(x, y, (alpha << 24) | 0xFFFFFF);
            }
        }
        return img;
    }

    /** Dimensions des images chargées par {@link #image}, par nom de ressource. */
    static final Map<String, int[]> TAILLES = new HashMap<>();

    /**
     * Une image des ressources, par son nom ({@code "Nuit"} → textures/Nuit.png).
     * {@code null} si elle n'existe pas.
     */
    static Identifier image(String nom) {
        Identifier existant = TEX.get(nom);
        if (existant != null) return existant;
        // The TEX lookup comes first, so a name that loaded once is never treated as missing.
        if (ABSENTES.containsKey(nom)) return null;
        Identifier res = Identifier.fromNamespaceAndPath("minaxmenu", "textures/" + nom + ".png");
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(res)) {
            NativeImage pic = NativeImage.read(in);
            // The size is recorded before registration, because imageDans reads it to map the full
            // source area.
            TAILLES.put(nom, new int[] {pic.getWidth(), pic.getHeight()});
            // Slashes in the name, as in "photos/x", are flattened for the registration path,
            // while TEX and TAILLES keep the original name.
            Identifier id = enregistrer(nom.replace('/', '_'), pic);
            TEX.put(nom, id);
            return id;
        } catch (Exception inexistante) {
            ABSENTES.put(nom, true);
        }
        return null;
    }

    /** Une image du dossier photos ({@code photos/<nom>.png}), par nom seul. */
    static boolean photo(GuiGraphicsExtractor g, String nom, float x, float y, float w, float h, int argb) {
        return imageDans(g, "photos/" + nom, x, y, w, h, argb);
    }

    /** N'importe quelle image des ressources, étirée dans la boîte ; faux si absente. */
    static boolean imageDans(GuiGraphicsExtractor g, String nom, float x, float y, float w, float h, int argb) {
        Identifier id = image(nom);
        int[] tailles = TAILLES.get(nom);
        // Boxes under half a unit on either side are refused as well, and the method then returns
        // false just as it does for a missing image.
        if (id == null || tailles == null || w <= 0.5f || h <= 0.5f) return false;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // The destination is drawn at 256×256 in local units; scaling by w/256 and h/256 brings it
        // back to exactly w × h.
        g.pose().scale(w / TAILLE, h / TAILLE);
        // Tailles source = originales, taille cible = boîte fixe : l'image
        // entière est étirée dans la boîte au lieu d'en montrer un coin découpé.
        g.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0, 0, TAILLE, TAILLE,
            tailles[0], tailles[1], tailles[0], tailles[1], argb);
        g.pose().popMatrix();
        return true;
    }

    /**
     * Texture de détail {@code ui/<nom>_d_<g|p>.png} par-dessus une icône, en
     * grande déclinaison quand la taille à l'écran le justifie. Posée dans la
     * même boîte que l'icône.
     */
    static void detail(GuiGraphicsExtractor g, String nom, float x, float y, float taille, int argb, float s) {
        // Tints with alpha below 3 out of 255 are skipped entirely. This same threshold appears in
        // lueur, morceau, plein, rect and contour.
        if ((argb >>> 24) < 3) return;
        // The size choice matches icone: for example, taille 32 × s 2 = 64 > 56 picks
        // ui/<nom>_d_g, while 24 × 2 = 48 picks _d_p. There is no fallback to the other size.
        Identifier id = icone(nom + "_d", taille * s > 56);
        if (id != null) morceau(g, id, x, y, taille, taille, 0, 0, 1, 1, argb);
    }

    /**
     * Halo d'une icône ({@code ui/<nom>_l.png}), si elle existe : un tampon
     * doux, une fois et demie plus grand, centré sur l'icône. Absent, il ne se
     * passe rien.
     */
    static void lueur(GuiGraphicsExtractor g, String nom, float x, float y, float taille, int argb) {
        if ((argb >>> 24) < 3) return;
        String cle = nom + "_l";
        Identifier id = TEX.get(cle);
        // This is the same cache-then-load sequence as icone, inlined for the _l key.
        if (id == null && !ABSENTES.containsKey(cle)) {
            Identifier res = Identifier.fromNamespaceAndPath("minaxmenu", "textures/ui/" + cle + ".png");
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(res)) {
                id = enregistrer(cle, NativeImage.read(in));
                TEX.put(cle, id);
            } catch (Exception inexistante) {
                ABSENTES.put(cle, true);
            }
        }
        // Shifting by a quarter of the size keeps the 1.5× halo centred on the icon: x − t/4 +
        // 1.5t/2 = x + t/2.
        if (id != null) morceau(g, id, x - taille / 4, y - taille / 4, taille * 1.5f, taille * 1.5f, 0, 0, 1, 1, argb);
    }

    /**
     * Pose la région {@code (u, v, uw, vh)} (en fraction) d'une texture 256×256
     * dans la boîte {@code (x, y, w, h)}, teintée par {@code argb}.
     */
    static void morceau(GuiGraphicsExtractor g, Identifier id,
                        float x, float y, float w, float h, float u, float v, float uw, float vh, int argb) {
        // Boxes of 0.01 units or less are dropped.
        if (w <= 0.01f || h <= 0.01f || (argb >>> 24) < 3) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // The fixed 64×64 destination is scaled to w × h so that fractional boxes are still
        // possible.
        g.pose().scale(w / 64f, h / 64f);
        g.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0,
            u * 256f, v * 256f, 64, 64,
            Math.max(1, Math.round(uw * 256f)), Math.max(1, Math.round(vh * 256f)), 256, 256, argb);
        g.pose().popMatrix();
    }

    /** Aplat d'un carré 64×64 étiré à la boîte, pour les dimensions non entières. */
    static void plein(GuiGraphicsExtractor g, float x, float y, float w, float h, int argb) {
        if (w <= 1e-3f || h <= 1e-3f || (argb >>> 24) < 3) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(w / 64f, h / 64f);
        g.fill(0, 0, 64, 64, argb);
        g.pose().popMatrix();
    }

    /** Disque plein de centre {@code (cx, cy)}, tiré de la texture {@code disque}. */
    static void disque(GuiGraphicsExtractor g, float cx, float cy, float rayon, int argb) {
        // The texture box is the circle's 2r × 2r bounding square.
        morceau(g, forme("disque"), cx - rayon, cy - rayon, rayon * 2, rayon * 2, 0, 0, 1, 1, argb);
    }

    /**
     * Anneau de centre {@code (cx, cy)} : la texture d'anneau la plus proche
     * du rapport épaisseur ÷ rayon est réutilisée telle quelle.
     */
    static void anneau(GuiGraphicsExtractor g, float cx, float cy, float rayon, float epaisseur, int argb) {
        // The radius is floored at 0.01 to avoid dividing by zero. The thickness is only
        // approximated: rayon 20 with epaisseur 3 gives a ratio of 0.15, which selects anneau8
        // (0.125).
        morceau(g, forme(anneauPour(epaisseur / Math.max(0.01f, rayon))), cx - rayon, cy - rayon, rayon * 2, rayon * 2, 0, 0, 1, 1, argb);
    }

    /** Anneau (texture) qui couvre {@code ratio} (épaisseur ÷ rayon) le mieux. */
    private static String anneauPour(float ratio) {
        // Each threshold lies near the midpoint between neighbouring ring ratios: 0.18 is close to
        // (0.25 + 0.125) / 2 = 0.1875, 0.09 to 0.09375, and 0.045 to 0.046875.
        if (ratio > 0.18f) return "anneau4";
        if (ratio > 0.09f) return "anneau8";
        if (ratio > 0.045f) return "anneau16";
        return "anneau32";
    }

    /** Rectangle arrondi : quarts de disque aux coins + aplats. */
    static void rect(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) < 3) return;
        // The corner radius is clamped to [0, min(w, h) / 2]; for example, w 40, h 10 and r 8 give
        // rr = 5.
        float rr = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (rr < 0.3f) { // rayon négligeable : l'aplat suffit
            plein(g, x, y, w, h, argb);
            return;
        }
        Identifier id = forme("disque");
        // Each corner shows one quarter of the disk texture, chosen by its u, v half, in an rr ×
        // rr box.
        morceau(g, id, x, y, rr, rr, 0, 0, 0.5f, 0.5f, argb);
        morceau(g, id, x + w - rr, y, rr, rr, 0.5f, 0, 0.5f, 0.5f, argb);
        morceau(g, id, x, y + h - rr, rr, rr, 0, 0.5f, 0.5f, 0.5f, argb);
        morceau(g, id, x + w - rr, y + h - rr, rr, rr, 0.5f, 0.5f, 0.5f, 0.5f, argb);
        // A full-height centre column plus left and right bands between the corners tile the box
        // without overlap, so translucent colours are not painted twice.
        plein(g, x + rr, y, w - 2 * rr, h, argb);
        plein(g, x, y + rr, rr, h - 2 * rr, argb);
        plein(g, x + w - rr, y + rr, rr, h - 2 * rr, argb);
    }

    /** Trait de rectangle arrondi d'épaisseur {@code epa} : quarts d'anneau aux coins + côtés pleins. */
    static void contour(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, float epa, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) < 3) return;
        // The radius is at least epa, so the ratio stays ≤ 1. For example, r 6 with epa 1 gives a
        // ratio of 0.167, which selects anneau8.
        float rr = Math.max(epa, Math.min(r, Math.min(w, h) / 2));
        // Les 4 coins (quarts de l'anneau le plus proche), les 2 côtés
        // horizontaux puis les 2 verticaux en aplat de largeur epa.
        Identifier anneau = forme(anneauPour(epa / rr));
        morceau(g, anneau, x, y, rr, rr, 0, 0, 0.5f, 0.5f, argb);
        morceau(g, anneau, x + w - rr, y, rr, rr, 0.5f, 0, 0.5f, 0.5f, argb);
        morceau(g, anneau, x, y + h - rr, rr, rr, 0, 0.5f, 0.5f, 0.5f, argb);
        morceau(g, anneau, x + w - rr, y + h - rr, rr, rr, 0.5f, 0.5f, 0.5f, 0.5f, argb);
        // The horizontal sides run between the corners, and the vertical sides run between the top
        // and bottom corners, so no fill overlaps another.
        plein(g, x + rr, y, w - 2 * rr, epa, argb);
        plein(g, x + rr, y + h - epa, w - 2 * rr, epa, argb);
        plein(g, x, y + rr, epa, h - 2 * rr, argb);
        plein(g, x + w - epa, y + rr, epa, h - 2 * rr, argb);
    }

    /**
     * L'icône d'interface ({@code ui/<nom>_<g|p>.png}) : la grande déclinaison
     * au-delà de 56 px à l'écran, la petite sinon, l'autre si celle-ci manque ;
     * sans aucune des deux, on retombe sur l'atlas.
     */
    static void icone(GuiGraphicsExtractor g, String nom, float x, float y, float taille, int argb, float s) {
        Identifier id = icone(nom, taille * s > 56);
        // The condition is the negation of the previous one, so this tries the other size.
        if (id == null) id = icone(nom, taille * s <= 56);
        // When neither size exists, drawing is handed over entirely to Theme.iconeAtlas.
        if (id == null) { Theme.iconeAtlas(g, nom, x, y, taille, argb); return; }
        morceau(g, id, x, y, taille, taille, 0, 0, 1, 1, argb);
    }

    /** Texture d'icône sollevia, {@code ui/<nom>_<grande?g|p>.png}, mise en cache. */
    static Identifier icone(String nom, boolean grande) {
        // The size suffix is part of the cache key, so each size is cached or marked absent
        // independently.
        String cle = nom + (grande ? "_g" : "_p");
        Identifier id = TEX.get(cle);
        if (id != null) return id;
        if (ABSENTES.containsKey(cle)) return null;
        Identifier res = Identifier.fromNamespaceAndPath("minaxmenu", "textures/ui/" + cle + ".png");
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(res)) {
            NativeImage pic = NativeImage.read(in);
            id = enregistrer(cle, pic);
            TEX.put(cle, id);
            return id;
        } catch (Exception absente) {
            ABSENTES.put(cle, true);
            return null;
        }
    }
}
