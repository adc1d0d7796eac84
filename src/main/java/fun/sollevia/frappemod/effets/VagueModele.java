/*
 * Holds one wave's fixed geometry (origin, unit direction, sea level and size parameters) and its
 * changing state. The front distance and opacity advance once per tick, and render code
 * interpolates them with a partial tick. local maps world coordinates to (distance along the
 * direction, height above sea, lateral offset), and monde maps them back. The profile, edge, delay
 * and break functions combine in f into an approximate signed distance to the water surface.
 * Server-driven waves are resynchronised through etat, while local waves end on their own once the
 * front passes the range.
 */
package fun.sollevia.frappemod.effets;

import fun.sollevia.vfx.ProtocoleVfx;

/**
 * État et géométrie de référence d'une vague, pour le rendu 3D.
 */
public final class VagueModele {
    public final int id;
    public final double x0, z0;
    public final float ySea;
    public final float dirX, dirZ;
    public final float largeur, hauteur, vitesse, approche, portee;
    public final boolean duServeur;
    public final float graine;

    /** Teinte appliquée au rendu (1 = neutre). */
    public float teinteR = 1f, teinteV = 1f, teinteB = 1f;
    /** Force de la teinte, bornée à [0,2]. */
    public float intensite = 1f;

    /**
     * front is the distance travelled along the direction and frontPrec its value one tick
     * earlier; front(pt) interpolates between them.
     */
    float front, frontPrec;
    /**
     * Phase 1 means advancing. Any other value starts the fade-out, and finie needs both a phase
     * other than 1 and zero opacity.
     */
    int phase = ProtocoleVfx.VAGUE_MARCHE;
    float opacite = 0f, opacitePrec = 0f;
    /**
     * ticks drives secondes; ticksSansNouvelle counts the ticks since the last etat call.
     */
    private int ticksSansNouvelle, ticks;
    boolean passeSurCamera;

    public VagueModele(int id, double x0, double z0, float ySea,
                       float ux, float uz, float largeur, float hauteur,
                       float vitesse, float approche, float portee, boolean duServeur) {
        this.id = id;
        this.x0 = x0;
        this.z0 = z0;
        this.ySea = ySea;
        // Normalises the direction. The 1e-6 floor avoids dividing by zero, so a zero input vector
        // gives dirX = dirZ = 0.
        float n = (float) Math.max(1e-6, Math.hypot(ux, uz));
        this.dirX = ux / n;
        this.dirZ = uz / n;
        // These lower bounds matter because largeur, approche and portee are later used as
        // divisors in retard, profilS and the lisse ranges, and vitesse sets vit().
        this.largeur = Math.max(8f, largeur);
        this.hauteur = Math.max(2f, hauteur);
        this.vitesse = Math.max(0.01f, vitesse);
        this.approche = Math.max(1f, approche);
        this.portee = Math.max(1f, portee);
        this.duServeur = duServeur;
        // Per-wave offset in [0,40) for the sinusoids. For example, id 10 gives 73.1 % 40 = 33.1;
        // Math.abs maps negative ids into the same range.
        this.graine = Math.abs((id * 7.31f)) % 40f;
    }

    // ---------- Teinte ----------

    /** Teinte depuis une couleur RVB (0 = inchangée), luminance neutralisée ;
     * force bornée à [0,2]. */
    public VagueModele teinte(int rvb, float force) {
        // A colour of zero keeps the current tint and only updates the strength.
        if (rvb != 0) {
            float r = ((rvb >> 16) & 0xFF) / 255f, v = ((rvb >> 8) & 0xFF) / 255f, b = (rvb & 0xFF) / 255f;
            // Neutre de référence par canal.
            float nr = 0.6808511f;
            float nv = 1.1489363f;
            float nb = 0.97872347f;
            // Uses the Rec. 709 luma weights. Dividing each channel by this luma removes
            // brightness from the tint, and the 0.05 floor stops near-black colours from blowing
            // up the ratio.
            float g = Math.max(0.05f, 0.2126f * r + 0.7152f * v + 0.0722f * b);
            teinteR = r / g / nr;
            teinteV = v / g / nv;
            teinteB = b / g / nb;
        }
        intensite = Math.max(0f, Math.min(2f, force));
        return this;
    }


