/*
 * Stores flat textured quads keyed by id and draws them on a face of the world each frame. poser
 * adds or replaces an entry after clamping its values, and arret removes one or all entries.
 * dessiner culls entries by distance from the camera, groups them by texture into one
 * custom-geometry submission per texture, and calls quads for each entry. quads splits the
 * footprint into a grid of cells and emits four vertices per cell, lit by lumiereDouce. The light
 * values are cached per id in lumieres and aged by the frame counter image through lumieresDate.
 * matiereSol reads the same map to name the floor material under a point.
 */
package fun.sollevia.frappemod.monde;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;

import org.joml.Vector3f;

/**
 * Décalques : textures du pack (frappe_orbitale, textures/sollevia/NOM.png)
 * posées à plat sur une face de bloc.
 *
 * Une face = une normale + un axe U, V perpendiculaire. Rotation dans le plan
 * de la face. Option tuile : la texture se répète par tuiles au lieu d'être
 * étirée sur l'emprise (dallage, grilles, etc.). Lumière lissée du niveau,
 * comme un bloc. Chaque texture = son lot ; les quads sont dessinés à la main.
 * Texture vide ou opacité &le; 0 = retrait.
 */
public final class Decals {

    /**
     * Single shared instance; all state lives in its instance fields.
     */
    public static final Decals INSTANCE = new Decals();

    /**
     * face indexes N, U and V (0 to 5), l and h are the size in blocks, and tuile at or below 0
     * means the texture is stretched. couleur 0 means white, and options bit 1 means emissive
     * while bit 2 means full light.
     */
    record Decal(int id, Identifier tex, double x, double y, double z, int face, float l, float h, float rot,
                 float opac, float tuile, int couleur, int options) {}

    /**
     * Insertion order matters: poser evicts the first key as the oldest, and replacing an existing
     * id keeps its original position.
     */
    private final Map<Integer, Decal> decals = new LinkedHashMap<>();
    // Lumières mises en cache par décalque (4 par cellule). Évite de re-sonder
    // le niveau à chaque image ; recalculées si la taille de grille change.
    private final Map<Integer, int[]> lumieres = new HashMap<>();
    // Image du dernier calcul de lumière par décalque, pour rafraîchir le cache.
    private final Map<Integer, Long> lumieresDate = new HashMap<>();
    /**
     * Advances only in dessiner calls that get past the early return, so masked or empty frames do
     * not age the cache.
     */
    private long image; // compteur de frames de rendu (horloge du cache)

    /** Masque le rendu des décalques sans les effacer. */
    public boolean masque;

    public void poser(ProtocoleVfx.Decal d) {
        // An empty texture name or a non-positive opacity acts as a removal request for that id.
        if (d.texture().isEmpty() || d.opacite() <= 0f) { retirer(d.id()); return; }
        var tex = Identifier.fromNamespaceAndPath("frappe_orbitale", "textures/sollevia/" + d.texture() + ".png");
        // Each side is clamped to between 0.05 and 256 blocks, for example a width of 300 becomes
        // 256.
        float larg = Math.max(0.05f, Math.min(256f, d.largeur())), haut = Math.max(0.05f, Math.min(256f, d.hauteur()));
        // Tuile bornée : au plus 256 tuiles par côté de l'emprise.
        float tuile = d.tuile() > 0f ? Math.max(Math.max(larg, haut) / 256f, d.tuile()) : d.tuile();
        // The face is clamped to 0..5 so it always indexes the basis tables, and opacity is capped
        // at 1.
        decals.put(d.id(), new Decal(d.id(), tex, d.x(), d.y(), d.z(),
                Math.max(0, Math.min(5, d.face())),
                larg, haut, d.rotation(),
                Math.min(1f, d.opacite()), tuile, d.couleur(), d.options()));
        // Borne de sécurité : au-delà de 4096 décalques, on retire les plus anciens.
        while (decals.size() > 4096) retirer(decals.keySet().iterator().next());
    }

    /** Retire un décalque et sa lumière en cache. */
    private void retirer(int id) {
        decals.remove(id); lumieres.remove(id); lumieresDate.remove(id);
    }

    /**
     * An id of 0 clears everything.
     */
    public void arret(int id) {
        if (id == 0) { decals.clear(); lumieres.clear(); lumieresDate.clear(); } else retirer(id);
    }

