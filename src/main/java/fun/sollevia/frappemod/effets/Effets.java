/*
 * Keeps the client-side state of strikes, one wave, up to twelve fires, screen flash, chroma,
 * shake, screen shatter and the aiming charge. Packet handlers feed it through onde, effet,
 * frappe, charge, jalon and arret, and tick advances it once per tick. Each tick moves every
 * effect forward, fires each strike's impact and local wave once, and queues fire sounds delayed
 * by distance at 343 m/s; sonsAJouer later hands out the sounds that are due. Between ticks,
 * remplir and arme read the same fields, interpolating flash, chroma and charge with partTick from
 * the values saved at the start of the last tick. remplir writes at most MAX_RENDUES strikes into
 * an Etat, nearest first.
 */
package fun.sollevia.frappemod.effets;

import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * État client de tous les effets visuels. Construit à la réception des paquets, avance tick par tick, et fournit
 * l'{@link Etat} de la frame pour le rendu.
 */
public final class Effets {

    /** 4 max. On rend les {@code MAX_RENDUES} plus près du joueur. */
    public static final int MAX_RENDUES = 4;

    /* effets en cours */
    private final List<FrappeVisuelle> frappes = new ArrayList<>();
    /**
     * Only one wave exists at a time; vague() replaces it, and tick drops it once finie() reports
     * true.
     */
    private VagueModele vague;
    private final List<FeuVisuel> feux = new ArrayList<>();
    public final FiltreEcran filtre = new FiltreEcran();
    /** Son à jouer (nom, position, volume, hauteur). */
    public record Son(String nom, double x, double y, double z, float volume, float hauteur) {}
    /**
     * Sounds whose delay has elapsed; tick fills this list and sonsAJouer drains it.
     */
    private final List<Son> sons = new ArrayList<>();
    /** File retardée : sons différés (propagation du son, 343 m/s). */
    private final List<long[]> sonsDates = new ArrayList<>();
    /**
     * Parallel to sonsDates: entry i of each list is the same sound and its due tick, so both
     * lists must be added to and removed from at the same index.
     */
    private final List<Son> sonsEnAttente = new ArrayList<>();
    private final Random rnd = new Random();
    public final Secousse secousse = new Secousse(1234L);
    /* Qualité de rendu. */
    public Qualite qualite = Qualite.MOYENNE;

    /**
     * Tick counter, advanced only by tick; derniereCharge, finFlashTenu, briseDebut and reculDebut
     * are all measured in it.
     */
    private long ticks;

    /* visée */
    private float charge = -1f, chargePrec = -1f;
    /**
     * Target in world coordinates; remplir makes it camera-relative.
     */
    private double cibleX, cibleY, cibleZ;
    private boolean cibleValide;
    private float rayonVisee = 12f;
    /**
     * Tick of the last charge call; tick cancels the charge after more than 10 ticks without a
     * refresh.
     */
    private long derniereCharge = -1000;

    /* chroma/flash d'impact locaux (tickés) */
    private float flash, flashPrec, chroma, chromaPrec;
    /**
     * Last tick at which the flash holds its value before decaying by 0.62 per tick; an impact
     * sets it to the next tick.
     */
    private long finFlashTenu = -1;

    /* bris de l'écran */
    private float briseDebut = -1e9f, briseGraine, briseCx = 0.5f, briseCy = 0.5f, briseForce = 1f;
    /**
     * Shatter length in seconds; briseDebut at -1e9 keeps briseActive false until onde starts a
     * shatter.
     */
    public static final float DUREE_BRISE = 2.2f;

    /* recul de l'arme locale (une frappe tirée pousse l'arme) */
    private float reculDebut = -1e9f;

    /** Vrai quand la vague est rendue par le serveur : l'onde locale des frappes serveur est alors coupée ;
     *  la secousse et le flash d'impact restent gérés ici. */
    public boolean ondeParServeur;