    // ---------- Intégration temporelle ----------

    public void tick() {
        // Saving the previous values first lets front(pt) and opacite(pt) interpolate between the
        // last two ticks. Opacity then rises by 0.1 per tick, reaching full after 10 ticks, and
        // fades by 0.02 per tick, taking 50 ticks to go from 1 to 0.
        frontPrec = front;
        opacitePrec = opacite;
        ticks++;
        ticksSansNouvelle++;
        if (phase == ProtocoleVfx.VAGUE_MARCHE) {
            // The front is capped 30 past approche+portee, beyond the local end point at +20.
            // Since vitesse is at least 0.01, a local wave always reaches phase 2.
            front = Math.min(front + vitesse, approche + portee + 30f);
            opacite = Math.min(1f, opacite + 0.1f);
        } else {
            // Hors phase 1 : fondu de sortie.
            opacite = Math.max(0f, opacite - 0.02f);
        }
        // Sans nouvelle du serveur depuis 200 ticks : phase 4.
        if (duServeur && ticksSansNouvelle > 200) {
            // Leaving phase 1 starts the fade, so finie eventually returns true even if the server
            // never sends another update.
            phase = ProtocoleVfx.VAGUE_FIN;
        }
        // Vague locale : fin une fois la portée dépassée.
        if (!duServeur && front >= approche + portee + 20f) phase = ProtocoleVfx.VAGUE_RETRAIT;
    }

    /** Recalage serveur : saut si l'écart dépasse 3, sinon rapprochement progressif. */
    public void etat(float serveur, int phaseServeur) {
        ticksSansNouvelle = 0;
        float ecart = serveur - front;
        // Example: with front 10 and server 12, the gap is 2, so front becomes 10.6; a server
        // value of 14 would make it jump straight to 14.
        front = Math.abs(ecart) > 3f ? serveur : front + ecart * 0.3f;
        // A server phase of 1 never overrides the local phase, so a wave that is already ending is
        // not revived.
        if (phaseServeur != ProtocoleVfx.VAGUE_MARCHE) {
            phase = phaseServeur;
        }
    }

    public boolean finie() {
        return phase != ProtocoleVfx.VAGUE_MARCHE && opacite <= 0f;
    }

    public float front(float pt) {
        // pt is the partial tick: 0 gives the previous tick's value, 1 gives the current one, and
        // 0.5 gives the midpoint.
        return frontPrec + (front - frontPrec) * pt;
    }

    public float opacite(float pt) {
        return opacitePrec + (opacite - opacitePrec) * pt;
    }

    /** Horloge continue en secondes, fractionnée au rendu (sans saut au tick). */
    public float secondes(float pt) {
        // Counts 20 ticks per second, so 30 ticks with pt 0.5 gives 1.525 s.
        return (ticks + pt) / 20f;
    }

    /** Vitesse du front par seconde, au moins 0,5. */
    public float vit() {
        // Converts the per-tick speed to per-second by multiplying by 20 ticks per second; the
        // floor keeps the divisions by vit() in f and recouvert finite.
        return Math.max(vitesse * 20f, 0.5f);
    }

    /** Smoothstep clampé sur [bord0, bord1]. */
    public static float lisse(float bord0, float bord1, float x) {
        // Example: lisse(0, 1, 0.5) = 0.5, and any x outside the range gives exactly 0 or 1.
        float t = Math.max(0f, Math.min(1f, (x - bord0) / (bord1 - bord0)));
        return t * t * (3f - 2f * t);
    }

    /** Forme latérale : pleine au centre, fondu lissé sur les 14 derniers blocs du bord. */
    public float bord(float latL) {
        float fond = 14f;
        // Example with largeur 40: at latL 0, t = 20/14, clamped to 1 (full); at latL 13, t = 0.5,
        // giving 0.5; at the edge, latL 20, it reaches 0.
        float t = Math.max(0f, Math.min(1f, (largeur * 0.5f - Math.abs(latL)) / fond));
        return t * t * (3f - 2f * t);
    }

