/*
 * Keeps the client-side list of server-sent lights, advances them each tick and feeds them to
 * rendering. `poser` adds a light, `arret` starts its fade-out and `tick` ages every light. `tick`
 * also drops finished lights and starts or stops the looping hum and crackle sounds by player
 * distance. The brightness from `niveau` combines a flicker pattern chosen by `mode` with fades
 * for stopping and expiry. `choisir` and `remplir` pack up to `MAX` nearby lights into per-slot
 * arrays, and `dessiner` submits a glowing box for each light that has a tube shape.
 */
package fun.sollevia.frappemod.monde;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.sollevia.frappemod.Sons;
import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/** Positions des lumières serveur, filtre des plus proches et vacillement. */
public final class Lumieres {
    public static final Lumieres INSTANCE = new Lumieres();
    public static final int MAX = 16;
    public static final int OCTETS = 848;
    private static final Identifier BLANC = Identifier.fromNamespaceAndPath("frappe_orbitale", "textures/sollevia/lumiere/tube.png");

    public static final class Lumiere {
        final int id, mode, duree;
        final double x, y, z;
        final float r, g, b, rayon, intensite, tubeLong, tubeLarg;
        /**
         * `arret` stays -1 until the light is stopped, then holds the age at which the stop began.
         */
        int age, agePrec, arret = -1;
        float niveauPrec = 1F;
        SoundInstance bourdon;
        Lumiere(ProtocoleVfx.Lumiere p) {
            id = p.id(); mode = p.mode(); duree = p.duree(); x = p.x(); y = p.y(); z = p.z();
            // Unpacks a 0xRRGGBB colour, so 0xFF8000 gives r = 1, g ≈ 0.502 and b = 0.
            r = ((p.couleur() >> 16) & 255) / 255F; g = ((p.couleur() >> 8) & 255) / 255F; b = (p.couleur() & 255) / 255F;
            // Radius is clamped to 1..48 and intensity to -1..4; a negative intensity keeps its
            // sign, which `remplir` passes on.
            rayon = Math.max(1, Math.min(48, p.rayon())); intensite = Math.max(-1, Math.min(4, p.intensite()));
            tubeLong = p.tubeLong(); tubeLarg = p.tubeLarg();
            age = agePrec = p.age();
        }
        /**
         * A light ends once it is past a positive `duree`, or 10 ticks after its stop began.
         */
        boolean finie() { return (duree > 0 && age > duree) || (arret >= 0 && age > arret + 10); }
        public float niveau(float partial) {
            // Interpolates between the last two ages and divides by 20, turning ticks into
            // seconds.
            float t = (agePrec + (age - agePrec) * partial) / 20F;
            float n = vacillement(mode, t, id);
            // Fades linearly over 10 ticks from the stop; stopped at 100 with `agePrec` 105 and
            // partial 0 gives a factor of 0.5.
            if (arret >= 0) n *= Math.max(0, 1 - (agePrec + partial - arret) / 10F);
            // Fades over the last 10 ticks of the duration; with `duree` 200 and t·20 = 195 the
            // factor is 0.5.
            if (duree > 0) n *= Math.min(1, Math.max(0, (duree - t * 20) / 10F));
            return n;
        }
    }

    private final List<Lumiere> lumieres = new ArrayList<>();
    private long ticks;

    /**
     * Gives a repeatable value in [0,1) by mixing the bits of a combined double and keeping the
     * low 24 bits over 2^24.
     */
    static float hash(double a, double b) {
        long v = Double.doubleToLongBits(a * 12.9898 + b * 78.233);
        v ^= v >>> 33; v *= 0xff51afd7ed558ccdL; v ^= v >>> 33; v *= 0xc4ceb9fe1a85ec53L; v ^= v >>> 33;
        return (v & 0xFFFFFFL) / 16777216F;
    }
    /**
     * Each `floor(t * k)` keeps a hash fixed for 1/k second, so the patterns change in steps
     * rather than smoothly.
     */
    public static float vacillement(int mode, float t, int id) {
        return switch (mode) {
            case ProtocoleVfx.L_NEON -> {
                float value = 1 - 0.06F * hash(Math.floor(t * 30), id);
                // A burst window lasts about 1.4 s; inside it, 1/16 s steps switch between full
                // and 0.05.
                boolean rafale = hash(Math.floor(t * 0.7), id * 7 + 1) > 0.78F;
                if (rafale) value *= hash(Math.floor(t * 16), id * 3 + 2) > 0.45F ? 1F : 0.05F;
                else if (hash(Math.floor(t * 9), id * 5 + 3) > 0.97F) value *= 0.2F;
                yield value;
            }
            // Mode 2 is mostly dark; during 'on' windows it switches between 0.9 and 0.03 every
            // 1/18 s.
            case ProtocoleVfx.L_PANNE -> (hash(Math.floor(t * 1.3), id * 11 + 4) > 0.55F
                ? (hash(Math.floor(t * 18), id * 13 + 5) > 0.5F ? 0.9F : 0.03F) : 0.02F);
            // A smooth pulse between 0.15 and 1 with a period of 2/1.6 = 1.25 s.
            case ProtocoleVfx.L_POULS -> 0.15F + 0.85F * (float) Math.pow(0.5 + 0.5 * Math.sin(t * Math.PI * 1.6), 2);
            case ProtocoleVfx.L_FLAMME -> 0.75F + 0.15F * (float) Math.sin(t * 11.0 + id) + 0.1F * hash(Math.floor(t * 12), id);
            case ProtocoleVfx.L_ETEINTE -> 0F;
            default -> 1F;
        };
    }