    /** Reçoit une onde de choc : secousse, aberration chromatique et éventuellement bris d'écran.
     *  @param brise vrai pour déclencher le bris d'écran. */
    public void onde(boolean brise, float intensite01) {
        // Clamping to 0..1 keeps shatter force within 0.6..1.0 and the added shake within
        // 0.35..1.0.
        float v = Math.max(0f, Math.min(1f, intensite01));
        if (brise) {
            briseDebut = ticks;
            briseGraine = rnd.nextFloat() * 100f;
            // The shatter centre falls within 0.38..0.62 and 0.4..0.65, close to the middle of the
            // 0..1 range.
            briseCx = 0.38f + rnd.nextFloat() * 0.24f;
            briseCy = 0.4f + rnd.nextFloat() * 0.25f;
            briseForce = 0.6f + 0.4f * v;
        }
        secousse.ajouter(0.35f + 0.65f * v); // le sol tremble à la réception, où qu'elle te parvienne
        // Chroma only rises here; a weak wave still gives at least 0.003 (0.01 × 0.3), a full one
        // 0.01.
        chroma = Math.max(chroma, 0.01f * Math.max(0.3f, v));
    }

    /** Applique un effet piloté par le serveur (VFX externe). */
    public void effet(ProtocoleVfx.Effet effet) {
        // Duration is at least 20 ticks and intensity is clamped to 0..2 for every type below.
        int duree = Math.max(20, effet.duree());
        float intensite = Math.max(0f, Math.min(2f, effet.intensite()));
        switch (effet.genre()) {
            // Server beam strike with diameter d: derived sizes are 4d, 3d (only at intensity ≥
            // 1.2, else 0) and 10d scaled by intensity with a floor of 0.3. With d = 2 and
            // intensity 1.5 these are 8, 6 and 30. Advancing by age lets a late packet join
            // mid-way.
            case ProtocoleVfx.G_RAYON -> {
                // Rayon piloté.
                float diametre = Math.max(1f, effet.taille());
                FrappeVisuelle visuelle = new FrappeVisuelle(effet.id(), effet.x(), effet.y(), effet.z(), diametre,
                        Math.max(16f, effet.hauteur()), 1.4f, diametre * 4f, intensite >= 1.2f ? diametre * 3f : 0f,
                        diametre * 10f * Math.max(0.3f, intensite), false, 14, 18, duree, true)
                        .teinte(effet.couleur(), intensite).duree(duree);
                visuelle.avancer(effet.age());
                frappe(visuelle);
            }
            case ProtocoleVfx.G_VAGUE -> {
                float hauteur = Math.max(4f, effet.hauteur());
                // Length is 2.75 × height clamped to 60..200, so height 40 gives 110. The origin
                // is moved back by that length along the direction. The speed covers longueur +
                // rayon over the duration: 220 over 100 ticks is 2.2 per tick.
                float longueur = Math.max(60f, Math.min(200f, hauteur * 2.75f));
                float rayon = longueur;
                // The 1e-6 floor avoids a division by zero when the direction is (0, 0).
                float mesure = (float) Math.max(1e-6, Math.hypot(effet.dirX(), effet.dirZ()));
                float dx = effet.dirX() / mesure, dz = effet.dirZ() / mesure;
                VagueModele onde = new VagueModele(effet.id(), effet.x() - dx * longueur, effet.z() - dz * longueur,
                        (float) effet.y(), dx, dz, Math.max(16f, effet.taille()), hauteur, (longueur + rayon) / duree,
                        longueur, rayon, false).teinte(effet.couleur(), intensite);
                // Replays one wave tick per tick of age, so a late packet resumes the wave where
                // it would be.
                for (int i = 0; i < effet.age(); i++) onde.tick();
                vague(onde);
            }
            case ProtocoleVfx.G_BOULE_DE_FEU, ProtocoleVfx.G_EXPLOSION -> {
                // Type 3 keeps the packet direction and type 4 zeroes it; an existing fire with
                // the same id is replaced, not duplicated.
                boolean boule = effet.genre() == ProtocoleVfx.G_BOULE_DE_FEU;
                feux.removeIf(visuel -> visuel.id == effet.id());
                FeuVisuel feu = new FeuVisuel(effet.id(), boule ? FeuVisuel.BOULE : FeuVisuel.EXPLOSION,
                        effet.x(), effet.y(), effet.z(), boule ? effet.dirX() : 0, boule ? effet.dirY() : 0,
                        boule ? effet.dirZ() : 0, effet.taille(), effet.hauteur(), duree)
                        .teinte(effet.couleur(), intensite);
                feu.avancer(effet.age());
                // Once more than 12 fires exist, the oldest are dropped first.
                feux.add(feu);
                while (feux.size() > 12) feux.remove(0);
            }
            case ProtocoleVfx.G_FUMEE, ProtocoleVfx.G_BROUILLARD -> {
                boolean brouillard = effet.genre() == ProtocoleVfx.G_BROUILLARD;
                feux.removeIf(visuel -> visuel.id == effet.id());
                // A non-positive duration means practically endless (1,000,000 ticks) until arret
                // stops it.
                int dureeVolume = effet.duree() <= 0 ? 1_000_000 : effet.duree();
                FeuVisuel feu = new FeuVisuel(effet.id(), brouillard ? FeuVisuel.BROUILLARD : FeuVisuel.FUMEE,
                        effet.x(), effet.y(), effet.z(), brouillard ? 0.0175f : effet.dirX(), 0f, brouillard ? 0.01f : effet.dirZ(),
                        Math.max(0.3f, effet.taille()), Math.max(0.5f, effet.hauteur()), dureeVolume);
                // Colour 0 means none was sent, so each type gets its own default grey; the packed
                // 0xRRGGBB value is split into 0..1 channels.
                int rgb = effet.couleur() != 0 ? effet.couleur() : (brouillard ? 0xB8C0C8 : 0x8A8682);
                feu.r = ((rgb >> 16) & 255) / 255f;
                feu.g = ((rgb >> 8) & 255) / 255f;
                feu.b = (rgb & 255) / 255f;
                feu.intensite = 1f;
                if (brouillard) {
                    // For type 6, a positive dirX is used as demiZ, otherwise taille is; dirZ
                    // above 0.5 sets dehors to 1.
                    feu.demiZ = effet.dirX() > 0f ? effet.dirX() : effet.taille();
                    feu.densite = Math.max(0.05f, Math.min(3f, effet.intensite() > 0f ? effet.intensite() : 1f));
                    feu.dehors = effet.dirZ() > 0.5f ? 1f : 0f;
                } else {
                    feu.densite = Math.max(0.05f,
                            Math.min(3f, effet.intensite() > 0f ? effet.intensite() : 1f));
                    // The test runs the other way from type 6: dirY above 0.5 gives dehors 0.
                    feu.dehors = effet.dirY() > 0.5f ? 0f : 1f;
                }
                feu.avancer(effet.age());
                feux.add(feu);
                while (feux.size() > 12) feux.remove(0);
            }
            // Unknown types are ignored.
            default -> {}
        }
    }

