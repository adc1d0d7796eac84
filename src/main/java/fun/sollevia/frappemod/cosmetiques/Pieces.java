/*
 * Loads a piece-based cosmetic model from a binary .mxc asset, with the model texture and an
 * optional glow texture, and caches it per model name. charger parses each piece's vertices and
 * triangle indices. When a glow texture exists, it also samples that image at each triangle's UVs
 * to choose the triangles for the additive second pass. dessiner picks a piece, or its
 * far-distance variant, chooses the render type from the piece's layer and queues one or two
 * geometry submissions. The callbacks of those submissions call sommets, which also update the
 * static counters shared by every model.
 */
package fun.sollevia.frappemod.cosmetiques;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.sollevia.frappemod.FrappeModClient;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

/**
 * Cosmétiques par PIÈCES (.mxc) : un modèle = un ensemble de pièces nommées, dessinées
 * avec la texture du modèle et, si elle existe, une texture de lueur additive.
 */
public final class Pieces {
    /** Cache par nom (partagé entre joueurs) — vide si l'asset est irrécupérable. */
    private static final Map<String, Optional<Pieces>> CACHE = new HashMap<>();
    /** Un `energySwirl` par texture de lueur. */
    private static final Map<Identifier, RenderType> ADDITIFS = new HashMap<>();

    /** Une pièce : sa couche, ses sommets, ses triangles et ceux qui portent de la lueur. */
    static final class Piece {
        /**
         * Layer read as a signed byte: 2 is pure glow drawn whole and additively, 1 is
         * translucent, and any other value is drawn cutout.
         */
        int couche;
        float[] v; // x,y,z, normale x,y,z, u,v — 8 flottants par sommet
        int[] idx; // 3 index par triangle
        /**
         * Stays empty when there is no glow texture or the piece is layer 2, which makes dessiner
         * skip the second pass.
         */
        int[] idxLueur = new int[0]; // triangles dont la texture de lueur est allumée
        /**
         * Starts at vmin=1 and vmax=0 so the first vertex overwrites both; a piece with no
         * vertices keeps this inverted range, which sommets clamps to a span of 0.0001.
         */
        float vmin = 1f, vmax; // portée en V de texture (pour le dégradé de haut en bas)
    }

    /**
     * Keyed by the UTF-8 piece name read from the file; a repeated name replaces the earlier
     * piece.
     */
    final Map<String, Piece> pieces = new HashMap<>();
    final Identifier tex;   // texture du modèle
    final Identifier lueur; // texture de lueur, ou null si absente

    private Pieces(Identifier tex, Identifier lueur) {
        this.tex = tex;
        this.lueur = lueur;
    }

    /** Les pièces d'un modèle d'après son nom, ou null s'il est irrécupérable (mémo). */
    static Pieces de(String modele) {
        // computeIfAbsent also stores the empty Optional of a failed load, so a broken model
        // returns null on later calls without being reread.
        return CACHE.computeIfAbsent(modele, Pieces::charger).orElse(null);
    }

    static void oublier() {
        // Forces the next call to de to parse each model again from the resource manager.
        CACHE.clear();
    }