    /** Matière du sol sous (x,y,z) si une dalle/décalque de sol y passe, ou null.
     *  Déduite du chemin de la texture. */
    public String matiereSol(double x, double y, double z) {
        // Returns the first match in insertion order; a matching decal whose path contains no
        // known keyword is skipped and the search goes on.
        for (Decal d : decals.values()) {
            if (d.face != ProtocoleVfx.FACE_HAUT || d.tuile <= 0f) continue; // sol + répété uniquement
            if (Math.abs(d.y - y) > 0.6) continue;
            // Rotation is ignored here, and the footprint grows by 0.3: a decal at x=10 with l=4
            // accepts x from 7.7 to 12.3.
            if (Math.abs(x - d.x) > d.l / 2 + 0.3 || Math.abs(z - d.z) > d.h / 2 + 0.3) continue;
            String p = d.tex.getPath();
            if (p.contains("moquette")) return "moquette_humide";
            if (p.contains("carrelage") || p.contains("dalle_sol")) return "carrelage";
            if (p.contains("metal") || p.contains("grille")) return "metal";
            if (p.contains("bois") || p.contains("parquet")) return "bois";
            if (p.contains("beton")) return "beton";
        }
        return null;
    }

    public int nombre() { return decals.size(); }

    // Base par face : normale + axe U (V = normale x U). Ordre :
    // bas, haut, nord(-Z), sud(+Z), ouest(-X), est(+X).
    private static final float[][] N = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    private static final float[][] U = {
            {1, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
    private static final float[][] V = {
            {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}};

    /**
     * The camera coordinates are subtracted from every vertex, so geometry is built relative to
     * the camera.
     */
    public void dessiner(SubmitNodeCollector queue, PoseStack ms, double camX, double camY, double camZ) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || decals.isEmpty() || masque) return;
        image++; // une passe de rendu = une frame : horloge du cache de lumières
        // Groupe par texture (un batch chacun) puis dessine les quads à la main.
        var lots = new LinkedHashMap<Identifier, List<Decal>>();
        for (var d : decals.values()) {
            // Écarte tôt les décalques hors de portée (64 blocs + leur taille).
            double dx = d.x - camX, dy = d.y - camY, dz = d.z - camZ;
            // Distances are compared squared to avoid a square root; a decal 10 blocks wide is
            // kept up to 74 blocks away.
            double rayon = 64 + Math.max(d.l, d.h);
            if (dx * dx + dy * dy + dz * dz > rayon * rayon) continue;
            lots.computeIfAbsent(d.tex, t -> new ArrayList<>()).add(d);
        }
        // Each distinct texture becomes one submission, in the order the textures were first met.
        for (var lot : lots.entrySet()) {
            var contrib = lot.getValue();
            // Option 1 : émissif, d'après le premier décalque du lot.
            boolean emis = (contrib.get(0).options & ProtocoleVfx.D_EMISSIF) != 0;
            RenderType type = emis
                    ? RenderTypes.entityTranslucentEmissive(lot.getKey())
                    : RenderTypes.entityTranslucent(lot.getKey());
            ms.pushPose();
            queue.submitCustomGeometry(ms, type, (pose, vc) -> {
                for (var d : contrib) {
                    // Réutilise la lumière en cache ; recalcul si absente ou
                    // calculée il y a plus de 30 frames.
                    Long vu = lumieresDate.get(d.id);
                    int[] cache = lumieres.get(d.id);
                    // Example: light computed at frame 100 is reused up to frame 130 and
                    // recomputed at frame 131.
                    if (cache == null || vu == null || image - vu > 30) {
                        cache = null; // trop vieux / jamais vu -> recalcul frais
                        lumieresDate.put(d.id, image);
                    }
                    // A null cache makes quads allocate and fill a fresh grid; the returned array
                    // is then stored only in that case.
                    int[] lum = quads(mc, pose, vc, d, camX, camY, camZ, cache);
                    if (cache == null) lumieres.put(d.id, lum);
                }
            });
            ms.popPose();
        }
    }