    /** Arrête un effet piloté (ou tous avec id=0). */
    public void arret(int id) {
        // Id 0 acts as a wildcard: it stops every fire, the wave and every strike.
        if (id == 0) {
            for (FeuVisuel feu : feux) feu.arreter();
            if (vague != null) vague.etat(vague.front, 2);
            // Closing time can only move earlier, to the current time at the latest, never later.
            for (FrappeVisuelle visuelle : frappes) visuelle.tFermeture = Math.min(visuelle.fermeture(), visuelle.t);
            return;
        }
        for (FeuVisuel feu : feux) if (feu.id == id) feu.arreter();
        if (vague != null && vague.id == id) vague.etat(vague.front, 2);
        for (FrappeVisuelle visuelle : frappes) if (visuelle.id == id) visuelle.tFermeture = Math.min(visuelle.fermeture(), visuelle.t);
    }

    /** Secousse locale demandée par le serveur. */
    public void secousseServeur(float force, int dureeTicks) {
        // Force is clamped to 0..1 before it reaches the shake.
        secousse.ajouter(Math.max(0f, Math.min(1f, force)));
    }

    /** Feux à dessiner cette frame. */
    public List<FeuVisuel> feux() { return feux; }

    /** Sons à jouer ce tick (sons retardés arrivés) ; vide la liste. */
    public List<Son> sonsAJouer() {
        // Returns a copy and then clears the list, so the caller's list is unaffected by later
        // ticks.
        List<Son> copie = new ArrayList<>(sons);
        sons.clear();
        return copie;
    }

