/*
 * Holds the client's scene state pushed by the server and answers per-frame render queries. Each
 * image or sky hint is flattened into clamped float channels, and a new hint starts a smoothstep
 * blend from the values currently on screen toward the new ones. Timing is in ticks plus a
 * partial-tick offset. Reflection zones live in an insertion-ordered map keyed by server id, fade
 * in and out over ten ticks, and tick() purges them a little after they stop. Readers should pass
 * the same offset to imageA, forcesLut, cielA and the *Actif checks to get values that agree.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** État client des indications de rendu poussées par le serveur. */

public final class EtatScene {
    /* ===== Rendu image — 21 canaux bornés (la teinte du brouillard sur trois
     * composantes, la mise au point en blocs). S'interpolent tous ensemble
     * entre {@link #imageDe} et {@link #imageVers}. ===== */
    static final int LUEUR = 0, SEUIL = 1, LUT = 2, EXPO = 3, CONTRASTE = 4, SATURATION = 5,
            VIGNETTE = 6, ABERRATION = 7, GRAIN = 8, FLOU_MOUV = 9, FLOU_VIT = 10, PROFONDEUR = 11,
            MISE_AU_POINT = 12, B_R = 13, B_G = 14, B_B = 15, B_DENSITE = 16, B_BASE = 17,
            B_EPAISSEUR = 18, B_SOLEIL = 19, FLOU_ECRAN = 20, N_IMAGE = 21;

    /** Aplatit une indication de rendu en canaux bornés. */
    static float[] image(ProtocoleVfx.Rendu r) {
        // Each channel is clamped on its own, and borne maps NaN to the lower bound, so a NaN
        // lueur becomes 0 and a NaN exposure becomes 0.2.
        float[] v = new float[N_IMAGE];
        v[LUEUR] = borne(r.lueur(), 0, 2);
        v[SEUIL] = borne(r.seuil(), 0, 1);
        // The LUT strength counts only when a LUT name is given; a null or empty name forces 0, so
        // the blend fades the LUT out.
        v[LUT] = r.lut() != null && !r.lut().isEmpty() ? borne(r.forceLut(), 0, 1) : 0f;
        v[EXPO] = borne(r.exposition(), 0.2f, 3);
        v[CONTRASTE] = borne(r.contraste(), 0.3f, 2);
        v[SATURATION] = borne(r.saturation(), 0, 2);
        v[VIGNETTE] = borne(r.vignette(), 0, 1);
        v[ABERRATION] = borne(r.aberration(), 0, 1);
        v[GRAIN] = borne(r.grain(), 0, 1);
        v[FLOU_MOUV] = borne(r.flouMouvement(), 0, 1);
        v[FLOU_VIT] = borne(r.flouVitesse(), 0, 1);
        v[PROFONDEUR] = borne(r.profondeur(), 0, 1);
        v[MISE_AU_POINT] = borne(r.miseAuPoint(), 0, 512);
        // The fog colour fills three consecutive channels, B_R, B_G and B_B, from a packed
        // 0xRRGGBB int; for example, 0x804020 gives 0.502, 0.251 and 0.125.
        rgb(v, B_R, r.brouillardCouleur());
        v[B_DENSITE] = borne(r.brouillardDensite(), 0, 1);
        v[B_BASE] = borne(r.brouillardBase(), -2048, 4096);
        v[B_EPAISSEUR] = borne(r.brouillardEpaisseur(), 0.5f, 1024);
        v[B_SOLEIL] = borne(r.brouillardSoleil(), 0, 1);
        v[FLOU_ECRAN] = borne(r.flouEcran(), 0, 1);
        return v;
    }

    /**
     * Each instance starts both ends of the image blend from its own copies of this baseline, and
     * raz() returns to it.
     */
    static final float[] IMAGE_NEUTRE = image(ProtocoleVfx.Rendu.neutre(0));
    private float[] imageDe = IMAGE_NEUTRE.clone(), imageVers = IMAGE_NEUTRE.clone();
    private String lutDe = "", lutVers = "";
    private long imageDebut;
    /**
     * The blend length in ticks is at least 1, so the progress division in avanceeImage never
     * divides by zero.
     */
    private int imageFondu = 1;
    /**
     * This stays true until the first rendu() and again after raz(); while it is set, imageActive
     * and flousActifs report false whatever the channels hold.
     */
    private boolean imageNeutre = true;