    /**
     * Replaces any light with the same id, then removes entries from the front, the oldest added,
     * while more than 64 remain.
     */
    public void poser(ProtocoleVfx.Lumiere p) {
        retirerId(p.id());
        Lumiere lumiere = new Lumiere(p);
        lumieres.add(lumiere);
        while (lumieres.size() > 64) retirer(lumieres.get(0));
    }
    /**
     * Iterates over a copy because `retirer` removes from the list being walked.
     */
    private void retirerId(int id) { for (Lumiere lumiere : new ArrayList<>(lumieres)) if (lumiere.id == id) retirer(lumiere); }
    private void retirer(Lumiere lumiere) { Sons.arreter(lumiere.bourdon); lumieres.remove(lumiere); }
    /**
     * An id of 0 stops every light; lights already stopping keep their first stop age.
     */
    public void arret(int id) { for (Lumiere lumiere : lumieres) if ((id == 0 || lumiere.id == id) && lumiere.arret < 0) lumiere.arret = lumiere.age; }
    public void toutRetirer() { for (Lumiere lumiere : new ArrayList<>(lumieres)) retirer(lumiere); }
    public boolean actif() { return !lumieres.isEmpty(); }

    public void tick(double px, double py, double pz) {
        ticks++;
        for (Lumiere lumiere : new ArrayList<>(lumieres)) {
            // The previous age is saved before incrementing so `niveau` can interpolate between
            // them.
            lumiere.agePrec = lumiere.age; lumiere.age++;
            if (lumiere.finie()) { retirer(lumiere); continue; }
            double distance = Math.sqrt((lumiere.x - px) * (lumiere.x - px) + (lumiere.y - py) * (lumiere.y - py) + (lumiere.z - pz) * (lumiere.z - pz));
            // Only lights with a nonzero tube length in modes 0, 1 or 2 hum.
            boolean tube = lumiere.tubeLong != 0 && (lumiere.mode == ProtocoleVfx.L_NEON || lumiere.mode == ProtocoleVfx.L_PANNE || lumiere.mode == ProtocoleVfx.L_FIXE);
            // Starts the hum within 18 blocks but stops it only beyond 22, so a player near the
            // edge doesn't toggle it every tick.
            if (tube && distance < 18 && lumiere.bourdon == null) lumiere.bourdon = Sons.boucle(Sons.existe("ambiance/neon_bourdon") ? "ambiance/neon_bourdon" : "horreur/neon_bourdon", lumiere.x, lumiere.y, lumiere.z, 0.55F, 0.96F + 0.08F * hash(lumiere.id, 7));
            if (lumiere.bourdon != null && (distance > 22 || !tube)) { Sons.arreter(lumiere.bourdon); lumiere.bourdon = null; }
            float niveau = lumiere.niveau(1F);
            // Plays a clack when the level jumps by more than 0.5 since the last tick, with
            // roughly a 60% chance from the tick-based hash.
            if (tube && distance < 16 && Math.abs(niveau - lumiere.niveauPrec) > 0.5F && hash(ticks, lumiere.id) > 0.4F)
                Sons.jouer(Sons.existe("decor/neon_claquement") ? "decor/neon_claquement" : "horreur/neon_claque", lumiere.x, lumiere.y, lumiere.z, 0.6F, 0.9F + 0.2F * hash(ticks, lumiere.id + 1), 1);
            else if (tube && lumiere.mode == ProtocoleVfx.L_NEON && distance < 12 && hash(ticks, lumiere.id + 3) > 0.985F && Sons.existe("decor/neon_gresillement"))
                Sons.jouer("decor/neon_gresillement", lumiere.x, lumiere.y, lumiere.z, 0.45F, 0.95F + 0.1F * hash(ticks, lumiere.id + 4), 1);
            // Stored so the next tick can detect a jump.
            lumiere.niveauPrec = niveau;
        }
    }

    /** Trie par distance rapportée au rayon et à l'intensité, garde les MAX premières. */
    public List<Lumiere> choisir(double px, double py, double pz) {
        List<Lumiere> candidates = new ArrayList<>(lumieres);
        // Score is squared distance over radius² × max(0.2, |intensity|); at distance 10, radius 5
        // and intensity 2 that is 100/50 = 2, and the lowest scores come first.
        candidates.sort(Comparator.comparingDouble(lumiere ->
            ((lumiere.x - px) * (lumiere.x - px) + (lumiere.y - py) * (lumiere.y - py) + (lumiere.z - pz) * (lumiere.z - pz)) /
            (lumiere.rayon * lumiere.rayon * Math.max(0.2, Math.abs(lumiere.intensite)))));
        // The sublist is a view of the sorted local copy, not of `lumieres`.
        return candidates.subList(0, Math.min(MAX, candidates.size()));
    }