    /** Retarde un son du temps de propagation à 343 m/s sur la distance donnée. */
    private void sonRetarde(Son son, double distance) {
        sonsEnAttente.add(son);
        // The due tick uses 20 ticks per second: a sound 686 away arrives 686 / 343 × 20 = 40
        // ticks later.
        sonsDates.add(new long[] {ticks + Math.round(distance / 343.0 * 20)});
    }

    /** Une nouvelle vague remplace l'actuelle. */
    public void vague(VagueModele nouvelle) { this.vague = nouvelle; }

    /** Met à jour l'état de la vague d'id donné. */
    public void vagueEtat(int id, float force01, int physique) {
        if (vague != null && vague.id == id) vague.etat(force01, physique);
    }

    public VagueModele vague() { return vague; }

    /**
     * Resets the wave, fires, filter, strikes, charge, shatter, flash and chroma at once; shake,
     * queued sounds and recoil are not touched.
     */
    public void toutArreter() {
        vague = null;
        feux.clear();
        filtre.poser(0, 0f, 0, 1);
        frappes.clear();
        charge = -1f;
        briseDebut = -1e9f;
        chromaPrec = 0f; chroma = 0f; flashPrec = 0f; flash = 0f;
    }

    /* ─── déclencheurs ───────────────────────────────────────────── */

    public void frappe(FrappeVisuelle visuelle) {
        // une seule instance par id et par origine (serveur ou locale).
        frappes.removeIf(autre -> autre.id == visuelle.id && autre.duServeur == visuelle.duServeur);
        frappes.add(visuelle);
        if (visuelle.tireur) {
            // notre propre tir : recul visuel immédiat de l'arme, et charge relâchée.
            reculDebut = ticks;
            charge = -1f;
        }
    }

    /** Recale une frappe serveur sur un jalon serveur (3 = fermeture du faisceau, 4 = fin) à l'instant donné. */
    public void jalon(int id, int quoi, int tServeur) {
        for (FrappeVisuelle visuelle : frappes) {
            if (visuelle.id == id && visuelle.duServeur) {
                // Local time snaps to the server only when it is off by more than 2 ticks, so
                // small drift causes no jump: t 30.5 against 32 is kept, t 28 against 32 becomes
                // 32.
                if (Math.abs(visuelle.t - tServeur) > 2f) visuelle.t = tServeur;
                switch (quoi) {
                    case ProtocoleVfx.JALON_FERMETURE -> visuelle.tFermeture = tServeur;
                    case ProtocoleVfx.JALON_FIN -> visuelle.tFin = tServeur;
                    default -> {}
                }
            }
        }
    }

    public void charge(float pourcentage, double x, double y, double z, boolean valide, float rayonBasVisee) {
        // Charge is clamped to 0..1, and -1 means no aim; updating derniereCharge stops tick from
        // cancelling it.
        charge = Math.max(0f, Math.min(1f, pourcentage));
        cibleX = x; cibleY = y; cibleZ = z; cibleValide = valide; rayonVisee = rayonBasVisee;
        derniereCharge = ticks;
    }

    public void finCharge() { charge = -1f; }

    /* ─── simulation ─────────────────────────────────────────────── */