    /* ===== Ciel — 34 canaux bornés (couleurs sur trois composantes, azimut et
     * hauteur du soleil en degrés). S'interpolent tous ensemble entre
     * {@link #cielDe} et {@link #cielVers}. ===== */
    static final int C_FORCE = 0,
            C_ZENITH = 1, C_HORIZON = 4, C_SOL = 7,
            C_SOLEIL_AZ = 10, C_SOLEIL_HAUT = 11, C_SOLEIL_COUL = 12, C_SOLEIL_TAILLE = 15,
            C_LUNE_COUL = 16, C_LUNE_TAILLE = 19,
            C_ETOILES = 20,
            C_AURORE = 21, C_AURORE1 = 22, C_AURORE2 = 25,
            C_NUAGES = 28, C_NUAGES_H = 29, C_NUAGES_COUL = 30, C_NUAGES_VIT = 33,
            N_CIEL = 34;

    /** Aplatit une indication de ciel en canaux bornés. */
    static float[] ciel(ProtocoleVfx.Ciel c) {
        // Same flattening as image(): colours take three channels each through rgb(), and most
        // scalars are clamped through borne.
        float[] v = new float[N_CIEL];
        v[C_FORCE] = borne(c.force(), 0, 1);
        rgb(v, C_ZENITH, c.zenith());
        rgb(v, C_HORIZON, c.horizon());
        rgb(v, C_SOL, c.sol());
        // The azimuth is not clamped and NaN becomes 0; cielA handles wrap-around by taking
        // differences modulo 360.
        v[C_SOLEIL_AZ] = Float.isNaN(c.soleilAzimut()) ? 0f : c.soleilAzimut();
        // A NaN height stays NaN as a marker that the blend in cielA carries through; any other
        // value is clamped to -90..90.
        v[C_SOLEIL_HAUT] = Float.isNaN(c.soleilHauteur()) ? Float.NaN : borne(c.soleilHauteur(), -90, 90);
        rgb(v, C_SOLEIL_COUL, c.soleilCouleur());
        v[C_SOLEIL_TAILLE] = borne(c.soleilTaille(), 0.2f, 20);
        rgb(v, C_LUNE_COUL, c.luneCouleur());
        v[C_LUNE_TAILLE] = borne(c.luneTaille(), 0.2f, 20);
        v[C_ETOILES] = borne(c.etoiles(), 0, 1);
        v[C_AURORE] = borne(c.aurore(), 0, 1);
        rgb(v, C_AURORE1, c.auroreCouleur1());
        rgb(v, C_AURORE2, c.auroreCouleur2());
        v[C_NUAGES] = borne(c.nuages(), 0, 1);
        v[C_NUAGES_H] = borne(c.nuagesHauteur(), -64, 1024);
        rgb(v, C_NUAGES_COUL, c.nuagesCouleur());
        v[C_NUAGES_VIT] = borne(c.nuagesVitesse(), -40, 40);
        return v;
    }

    static final float[] CIEL_AUCUN = ciel(ProtocoleVfx.Ciel.aucun(0));
    private float[] cielDe = CIEL_AUCUN.clone(), cielVers = CIEL_AUCUN.clone();
    private long cielDebut;
    private int cielFondu = 1;

    /* ===== Réflexions par volumes. Chaque zone est nommée par le serveur
     * avec ses bornes, sa force, ses flaques, sa rugosité et sa teinte ;
     * l'état rend les huit plus proches et retire une zone arrêtée après un
     * court fondu (arret(0) les arrête toutes). ===== */

    /**
     * Une zone de réflexions telle qu'elle est appliquée :
     * {@link #partout} vaut pour tout le monde, sans volume.
     */
    public static final class Zone {
        final int id;
        final double x1, y1, z1, x2, y2, z2;
        final boolean partout;
        final float force, flaques, rugosite, r, g, b;
        /**
         * apparition is the tick the fade-in starts from; arret is -1 while the zone is active and
         * holds the stop tick once arret() marks it.
         */
        long apparition, arret = -1;