    private static Optional<Pieces> charger(String nom) {
        ResourceManager ressources = Minecraft.getInstance().getResourceManager();
        Identifier texId = Identifier.fromNamespaceAndPath("frappe_orbitale", "textures/sollevia/cosmetiques/" + nom + ".png");
        Identifier lueurId = Identifier.fromNamespaceAndPath("frappe_orbitale", "textures/sollevia/cosmetiques/" + nom + "_lueur.png");
        // Only the glow texture's existence is checked; the model texture id is kept even if that
        // resource is missing.
        Pieces p = new Pieces(texId, ressources.getResource(lueurId).isPresent() ? lueurId : null);
        try (InputStream in = ressources.open(Identifier.fromNamespaceAndPath("frappe_orbitale", "cosmetiques/" + nom + ".mxc"))) {
            // Any read past the end of the data throws, and the catch below turns it into an empty
            // result.
            ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            // The first int must equal the expected signature, or loading fails.
            if (b.getInt() != 0x3143584D) throw new IllegalStateException("pas un MXC1");
            int nPieces = b.getInt();
            for (int i = 0; i < nPieces; i++) {
                // The name length is a signed short, so a value above 32767 becomes negative and
                // the array allocation throws, which is caught below.
                byte[] n = new byte[b.getShort()];
                b.get(n);
                Piece pc = new Piece();
                pc.couche = b.get();
                b.getFloat();
                b.getFloat();
                b.getFloat(); // trois flottants ignorés
                int nv = b.getInt();
                pc.v = new float[nv * 8];
                for (int k = 0; k < pc.v.length; k++) pc.v[k] = b.getFloat();
                for (int k = 0; k < nv; k++) { // portée en V de la pièce : le dégradé va du haut au bas de la texture
                    pc.vmin = Math.min(pc.vmin, pc.v[k * 8 + 7]);
                    pc.vmax = Math.max(pc.vmax, pc.v[k * 8 + 7]);
                }
                // The stored count is in triangles and is tripled into indices; the indices are
                // not checked against nv here.
                pc.idx = new int[b.getInt() * 3];
                for (int k = 0; k < pc.idx.length; k++) pc.idx[k] = b.getInt();
                p.pieces.put(new String(n, StandardCharsets.UTF_8), pc);
            }
            // TRI DE LUEUR au chargement : on échantillonne la texture de lueur aux UV de chaque
            // triangle — seuls les triangles allumés partent dans la 2e passe.
            int triLueur = 0;
            if (p.lueur != null) {
                // Failing to open or decode the glow image fails the whole model through the outer
                // catch.
                try (InputStream ln = ressources.open(p.lueur); NativeImage img = NativeImage.read(ln)) {
                    for (Piece pc : p.pieces.values()) {
                        if (pc.couche == 2) continue; // la couche 2 EST la lueur : dessinée entière
                        // Sized for the case where every triangle is lit; n counts the indices
                        // actually kept.
                        int[] hot = new int[pc.idx.length];
                        int n = 0;
                        for (int t = 0; t + 2 < pc.idx.length; t += 3) {
                            boolean allume = false;
                            // Stops at the first lit sample, so at most four pixel reads are made
                            // per triangle.
                            for (int s = 0; s < 4 && !allume; s++) {
                                // 4e échantillon : le centroïde du triangle — une tache entièrement
                                // à l'intérieur du triangle n'est touchée par aucun sommet.
                                float lu = 0, lv = 0;
                                if (s < 3) {
                                    lu = pc.v[pc.idx[t + s] * 8 + 6];
                                    lv = pc.v[pc.idx[t + s] * 8 + 7];
                                } else {
                                    for (int k = 0; k < 3; k++) {
                                        lu += pc.v[pc.idx[t + k] * 8 + 6] / 3;
                                        lv += pc.v[pc.idx[t + k] * 8 + 7] / 3;
                                    }
                                }
                                // UVs are scaled to pixels and clamped into the image, e.g. u=1.0
                                // on a 64-wide image gives 64, clamped to 63, and a negative u
                                // gives 0.
                                int px = img.getPixel(Math.max(0, Math.min(img.getWidth() - 1, (int) (lu * img.getWidth()))),
                                        Math.max(0, Math.min(img.getHeight() - 1, (int) (lv * img.getHeight()))));
                                // Only the three low bytes are summed and alpha is ignored:
                                // channels 30,30,13 sum to 73 and count as lit, while 24,24,24 sum
                                // to 72 and do not.
                                allume = (px & 0xFF) + ((px >> 8) & 0xFF) + ((px >> 16) & 0xFF) > 72; // somme des canaux
                            }
                            if (allume) {
                                hot[n++] = pc.idx[t];
                                hot[n++] = pc.idx[t + 1];
                                hot[n++] = pc.idx[t + 2];
                            }
                        }
                        // Trims the buffer to the kept indices; triLueur counts triangles across
                        // all pieces for the log line.
                        pc.idxLueur = Arrays.copyOf(hot, n);
                        triLueur += n / 3;
                    }
                }
            }
            FrappeModClient.LOG.info("[cosmetiques] modele {} : {} pieces, {} triangles de lueur", nom, nPieces, triLueur);
            return Optional.of(p);
        } catch (Exception e) {
            FrappeModClient.LOG.warn("[cosmetiques] modele {} illisible : {}", nom, e.toString());
            return Optional.empty();
        }
    }

    /** `loin` : dessiner les pièces `_l` (LOD) quand elles existent. Les compteurs cumulent
     *  le temps CPU d'écriture des sommets, les triangles et les envois par passe. */
    static boolean loin;
    static long nsPieces, nsLueurs, trisPieces, trisLueurs, envois;

    /**
     * L'alpha de la lueur = la moitié de son canal le plus fort ; la couleur RGB est gardée.
     */
    static int alphaLueur(int couleur) {
        // Worked example: 0xFF8040 has strongest channel 255, giving alpha 127 and the result
        // 0x7FFF8040.
        int luminance = Math.max((couleur >> 16) & 0xFF, Math.max((couleur >> 8) & 0xFF, couleur & 0xFF));
        return ((luminance / 2) << 24) | (couleur & 0xFFFFFF);
    }

    /** Le rendu additif (mis en cache par texture). */
    static RenderType additif(Identifier lueur) {
        // Creates one render type per glow texture on first use and reuses it on later draws.
        return ADDITIFS.computeIfAbsent(lueur, id -> RenderTypes.energySwirl(id, 0.0F, 0.0F));
    }