    /**
     * Avance d'un tick. {@code px,py,pz} = position joueur (pour distances). Déclenche flash/chroma/secousse à l'impact
     * de chaque frappe, et les autres effets.
     */
    public void tick(double px, double py, double pz, boolean abrite) {
        ticks++;
        // Saves the previous values so remplir can interpolate between the last two ticks with
        // partTick.
        flashPrec = flash; chromaPrec = chroma; chargePrec = charge;

        // charge non rafraîchie = joueur a relâché.
        if (charge >= 0f && ticks - derniereCharge > 10) charge = -1f;

        // décroissance
        if (ticks > finFlashTenu) flash *= 0.62f;
        // Chroma decays by 0.88 every tick; the flash decays by 0.62 only after finFlashTenu, so
        // an impact flash holds through the following tick.
        chroma *= 0.88f;
        secousse.tick();

        // viseeCible is this tick's minimum shake: up to 0.32 at full charge, possibly raised by
        // the approaching wave.
        float viseeCible = 0f;
        if (charge > 0f) viseeCible = Math.max(viseeCible, 0.32f * charge);

        // vague : plancher de secousse à l'approche du front, secousse au passage
        if (vague != null) {
            vague.tick();
            double[] local = vague.local(px, py, pz);
            // dep is local[0] minus the front; only a player within half the width plus 40 on
            // local[2] is affected, and only while the wave is visible.
            double dep = local[0] - vague.front;
            if (Math.abs(local[2]) < vague.largeur * 0.5 + 40.0 && vague.opacite > 0f) {
                if (dep > -15) viseeCible = Math.max(viseeCible,
                        0.55f * Math.min(1.5f, vague.intensite) * VagueModele.lisse(140, 10, (float) dep) * vague.opacite);
                // passeSurCamera limits the full shake to one per wave: the first tick with dep ≤
                // 0 and local[1] below the crest plus 2.
                if (!vague.passeSurCamera && dep <= 0 && local[1] < vague.creteCentrale(vague.front) + 2f) {
                    vague.passeSurCamera = true; // secousse UNIQUE au passage sur la caméra
                    secousse.ajouter(1f);
                }
            }
            if (vague.finie()) vague = null;
        }
        // The floor is set after the wave has had its say, so it uses the higher of the charge and
        // wave values.
        secousse.plancher(viseeCible);

        // impacts (une seule fois chacun, quand le temps passe le point d'impact)
        for (FrappeVisuelle visuelle : frappes) {
            float precedent = visuelle.t;
            visuelle.t += 1f;
            // Testing the crossing against the previous time fires each impact once; impactVu
            // stops a replay if jalon later moves t back.
            if (!visuelle.impactVu && precedent < visuelle.tImpact && visuelle.t >= visuelle.tImpact) {
                visuelle.impactVu = true;
                double d = visuelle.distance(px, py, pz);
                if (d <= visuelle.distanceFlash) {
                    // Strength is 1 within 40, then falls linearly toward distanceFlash with a
                    // floor of 0.35. With distanceFlash 200 and d 120 it is 1 − 80/160 = 0.5. The
                    // 0.001 avoids dividing by zero when distanceFlash is 40.
                    float v = d < 40 ? 1f : (float) Math.max(0.35, 1.0 - (d - 40) / (visuelle.distanceFlash - 40 + 0.001));
                    if (abrite) v *= 0.25f; // la couverture étouffe la lumière
                    flash = Math.max(flash, v);
                    finFlashTenu = ticks + 1;
                    secousse.ajouter(0.25f * v);
                }
                // Chroma applies at any distance, with at least 0.2 of its 0.014 peak, that is
                // 0.0028.
                chroma = Math.max(chroma, (float) (0.014 * Math.max(0.2, 1.0 - d / Math.max(1.0, visuelle.distanceFlash))));
            }
            // onde locale : seulement quand le serveur ne rend pas la vague de cette frappe.
            if (ondeParServeur && visuelle.duServeur) continue;
            // l'onde arrive quand son front atteint le joueur.
            double d2 = visuelle.distance(px, py, pz);
            // Fires once, when the wave radius reaches the player and only within 1.5 ×
            // distanceBrise. It shatters only inside distanceBrise. Beyond that, s turns negative
            // and onde clamps it to 0.
            if (!visuelle.ondeLocaleVue && visuelle.t >= visuelle.tImpact
                    && (double) visuelle.rayonOnde(visuelle.t) >= d2
                    && d2 <= visuelle.distanceBrise * 1.5) {
                visuelle.ondeLocaleVue = true;
                boolean brise = d2 <= visuelle.distanceBrise;
                float s = (float) (1.0 - d2 / Math.max(1f, visuelle.distanceBrise));
                onde(brise, s);
            }
        }

        // Finished strikes are removed only after their impact and wave checks for this tick.
        frappes.removeIf(visuelle -> visuelle.finie(visuelle.t));
        filtre.tick();
        // feux : sons retardés par la distance, flash immédiat, secousse à l'arrivée du son.
        for (FeuVisuel feu : feux) {
            feu.tick();
            // Distance at the fire's current time; it sets both the sound delay and the light and
            // shake falloff.
            double dist = feu.distance(px, py, pz, feu.t);
            // Genre 0 is the only genre with flash and shake; sonJoue makes its sounds and flash
            // happen a single time.
            if (!feu.sonJoue && feu.genre == FeuVisuel.EXPLOSION) {
                feu.sonJoue = true;
                float echelle = Math.min(1.5f, feu.taille / 8f);
                sonRetarde(new Son("explosion", feu.x, feu.y, feu.z, 4.0f * echelle, 0.55f), dist);
                sonRetarde(new Son("tonnerre", feu.x, feu.y, feu.z, 3.0f * echelle, 0.5f), dist);
                // Light falls linearly to 0 at 14 × size, so size 8 at distance 56 gives 0.5, then
                // scaled by intensity capped at 1.
                float lum = (float) Math.max(0, 1 - dist / (feu.taille * 14.0)) * Math.min(1f, feu.intensite);
                if (abrite) lum *= 0.25f;
                flash = Math.max(flash, 0.55f * lum);
                chroma = Math.max(chroma, 0.008f * lum);
            }
            if (!feu.sonJoue && feu.genre == FeuVisuel.BOULE) {
                feu.sonJoue = true;
                sonRetarde(new Son("souffle", feu.x, feu.y, feu.z, 2.0f, 0.7f), dist);
            }
            // Shake waits until the fire's age reaches the sound travel time, e.g. 30 ticks at
            // 514.5 away. It fades to 0 at 12 × size, and values of 0.02 or less are skipped.
            if (!feu.secousseVue && feu.genre == FeuVisuel.EXPLOSION && feu.t >= dist / 343.0 * 20) {
                feu.secousseVue = true;
                float f = (float) Math.max(0, 1 - dist / (feu.taille * 12.0)) * feu.intensite;
                if (f > 0.02f) secousse.ajouter(Math.min(1f, 0.25f + 0.75f * f));
            }
            // Genre 1 queues its closing sound on the tick it reports finished, just before the
            // removal below drops it.
            if (feu.genre == FeuVisuel.BOULE && feu.finie()) {
                // fracas en fin de vie, retardé par la distance.
                sonRetarde(new Son("explosion", feu.centre(feu.t)[0], feu.centre(feu.t)[1], feu.centre(feu.t)[2],
                        1.5f, 1.0f), dist);
            }
        }
        feux.removeIf(FeuVisuel::finie);
        // sons retardés : ceux dont la date est passée partent au mix
        for (int i = sonsEnAttente.size() - 1; i >= 0; i--) {
            if (sonsDates.get(i)[0] <= ticks) {
                sons.add(sonsEnAttente.remove(i));
                sonsDates.remove(i);
            }
        }
    }