        Zone(ProtocoleVfx.Reflets p, long t) {
            id = p.id();
            // A box whose raw x1 exceeds x2 counts as unbounded; the bounds are normalised anyway
            // so that distance2 can rely on min <= max.
            partout = p.x1() > p.x2();
            x1 = Math.min(p.x1(), p.x2());  x2 = Math.max(p.x1(), p.x2());
            y1 = Math.min(p.y1(), p.y2());  y2 = Math.max(p.y1(), p.y2());
            z1 = Math.min(p.z1(), p.z2());  z2 = Math.max(p.z1(), p.z2());
            force = borne(p.force(), 0, 1);
            flaques = borne(p.flaques(), 0, 1);
            rugosite = borne(p.rugosite(), 0, 1);
            int t2 = p.teinte();
            // A tint of 0 means white (1, 1, 1); any other value is split into 0xRRGGBB bytes the
            // same way rgb() does.
            r = t2 == 0 ? 1 : ((t2 >> 16) & 0xff) / 255f;
            g = t2 == 0 ? 1 : ((t2 >> 8) & 0xff) / 255f;
            b = t2 == 0 ? 1 : (t2 & 0xff) / 255f;
            apparition = t;
        }

        /* Fondu d'apparition et d'arrêt sur 10 ticks. */
        float niveau(double t) {
            // The fade-in rises from 0 at apparition to 1 ten ticks later, and after a stop a
            // second factor falls from 1 to 0 over ten ticks. For example, a zone stopped at tick
            // 100 has a level of force × 0.5 at t = 105.
            double k = Math.min(1.0, (t - apparition) / 10.0);
            if (arret >= 0) k *= Math.max(0.0, 1.0 - (t - arret) / 10.0);
            // The max with 0 keeps the level non-negative when t falls before apparition.
            return (float) (force * Math.max(0.0, k));
        }

        /* Carré de la distance au volume — 0 à l'intérieur ou partout. */
        double distance2(double x, double y, double z) {
            if (partout) return 0;
            // This is the per-axis gap outside the box, or 0 when the coordinate lies inside; for
            // example, x = 12 with bounds 0..10 gives dx = 2.
            double dx = Math.max(0.0, Math.max(x1 - x, x - x2));
            double dy = Math.max(0.0, Math.max(y1 - y, y - y2));
            double dz = Math.max(0.0, Math.max(z1 - z, z - z2));
            return dx * dx + dy * dy + dz * dz;
        }
    }

    public static final int MAX_REFLETS = 8;

    /**
     * Insertion order matters because reflets() evicts from the front; putting an existing id
     * again keeps its original position.
     */
    private final Map<Integer, Zone> zones = new LinkedHashMap<>();
    /**
     * This counter is advanced only by tick() and is the time base for every blend start and zone
     * timestamp.
     */
    private long ticks;

    /** Le fondu n'est évalué qu'au rendu ; le tick retire ce qui a fini. */
    public void tick() {
        ticks++;
        // A stopped zone is removed 13 ticks after its stop, once its 10-tick fade-out is over.
        zones.values().removeIf(z -> z.arret >= 0 && ticks - z.arret > 12);
    }

    /**
     * Returns the current time on the same scale as Zone.apparition and Zone.arret, with the
     * partial-tick offset added.
     */
    double maintenant(float decalage) {
        return ticks + decalage;
    }

    public void rendu(ProtocoleVfx.Rendu r, float decalage) {
        // Both the channels and the dominant LUT are read from the old blend before any field is
        // overwritten. A hint that arrives mid-fade therefore continues from what is on screen
        // rather than jumping.
        float[] de = imageA(decalage);
        String lutDe = lutCourante(decalage);
        imageDe = de;
        this.lutDe = lutDe;
        imageVers = image(r);
        lutVers = r.lut() == null ? "" : r.lut();
        if (this.lutDe.equals(lutVers)) this.lutDe = lutVers;
        imageDebut = ticks;
        // A fade length of zero or less becomes one tick.
        imageFondu = Math.max(1, r.fondu());
        imageNeutre = false;
    }