    /** Profil de hauteur : montée lissée jusqu'à l'approche, puis décroissance
     * linéaire bornée à 12 % de la hauteur. */
    public float profilS(float d) {
        if (d < approche) {
            float t = Math.max(0f, Math.min(1f, d / approche));
            // Before the approach, the height starts at 30 % and rises smoothly: d = 0 gives
            // 0.3·hauteur, and d = approche gives hauteur, which matches the tail branch at the
            // same point.
            float plancher = 0.3f;
            float passe = plancher + (1f - plancher) * t * t * (3f - 2f * t);
            return hauteur * passe;
        }
        // The tail loses 0.85 over one portee, reaching 0.15 at approche+portee, and is held at
        // 0.12 from about approche + 1.035·portee onward.
        float queue = Math.max(0.12f, 1f - 0.85f * (d - approche) / portee);
        return hauteur * queue;
    }

    /** Hauteur de crête au centre : le profil lui-même. */
    public float creteCentrale(float d) {
        return profilS(d);
    }

    /** Déferlement, lissé entre 55 % de l'approche et l'approche. */
    public float deferlement(float d) {
        return lisse(0.55f * approche, approche, d);
    }

    public float aTerre(float d) {
        // Ramps from 0 at approche to 1 a quarter of the range later.
        return lisse(approche, approche + 0.25f * portee, d);
    }

    // ---------- Fonctions locales ----------

    /** Enveloppe de vague : profil × bord, modulé latéralement par trois sinusoïdes. */
    public float env(float d, float latL) {
        // The ripple factor stays within 1 ± 0.068, so the envelope varies by less than 7 %.
        double r = 1.0
                + 0.028 * Math.sin(latL * 0.05 + graine * 1.7 + d * 0.013)
                + 0.024 * Math.sin(latL * 0.137 + graine * 0.9 - d * 0.025)
                + 0.016 * Math.sin(latL * 0.335 + graine * 2.3 + d * 0.038);
        float h = profilS(d);
        float forme = bord(latL);
        return (float) (h * forme * r);
    }

    /** Retard du front selon la position latérale : parabole vers les bords plus
     * lobes sinusoïdaux. */
    public float retard(float d, float latL) {
        // t runs from -1 to 1 across the width. The parabola delays the edges by 4 % of largeur (8
        // for largeur 200), and the lobes add up to ±0.52·0.06·min(largeur, 200), that is ±6.24 at
        // largeur 200.
        float t = 2f * latL / largeur;
        double profondeur = 0.04 * largeur * t * t;
        double lobes = 0.34 * Math.sin(latL * 0.034 + graine + d * 0.009)
                + 0.13 * Math.sin(latL * 0.1 + graine * 1.7 - d * 0.018)
                + 0.05 * Math.sin(latL * 0.26 + graine * 0.6 + d * 0.033);
        return (float) (profondeur + lobes * 0.06 * Math.min(largeur, 200f));
    }

    /** Facteur de cassure lissé, irrégulier latéralement. */
    public float casse(float d, float latL) {
        double har = Math.sin(latL * 0.075 + graine + d * 0.03)
                + 0.6 * Math.sin(latL * 0.185 - d * 0.066 + graine * 3.1)
                + 0.3 * Math.sin(latL * 0.46 + d * 0.088 + graine * 1.3);
        // The harmonic sum lies within [-1.9, 1.9]; values at or below -0.25 give 0, and values at
        // or above 0.7 give 1.
        return lisse(-0.25f, 0.7f, (float) har);
    }

    /** Largeur de la face, au moins 6. */
    public static float largeurFace(float env) {
        return Math.max(6f, 0.75f * env);
    }

    /** Longueur du dos, au moins 40. */
    public float dos() {
        return Math.max(40f, hauteur * 4f);
    }