    /**
     * Each of the three arrays needs at least `MAX` rows of 4 floats; slots past the chosen lights
     * are left as zeros.
     */
    public int remplir(double px, double py, double pz, float partial, float[][] donnees, float[][] couleurs, float[][] tubes) {
        List<Lumiere> local = choisir(px, py, pz);
        for (int i = 0; i < MAX; i++) {
            Arrays.fill(donnees[i], 0F); Arrays.fill(couleurs[i], 0F); Arrays.fill(tubes[i], 0F);
            if (i < local.size()) {
                Lumiere lumiere = local.get(i); float niveau = lumiere.niveau(partial);
                // Positions are relative to the player, with the radius in the fourth component.
                donnees[i][0] = (float) (lumiere.x - px); donnees[i][1] = (float) (lumiere.y - py); donnees[i][2] = (float) (lumiere.z - pz); donnees[i][3] = lumiere.rayon;
                float quantite = Math.abs(lumiere.intensite) * niveau;
                // Colour is scaled by |intensity| × level, and the fourth component carries the
                // intensity sign.
                couleurs[i][0] = lumiere.r * quantite; couleurs[i][1] = lumiere.g * quantite; couleurs[i][2] = lumiere.b * quantite; couleurs[i][3] = lumiere.intensite < 0 ? -1 : 1;
                // Stores the tube length, the width, a flag for negative length, and the level.
                tubes[i][0] = Math.abs(lumiere.tubeLong); tubes[i][1] = lumiere.tubeLarg; tubes[i][2] = lumiere.tubeLong < 0 ? 1 : 0; tubes[i][3] = niveau;
            }
        }
        return local.size();
    }

    /** Tubes rectangulaires émissifs. */
    public void dessiner(SubmitNodeCollector sub, PoseStack pose, double px, double py, double pz, float partial) {
        for (Lumiere lumiere : lumieres) {
            if (lumiere.tubeLong == 0 || lumiere.tubeLarg <= 0) continue;
            // Skips lights more than 96 blocks away by comparing squared distances.
            if ((lumiere.x - px) * (lumiere.x - px) + (lumiere.y - py) * (lumiere.y - py) + (lumiere.z - pz) * (lumiere.z - pz) > 96 * 96) continue;
            float niveau = lumiere.niveau(partial);
            float sx = Math.abs(lumiere.tubeLong) * 0.5F, sz = lumiere.tubeLarg * 0.5F, sy = Math.max(0.03F, sz * 0.5F);
            // A positive length lays the tube along x; a negative one swaps it onto z.
            float mx = lumiere.tubeLong > 0 ? sx : sz, mz = lumiere.tubeLong > 0 ? sz : sx;
            // Keeps the tube at least 12% lit even at level 0.
            float eclat = 0.12F + 0.88F * niveau;
            // Each channel is blended toward white from a floor of 0.55 and capped at 1.
            int argb = argb(1F, Math.min(1, (0.55F + 0.45F * lumiere.r) * eclat), Math.min(1, (0.55F + 0.45F * lumiere.g) * eclat), Math.min(1, (0.55F + 0.45F * lumiere.b) * eclat));
            pose.pushPose(); pose.translate((float) (lumiere.x - px), (float) (lumiere.y - py), (float) (lumiere.z - pz));
            sub.submitCustomGeometry(pose, RenderTypes.entityTranslucentEmissive(BLANC), (p, v) -> boite(p, v, mx, sy, mz, argb));
            pose.popPose();
        }
    }
    /**
     * Packs channels in 0..1 into an ARGB int, truncating each to 0..255.
     */
    static int argb(float a, float r, float g, float b) { return ((int) (a * 255) << 24) | ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255); }
    static void boite(PoseStack.Pose pose, VertexConsumer v, float x, float y, float z, int argb) {
        float[][] faces = {{-x,-y,-z,x,-y,-z,x,-y,z,-x,-y,z,0,-1,0},{-x,y,z,x,y,z,x,y,-z,-x,y,-z,0,1,0},{-x,-y,-z,-x,y,-z,x,y,-z,x,-y,-z,0,0,-1},{x,-y,z,x,y,z,-x,y,z,-x,-y,z,0,0,1},{-x,-y,z,-x,y,z,-x,y,-z,-x,-y,-z,-1,0,0},{x,-y,-z,x,y,-z,x,y,z,x,-y,z,1,0,0}};
        // Packs maximum block and sky light so the box is lit at full brightness.
        int light = 15 << 20 | 15 << 4;
        for (float[] f : faces) for (int i = 0; i < 4; i++) {
            Vector3f p = pose.pose().transformPosition(f[i*3], f[i*3+1], f[i*3+2], new Vector3f()); Vector3f n = pose.transformNormal(f[12], f[13], f[14], new Vector3f());
            // UVs run (0,0), (1,0), (1,1), (0,1) around each face, stretching the texture once
            // across it.
            v.addVertex(p.x, p.y, p.z, argb, i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0, OverlayTexture.NO_OVERLAY, light, n.x, n.y, n.z);
        }
    }
}