    public void ciel(ProtocoleVfx.Ciel c, float decalage) {
        // As in rendu(), the sky blend restarts from the values currently interpolated.
        cielDe = cielA(decalage);
        cielVers = ciel(c);
        /* Une hauteur du soleil NaN ne s'interpole pas : si l'une des deux
         * l'est, on part directement de la nouvelle. */
        if (Float.isNaN(cielVers[C_SOLEIL_HAUT]) != Float.isNaN(cielDe[C_SOLEIL_HAUT]))
            cielDe[C_SOLEIL_HAUT] = cielVers[C_SOLEIL_HAUT];
        cielDebut = ticks;
        cielFondu = Math.max(1, c.fondu());
    }

    public void reflets(ProtocoleVfx.Reflets r) {
        Zone ancienne = zones.get(r.id());
        // The new zone's fade-in starts now unless the adjustment just below applies.
        Zone z = new Zone(r, ticks);
        /* Le rafraîchissement d'une zone encore active la reprend sans
         * nouveau fondu d'apparition. */
        if (ancienne != null && ancienne.arret < 0) z.apparition = ticks - 10;
        // Replacing a stopped zone with the same id brings it back, since the new Zone has arret
        // set to -1, and it gets a fresh fade-in.
        zones.put(r.id(), z);
        // At most 32 zones are stored, and zones() returns at most eight of them.
        while (zones.size() > 32) { /* la carte reste bornée : les plus
             * anciennes zones partent d'abord */
            zones.remove(zones.keySet().iterator().next());
        }
    }

    public void arret(int id) {
        // An id of 0 stops every zone. Zones that are already stopping keep their first stop tick,
        // so repeated calls do not restart the fade-out.
        for (Zone z : zones.values())
            if ((id == 0 || z.id == id) && z.arret < 0) z.arret = ticks;
    }

    /**
     * Both ends of each blend become equal, so the interpolated result is the baseline whatever
     * the progress value.
     */
    public void raz() {
        imageDe = IMAGE_NEUTRE.clone();
        imageVers = IMAGE_NEUTRE.clone();
        lutVers = "";
        lutDe = "";
        imageNeutre = true;
        cielDe = CIEL_AUCUN.clone();
        cielVers = CIEL_AUCUN.clone();
        zones.clear();
    }

    /* ===== Lecture ===== */
    private static float adoucir(float t) {
        // Applies smoothstep 3t² − 2t³ to t clamped to 0..1; for example, t = 0.25 gives 0.156 and
        // t = 0.5 gives 0.5.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    float avanceeImage(float decalage) {
        // Raw progress is the elapsed ticks since imageDebut divided by imageFondu; for example,
        // 5.5 ticks into a 20-tick fade gives 0.275 before smoothing.
        return adoucir((this.ticks + decalage - imageDebut) / imageFondu);
    }

    public float[] imageA(float decalage) {
        float a = avanceeImage(decalage);
        float[] c = new float[N_IMAGE];
        // Mixes each channel linearly by the smoothed progress and returns a new array on every
        // call.
        for (int i = 0; i < N_IMAGE; i++) c[i] = imageDe[i] + (imageVers[i] - imageDe[i]) * a;
        return c;
    }

    /** {@code [de, vers]} : forces des deux LUT pendant le fondu ; si elles
     * sont identiques, seule la seconde sert. */
    public float[] forcesLut(float decalage) {
        float a = avanceeImage(decalage);
        // With the same LUT at both ends, one strength is blended and reported in the second slot.
        // With different LUTs, the old one fades as 1 − a and the new one grows as a; for example,
        // a = 0.3 with strengths 1 and 0.8 gives [0.7, 0.24].
        if (lutDe.equals(lutVers)) return new float[]{0f, imageDe[LUT] + (imageVers[LUT] - imageDe[LUT]) * a};
        return new float[]{imageDe[LUT] * (1 - a), imageVers[LUT] * a};
    }

    public String lutDe() {
        return lutDe;
    }

    public String lutVers() {
        return lutVers;
    }

    /** La LUT dominante : celle de départ jusqu'à mi-fondu, puis la visée. */
    String lutCourante(float decalage) {
        // rendu() stores this as the new starting LUT, so an interrupted cross-fade restarts from
        // whichever LUT dominated at that moment.
        return avanceeImage(decalage) >= 0.5f ? lutVers : lutDe;
    }