    public long ticks() { return ticks; }

    /** Au repos complet → le rendu s'éteint. Dépend des frappes, de la vague, des feux et du filtre écran. */
    public boolean actif() { return actifFrappe() || vague != null || !feux.isEmpty() || filtre.actif(); }
    /** Effets de frappe ou de visée encore visibles. */
    public boolean actifFrappe() {
        // Small thresholds treat the decaying flash, chroma and shake as finished once they are
        // negligible.
        return !frappes.isEmpty() || charge >= 0f || flash > 0.002f || chroma > 0.0003f
                || briseActive(0f) || secousse.niveau() > 0.001f;
    }

    private boolean briseActive(float partTick) {
        // Age in seconds since the shatter began; false before it starts and once DUREE_BRISE has
        // passed.
        float t = (ticks + partTick - briseDebut) / 20f;
        return t >= 0f && t < DUREE_BRISE;
    }

    /** Bris d'écran ou flash en cours. */
    public boolean ecranActif(float partTick) { return briseActive(partTick) || flash > 0.002f; }

    public int nombreFrappes() { return frappes.size(); }

    /** Remplit l'état de la frame à partir des états locaux. */
    public void remplir(Etat etat, float partTick, double camX, double camY, double camZ, float aspect, float echelle) {
        // Seconds at 20 ticks per second, including the partial tick.
        etat.temps = (ticks + partTick) / 20f;
        etat.niveau = qualite.rang;
        etat.aspect = aspect;
        etat.echelle = echelle;

        float flashLisse = lerp(flashPrec, flash, partTick);
        float chromaLisse = lerp(chromaPrec, chroma, partTick);
        // Stays -1 when there is no charge; a chargePrec of -1 counts as 0, so a fresh charge
        // ramps up instead of jumping.
        float chargeLisse = charge >= 0f ? lerp(Math.max(0f, chargePrec), charge, partTick) : -1f;
        float vignette = 0f;
        float teinteA = 0f;
        if (chargeLisse >= 0f) {
            vignette = 0.45f * chargeLisse;
            // Charge darkens the edges by up to 0.45 and adds chroma that grows with its square,
            // 0.0025 at full charge.
            chromaLisse = Math.max(chromaLisse, 0.0025f * chargeLisse * chargeLisse);
        }
        for (FrappeVisuelle visuelle : frappes) {
            // avant l'impact : vignette et teinte bleutée montent en 4 ticks (tireur ou frappe proche).
            float p = visuelle.t + partTick;
            // Only strikes between spawn and impact drive this pre-impact look, and only if they
            // are ours or within 90 of the camera. f ramps from 0 to 1 over 4 ticks, so p = 2
            // gives a vignette of 0.275.
            if (p < 0f || p >= visuelle.tImpact) continue;
            if (!visuelle.tireur && visuelle.distance(camX, camY, camZ) >= 90.0) continue;
            float f = p < 4f ? p / 4f : 1f;
            vignette = Math.max(vignette, 0.55f * f);
            teinteA = Math.max(teinteA, 0.35f * f);
        }
        etat.flash = Math.min(1f, flashLisse);
        etat.chroma = chromaLisse;
        etat.exposition = 1.0f + 0.35f * flashLisse;
        etat.vignette = vignette;
        etat.teinte[0] = 0.72f; etat.teinte[1] = 0.88f; etat.teinte[2] = 1.05f; etat.teinte[3] = teinteA;

        etat.seuil = 0.88f;
        etat.genou = 0.08f;
        // Halo strength is divided by the quality's number of halo levels.
        etat.intensiteHalo = 1.1f / qualite.niveauxHalo;
        etat.intensiteRayon = 1.0f;

        float briseT = (ticks + partTick - briseDebut) / 20f;
        if (briseT >= 0f && briseT < DUREE_BRISE) {
            etat.brise[0] = briseT; etat.brise[1] = briseGraine;
            etat.brise[2] = briseCx; etat.brise[3] = briseCy;
            int rangees = qualite.rangeesEclats;
            // Shard columns follow the aspect ratio, at least 2; 5 rows at 16:9 gives round(8.89)
            // = 9 columns.
            etat.brise2[0] = Math.max(2, Math.round(rangees * aspect)); etat.brise2[1] = rangees;
            etat.brise2[2] = briseForce; etat.brise2[3] = DUREE_BRISE;
        } else {
            // A negative age marks that no shatter is running.
            etat.brise[0] = -1f;
            etat.brise2[3] = DUREE_BRISE;
        }
        // pas de décalage UV de secousse
        etat.secousseUv[0] = 0f;
        etat.secousseUv[1] = 0f;

        // les MAX_RENDUES frappes les plus proches de la caméra
        List<FrappeVisuelle> ordonnees = new ArrayList<>(frappes);
        // Sorts a copy so frappes keeps its order; only the nearest MAX_RENDUES are written.
        ordonnees.sort(Comparator.comparingDouble(visuelle -> visuelle.distance(camX, camY, camZ)));
        int nombre = Math.min(MAX_RENDUES, ordonnees.size());
        etat.nombre = nombre;
        for (int i = 0; i < nombre; i++) {
            FrappeVisuelle visuelle = ordonnees.get(i);
            float p = visuelle.t + partTick;
            etat.pos[i][0] = (float) (visuelle.x - camX);
            etat.pos[i][1] = (float) (visuelle.y - camY);
            etat.pos[i][2] = (float) (visuelle.z - camZ);
            etat.pos[i][3] = visuelle.rayon;
            etat.rayon[i][0] = visuelle.intensiteRayon(p);
            etat.rayon[i][1] = visuelle.rayonFaisceau(p);
            etat.rayon[i][2] = visuelle.hauteur;
            etat.rayon[i][3] = visuelle.pilote(p);
            etat.onde[i][0] = visuelle.rayonOnde(p);
            etat.onde[i][1] = visuelle.forceOnde(p);
            etat.onde[i][2] = visuelle.chaleur(p);
            etat.onde[i][3] = visuelle.lueurSol(p);
            etat.couleur[i][0] = visuelle.r; etat.couleur[i][1] = visuelle.g; etat.couleur[i][2] = visuelle.b; etat.couleur[i][3] = visuelle.intensite;
        }
        // Unused slots are zeroed so values from earlier frames do not remain.
        for (int i = nombre; i < MAX_RENDUES; i++) {
            Arrays.fill(etat.pos[i], 0f); Arrays.fill(etat.rayon[i], 0f);
            Arrays.fill(etat.onde[i], 0f); Arrays.fill(etat.couleur[i], 0f);
        }
        // sans frappe, l'emplacement 0 porte le rayon de visée.
        if (nombre == 0) etat.pos[0][3] = rayonVisee;
        // Aiming is shown only while a charge is active and the target is valid; cible[3] holds
        // the interpolated charge, or 0 when there is none.
        etat.viseeActive = chargeLisse >= 0f && cibleValide;
        etat.cible[0] = (float) (cibleX - camX);
        etat.cible[1] = (float) (cibleY - camY);
        etat.cible[2] = (float) (cibleZ - camZ);
        etat.cible[3] = Math.max(0f, chargeLisse);

        etat.actif = actif();
        etat.ecranActif = ecranActif(partTick);
    }