    /** Lumière lissée : moyenne de 4 samples décalés d'un demi-bloc le long de la normale. */
    private static int lumiereDouce(Minecraft mc, BlockPos.MutableBlockPos pos, double mx, double my, double mz, float[] n, float[] uv, float[] vv) {
        int blocs = 0, ciel = 0;
        for (int k = 0; k < 4; k++) {
            // The two low bits of k pick the four corners (-0.5,-0.5), (0.5,-0.5), (-0.5,0.5) and
            // (0.5,0.5) of a block-sized square in the face plane.
            double a = (k & 1) == 0 ? -0.5 : 0.5, b = (k & 2) == 0 ? -0.5 : 0.5;
            // The half-block step along the normal moves each sample off the surface into the
            // block on the visible side.
            double ex = mx + n[0] * 0.5 + uv[0] * a + vv[0] * b;
            double ey = my + n[1] * 0.5 + uv[1] * a + vv[1] * b;
            double ez = mz + n[2] * 0.5 + uv[2] * a + vv[2] * b;
            int lc = LightCoordsUtil.getLightCoords(mc.level, pos.set(Math.floor(ex), Math.floor(ey), Math.floor(ez)));
            blocs += LightCoordsUtil.block(lc);
            ciel += LightCoordsUtil.sky(lc);
        }
        // The block and sky levels are averaged separately and rounded: block levels 15, 15, 0 and
        // 0 give 7.5, which becomes 8.
        return LightCoordsUtil.pack(Math.round(blocs / 4f), Math.round(ciel / 4f));
    }