    public float[] cielA(float decalage) {
        // The progress is computed the same way as avanceeImage, but with the sky's own start tick
        // and length.
        float t = (this.ticks + decalage - cielDebut) / cielFondu;
        t = adoucir(t);
        float[] c = new float[N_CIEL];
        for (int i = 0; i < N_CIEL; i++) c[i] = cielDe[i] + (cielVers[i] - cielDe[i]) * t;
        /* L'azimut s'interpole par le plus court arc (358 → 2 ne
         * doit pas traverser 180°). */
        float d = ((cielVers[C_SOLEIL_AZ] - cielDe[C_SOLEIL_AZ]) % 360 + 540) % 360 - 180;
        c[C_SOLEIL_AZ] = cielDe[C_SOLEIL_AZ] + d * t;
        // A NaN target yields NaN. When ciel() copied a non-NaN target over a NaN start, the loop
        // above already gives that target.
        c[C_SOLEIL_HAUT] = Float.isNaN(cielVers[C_SOLEIL_HAUT]) ? Float.NaN : c[C_SOLEIL_HAUT];
        return c;
    }

    /** Les zones appliquées, les plus proches d'abord, à moins de 160 blocs
     * et au plus {@link #MAX_REFLETS}. */
    public List<Zone> zones(double x, double y, double z) {
        // Sorting a copy leaves the map's eviction order untouched.
        List<Zone> l = new ArrayList<>(zones.values());
        // Unbounded zones have distance 0, so they sort first together with the zones that contain
        // the point.
        l.sort(Comparator.comparingDouble((Zone c) -> c.distance2(x, y, z)));
        // The limit is 160 squared, or 25600; removing after the sort keeps the order.
        l.removeIf(c -> c.distance2(x, y, z) > 160.0 * 160.0);
        return l.size() > MAX_REFLETS ? l.subList(0, MAX_REFLETS) : l;
    }

    public boolean cielActif(float decalage) {
        return cielA(decalage)[C_FORCE] > 0.002f;
    }

    public boolean brouillardActif(float decalage) {
        return imageA(decalage)[B_DENSITE] > 0.0005f;
    }

    public boolean refletsActifs() {
        return !zones.isEmpty();
    }

    public boolean imageActive(float decalage) {
        // Exposure, contrast and saturation are tested by their distance from 1; the other listed
        // channels and both LUT strengths are tested by exceeding 0.002.
        if (imageNeutre) return false;
        /* La couleur du brouillard (B_R..B_B) n'agit qu'avec sa densité :
         * elle n'active rien ici. */
        float[] i = imageA(decalage);
        float[] lut = forcesLut(decalage);
        return i[LUEUR] > 0.002f || lut[0] > 0.002f || lut[1] > 0.002f
                || Math.abs(i[EXPO] - 1) > 0.002f || Math.abs(i[CONTRASTE] - 1) > 0.002f
                || Math.abs(i[SATURATION] - 1) > 0.002f || i[VIGNETTE] > 0.002f
                || i[ABERRATION] > 0.002f || i[GRAIN] > 0.002f || i[FLOU_ECRAN] > 0.002f;
    }

    public boolean flousActifs(float decalage) {
        if (imageNeutre) return false;
        float[] i = imageA(decalage);
        return i[FLOU_MOUV] > 0.002f || i[FLOU_VIT] > 0.002f || i[PROFONDEUR] > 0.002f;
    }

    /** Faut-il traiter la scène ? */
    public boolean demande(float decalage) {
        // Stopped zones still waiting to be purged by tick() keep this true.
        return !imageNeutre || cielActif(decalage) || refletsActifs();
    }

    /* ===== Bornage ===== */
    static float borne(float v, float inf, float sup) {
        // NaN falls to the lower bound instead of spreading into the blends.
        if (Float.isNaN(v)) return inf;
        return Math.max(inf, Math.min(sup, v));
    }

    static void rgb(float[] v, int i, int c) {
        // Only the low 24 bits are read, so a high alpha byte in the packed int has no effect.
        v[i] = ((c >> 16) & 0xff) / 255f;
        v[i + 1] = ((c >> 8) & 0xff) / 255f;
        v[i + 2] = (c & 0xff) / 255f;
    }
}