    /** Décalages de l'arme en 1re personne : tremblement pendant la charge et recul du tir.
     *  Renvoie {@code {dx, dy, dz, tiltDeg, lateralDeg}}. */
    public float[] arme(float partTick) {
        float t = (ticks + partTick) / 20f;
        // Jitter grows with the square of the charge. The recoil kick rises fast (rate 2.5),
        // decays with a 5-tick constant and stops after 40 ticks. Five ticks after firing, the
        // kick is about e^-1 ≈ 0.37, adding 0.08 to dz and 6.6° of tilt.
        float v = charge >= 0f ? Math.max(0f, charge) : 0f;
        float jitterAmp = 0.006f * v * v;
        float trembleX = (float) Math.sin(t * 61f) * jitterAmp;
        float trembleY = (float) Math.sin(t * 47f + 1.3) * jitterAmp;
        float depuis = (ticks + partTick) - reculDebut;
        float kick = (depuis >= 0f && depuis < 40f)
                ? (float) (Math.exp(-depuis / 5.0) * (1 - Math.exp(-depuis * 2.5))) : 0f;
        float dz = 0.22f * kick - 0.02f * v;
        float tilt = 18f * kick + 1.5f * v * (float) Math.sin(t * 9f);
        float lateral = 2.5f * v * (float) Math.sin(t * 13f);
        return new float[] {trembleX, trembleY, dz, tilt, lateral};
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