    private static int[] quads(Minecraft mc, PoseStack.Pose pm, VertexConsumer vc, Decal d,
                               double camX, double camY, double camZ, int[] cache) {
        float[] n = N[d.face], bu = U[d.face], bv = V[d.face];
        double ang = Math.toRadians(d.rot);
        float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
        // Axes tournes de la rotation de la face.
        float[] uu = {bu[0] * cos + bv[0] * sin, bu[1] * cos + bv[1] * sin, bu[2] * cos + bv[2] * sin};
        float[] vv = {bv[0] * cos - bu[0] * sin, bv[1] * cos - bu[1] * sin, bv[2] * cos - bu[2] * sin};
        // Decalage dependant de l'id : empeche le z-fighting entre decalques
        // superposes.
        float off = 0.006f + 0.0007f * (d.id & 7);
        float Lg = d.l, Hg = d.h;
        // Marge de débord des cellules de bord d'un décalque répété.
        float L = d.tuile > 0 ? off + 0.002f : 0f;

        // The origin is lifted by off along the normal, then made relative to the camera.
        double ox = d.x + n[0] * off - camX, oy = d.y + n[1] * off - camY, oz = d.z + n[2] * off - camZ;

        int r = 255, g = 255, b = 255;
        // Only the low 24 bits are used as RGB.
        if (d.couleur != 0) { r = (d.couleur >> 16) & 255; g = (d.couleur >> 8) & 255; b = d.couleur & 255; }
        // The alpha is truncated, so an opacity of 0.5 gives 127.
        int col = ((int) (d.opac * 255) << 24) | (r << 16) | (g << 8) | b;

        // Eclairage : lumière lissée du niveau, sauf options 1 (émissif) et 2 -> pleine lumière.
        boolean glow = (d.options & ProtocoleVfx.D_EMISSIF) != 0;   // emissif : plein
        boolean plein = (d.options & ProtocoleVfx.D_SANS_LUMIERE) != 0;
        boolean douce = !glow && !plein;

        // Taille de tuile (ou la plus grande dimension si pas de tuilage) et grille de cellules.
        float tte = d.tuile > 0 ? d.tuile : Math.max(Lg, Hg);
        // With tiling, a cell is at most one block and at most one tile wide: Lg=4 with tte=0.5
        // gives 8 cells, and with tte=2 gives 4. Because poser bounds tuile, there are never more
        // than 256 cells per side.
        int csx = Math.max(1, (int) Math.ceil(Lg / Math.min(1f, tte)));
        int csy = Math.max(1, (int) Math.ceil(Hg / Math.min(1f, tte)));
        // When stretched, the cells only set the lighting resolution, at one per block up to 8 per
        // side, since the UVs still span 0 to 1.
        if (d.tuile <= 0) { csx = Math.max(1, Math.min(8, (int) Math.ceil(Lg))); csy = Math.max(1, Math.min(8, (int) Math.ceil(Hg))); }
        Vector3f nn = pm.transformNormal(n[0], n[1], n[2], new Vector3f());
        var mutpos = new BlockPos.MutableBlockPos();
        // Réutilise la grille cachée si elle a toujours la bonne taille (même
        // décalque/taille/face -> même nombre de cellules) ; sinon on alloue.
        int[] lum = (cache != null && cache.length == csx * csy * 4) ? cache : new int[csx * csy * 4];
        boolean nouveau = lum != cache; // grille neuve -> lumières à calculer
        int li = 0;

        for (int kx = 0; kx < csx; kx++) for (int ky = 0; ky < csy; ky++) {
            float x0 = -Lg / 2 + Lg * kx / csx, x1 = -Lg / 2 + Lg * (kx + 1) / csx;
            float y0 = -Hg / 2 + Hg * ky / csy, y1 = -Hg / 2 + Hg * (ky + 1) / csy;
            float u0, u1, v0cell, v1cell;
            if (d.tuile > 0) { // tuilage
                // The floor of the cell's start in tile units is subtracted so u0 starts inside a
                // tile. The 0.0001 nudge makes a start of 2.99999 count as 3, giving about 0
                // rather than 0.99999.
                float a = (x0 + Lg / 2) / tte, bt = (x1 + Lg / 2) / tte; float af = (float) Math.floor(a + 0.0001f); u0 = a - af; u1 = bt - af;
                float c = (y0 + Hg / 2) / tte, dd2 = (y1 + Hg / 2) / tte; float cf = (float) Math.floor(c + 0.0001f); v0cell = c - cf; v1cell = dd2 - cf;
            } else { u0 = (x0 + Lg / 2) / Lg; u1 = (x1 + Lg / 2) / Lg; v0cell = (y0 + Hg / 2) / Hg; v1cell = (y1 + Hg / 2) / Hg; }
            // Les cellules de bord débordent de la marge, avec l'UV prolongée
            // d'autant. Les cellules interieures sont inchangees.
            float s = d.tuile > 0 ? L : 0f;        // marge de débord
            // Converts the margin from blocks to UV units: a tte of 0.5 gives gt = 2, so a 0.01
            // margin adds 0.02 UV.
            float gt = d.tuile > 0 ? 1f / tte : 0f; // marge -> UV (par tuile)
            // Only border cells are extended, which hides the edge gap that off would otherwise
            // leave.
            float e0 = kx == 0 ? s : 0f, e1 = kx == csx - 1 ? s : 0f;
            float f0 = ky == 0 ? s : 0f, f1 = ky == csy - 1 ? s : 0f;
            // Ordre des coins (x0,y0),(x1,y0),(x1,y1),(x0,y1).
            float[][] quad = {
                    {x0 - e0, y0 - f0, u0 - e0 * gt, 1 - (v0cell - f0 * gt)},
                    {x1 + e1, y0 - f0, u1 + e1 * gt, 1 - (v0cell - f0 * gt)},
                    {x1 + e1, y1 + f1, u1 + e1 * gt, 1 - (v1cell + f1 * gt)},
                    {x0 - e0, y1 + f1, u0 - e0 * gt, 1 - (v1cell + f1 * gt)}};
            for (float[] q : quad) {
                // Lumière : calculée puis mise en cache si la grille est neuve,
                // sinon relue depuis le cache.
                if (nouveau) {
                    lum[li] = douce ? lumiereDouce(mc, mutpos, d.x + uu[0] * q[0] + vv[0] * q[1],
                            d.y + uu[1] * q[0] + vv[1] * q[1], d.z + uu[2] * q[0] + vv[2] * q[1], n, uu, vv) : 0xF000F0;
                }
                int l = lum[li++];
                // Position relative à la caméra, transformée par la pose.
                float wx = (float) (ox + uu[0] * q[0] + vv[0] * q[1]);
                float wy = (float) (oy + uu[1] * q[0] + vv[1] * q[1]);
                float wz = (float) (oz + uu[2] * q[0] + vv[2] * q[1]);
                // Positions go through the pose matrix, and the normal nn was transformed once for
                // the whole decal.
                Vector3f pv = pm.pose().transformPosition(wx, wy, wz, new Vector3f());
                vc.addVertex(pv.x, pv.y, pv.z, col, q[2], q[3], OverlayTexture.NO_OVERLAY, l, nn.x, nn.y, nn.z);
            }
        }
        // Returns the grid, either the reused cache or the new one, so dessiner can store a new
        // grid.
        return lum;
    }
}