    /** Profondeur relative en fonction du temps écoulé depuis le passage du front. */
    public float prof(float depuis, float dos) {
        // Points the front has not yet reached have zero depth, and f then treats them as outside
        // the water.
        if (depuis <= 0f) {
            return 0f;
        }
        // The depth grows as (depuis/dos)^1.7 until it reaches 1 after one dos. Later factors then
        // reduce it by up to 15 %, then by up to a further 65 %, and finally to zero once
        // depuis·vit() reaches dos(). The parameter dos is a duration passed by f, while dos() is
        // a length, hence the multiplication by vit().
        float choc = (float) Math.pow(Math.min(1f, depuis / dos), 1.7);
        float remplissage = 1f - 0.15f * lisse(dos, dos * 3f, depuis);
        return choc * remplissage
                * (1f - 0.65f * lisse(dos * 4f, dos * 10f, depuis))
                * (1f - lisse(dos() * 0.6f, dos(), depuis * vit()));
    }

    /** Distance signée approchée à la surface de la vague ; 10000 hors de la vague. */
    public float f(float d, float y, float latL, float fr) {
        float env = env(d, latL);
        // 10000 stands for "far outside" for thin envelopes and for points beyond the half-width.
        if (env < 1f || Math.abs(latL) > largeur * 0.5f) {
            return 10000f;
        }
        // duree is the time the front needs to cross one face width.
        float duree = largeurFace(env) / vit();
        float t = Math.max(0f, Math.min(1f, y / env));
        float t2 = t * t;
        float cambre = lisse(0.35f * approche, approche, d);
        // avance grows as t^5, so higher points on the face are shifted ahead in time, more
        // strongly where casse and cambre are high; this tilts the face forward near the crest.
        float avance = (0.1f + 0.34f * casse(d, latL) * cambre) * t2 * t2 * t * duree;
        // The argument is the time since the delayed front passed d, plus the crest advance.
        float prof = prof((fr - d - retard(d, latL)) / vit() + avance, duree);
        if (prof <= 0f) {
            return 10000f;
        }
        // The result is negative inside the water, that is below env·prof and above y = -2; the
        // second term bounds the water two units under sea level.
        return Math.max(y - env * prof, -(y + 2f));
    }

    /** Temps écoulé depuis le recouvrement du point par la face. */
    public float recouvert(float d, float y, float latL, float fr) {
        float e = Math.max(env(d, latL), 1f);
        // Exposant 1/1,7.
        float t = (float) Math.pow(Math.max(0f, Math.min(1f, y / e)), 0.5882352941176471);
        // A negative result means the face has not yet covered the point.
        return (fr - d - retard(d, latL)) / vit() - t * largeurFace(e) / vit();
    }

    public double[] local(double x, double y, double z) {
        double ex = x - x0, ez = z - z0;
        double avance = ex * dirX + ez * dirZ;
        // Rotates the offset into the wave frame: avance is measured along (dirX, dirZ) and latL
        // along the perpendicular (-dirZ, dirX).
        double latL = -ex * dirZ + ez * dirX;
        return new double[] {avance, y - ySea, latL};
    }

    public double[] monde(double avance, double haut, double latL) {
        // Exact inverse of local whenever the direction has unit length, which the constructor
        // guarantees except for a zero input vector.
        return new double[] {
                x0 + avance * dirX - latL * dirZ,
                ySea + haut,
                z0 + avance * dirZ + latL * dirX
        };
    }

    public double[] creteMonde(float latL, float depuis, float réf) {
        // depuis is used here as a distance. The crest sits one face width behind the delayed
        // front, pushed forward by up to 0.44 face widths where the wave breaks, at 97 % of the
        // envelope height.
        float sa = depuis - retard(depuis, latL);
        float env = env(sa, latL);
        float haut = 0.44f * largeurFace(env) * casse(sa, latL)
                * lisse(0.35f * approche, approche, sa);
        return monde(sa - largeurFace(env) + haut, env * 0.97, latL);
    }

    /** Pied de la face, en coordonnées monde. */
    public double[] piedMonde(float latL, float depuis, float réf) {
        float sa = depuis - retard(depuis, latL);
        // The foot lies on the delayed front, 0.6 above sea level.
        return monde(sa, 0.6, latL);
    }
}