    /**
     * Dessine la pièce `nom` (ou son `_l` si `loin`). Couche 2 = lueur pure (additive,
     * lumière pleine) ; couches 0/1 = pièce pleine (`translucent` en couche 1, `cutout`
     * sinon), suivie de près d'une 2e passe additive sur ses triangles allumés.
     * `Palette` : dégradé selon la coordonnée V de la pièce.
     */
    void dessiner(SubmitNodeCollector sub, PoseStack pile, String nom, int lumierePleine,
                  int pastille, int alpha, int glint, Palette palette) {
        // When loin is set and no _l piece exists, falls back to the full piece.
        Piece mesh = loin ? pieces.getOrDefault(nom + "_l", pieces.get(nom)) : pieces.get(nom);
        if (mesh == null) return;
        if (mesh.couche == 2) {
            // COUCHE 2 : la lueur pure, additive, en lumière pleine.
            if (lueur == null) return;
            int teinte = alphaLueur(pastille);
            envois++;
            sub.submitCustomGeometry(pile, additif(lueur), (coin, vc) -> {
                long t1 = System.nanoTime();
                // Passes no palette and leaves normals unchanged, so glow vertices get the flat
                // tint and the (0,1,0) normal.
                sommets(mesh, mesh.idx, coin, vc, 15728880, teinte, null, 0, false);
                nsLueurs += System.nanoTime() - t1;
                trisLueurs += mesh.idx.length / 3;
            });
            return;
        }
        // Only layer 1 uses the caller's alpha; cutout pieces are sent fully opaque with 255.
        int argb = ((mesh.couche == 1 ? alpha : 255) << 24) | (pastille & 0xFFFFFF);
        RenderType type = mesh.couche == 1
                ? RenderTypes.entityTranslucent(tex)
                : RenderTypes.entityCutout(tex);
        envois++;
        sub.submitCustomGeometry(pile, type, (coin, vc) -> {
            long t1 = System.nanoTime();
            sommets(mesh, mesh.idx, coin, vc, lumierePleine, argb, palette, pastille, true);
            nsPieces += System.nanoTime() - t1;
            trisPieces += mesh.idx.length / 3;
        });
        // Skipped at distance, when glint is 0, or when the load-time sort kept no triangles.
        if (lueur != null && glint != 0 && mesh.idxLueur.length > 0 && !loin) { // lueur triée, seulement de près
            int teinte = alphaLueur(glint);
            envois++;
            sub.submitCustomGeometry(pile, additif(lueur), (coin, vc) -> {
                long t1 = System.nanoTime();
                sommets(mesh, mesh.idxLueur, coin, vc, 15728880, teinte, null, 0, false);
                nsLueurs += System.nanoTime() - t1;
                trisLueurs += mesh.idxLueur.length / 3;
            });
        }
    }

    /** Le modèle a une pièce de ce nom. */
    boolean a(String nom) {
        return pieces.containsKey(nom);
    }

    /**
     * Each triangle is written as four vertices with the third repeated; the mirrored order swaps
     * the second and third to reverse the winding.
     */
    private static final int[] ORDRE = {0, 1, 2, 2}, ORDRE_MIROIR = {0, 2, 1, 1};

    /** Écrit les triangles en quads dégénérés (4 sommets, le dernier répété) ; l'ordre est
     *  inversé si la matrice est en miroir. Les normales ne sont transformées que si
     *  `normales`, sinon elles restent (0,1,0). */
    private static void sommets(Piece mesh, int[] idx, PoseStack.Pose coin, VertexConsumer vc,
                                int light, int argb, Palette palette, int teinte, boolean normales) {
        Vector3f p = new Vector3f(), n = new Vector3f(0, 1, 0);
        float[] v = mesh.v;
        // The lower bound avoids dividing by zero when all vertices share one V value or the piece
        // has no vertices.
        float portee = Math.max(0.0001f, mesh.vmax - mesh.vmin);
        int alpha = argb & 0xFF000000;
        // A negative determinant means the pose mirrors the geometry; reversing the vertex order
        // keeps triangles facing the same way after the flip.
        final int[] perm = coin.pose().determinant() < 0 ? ORDRE_MIROIR : ORDRE;
        for (int i = 0; i + 2 < idx.length; i += 3) {
            for (int s : perm) {
                int k = idx[i + s] * 8;
                coin.pose().transformPosition(v[k], v[k + 1], v[k + 2], p);
                // n is reused across vertices, so when normales is false every vertex keeps the
                // initial (0,1,0).
                if (normales) coin.transformNormal(v[k + 3], v[k + 4], v[k + 5], n);
                // dégradé de haut en bas : t=1 en haut de la portée en V
                int pix = palette == null ? argb : alpha | mul(palette.degrade(
                        1 - (v[k + 7] - mesh.vmin) / portee), teinte);
                // UVs go out exactly as stored; the palette gradient only changes the vertex
                // color.
                vc.addVertex(p.x, p.y, p.z, pix, v[k + 6], v[k + 7], OverlayTexture.NO_OVERLAY, light, n.x, n.y, n.z);
            }
        }
    }

    /** Multiplie deux couleurs RGB canal par canal (l'alpha est perdu). */
    static int mul(int argb, int teinte) {
        // Each channel pair is multiplied and divided by 255, e.g. 200 and 128 give 100.
        int b = (argb >> 16 & 0xFF) * (teinte >> 16 & 0xFF) / 255;
        int g = (argb >> 8 & 0xFF) * (teinte >> 8 & 0xFF) / 255;
        int r = (argb & 0xFF) * (teinte & 0xFF) / 255;
        return b << 16 | g << 8 | r | 0;
    }

}
