/*
 * Tracks one cosmetic wearer on the client. Each call to tick reads the entity's position to
 * derive smoothed speed and heading, vertical speed, ground and air state, decaying jump and
 * landing pulses and a head-position trail. It then ticks each worn item's state with this wearer.
 * porter replaces the worn items from a server packet and reuses states whose item is unchanged.
 * evenement arms countdown timers, and tick lowers each of them by one per call.
 */
package fun.sollevia.frappemod.cosmetiques;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Un porteur de cosmétiques côté client : ses objets portés et l'état de mouvement
 * lu sur son entité à chaque tick.
 */
final class Porteur {
    final int entite;
    int options;
    /**
     * Keyed by item family, so a wearer holds at most one item per family.
     */
    final Map<Integer, Etat> objets = new HashMap<>();

    // Physique lue sur l'entité.
    double x = Double.NaN, y, z;
    float vitesse;
    float vy;
    float vitesseVehicule; // vitesse lissée quand le porteur est sur un véhicule, 0 sinon
    float dirX, dirZ = 1;
    boolean sol = true, accroupi, vol, vehicule;
    int ticksAir, ticksImmobile;
    int ticks; // horloge du porteur
    float saut, reception;
    int victoire, arrivee, emote, emoteId, palier, palierFamille, turbo;
    /** Les dernières positions de la tête (x,y,z), la plus récente en tête. */
    final float[] histo = new float[36];
    final List<Porteur> proches = new ArrayList<>();
    int absent;

    Porteur(int entite) {
        this.entite = entite;
    }

    boolean vitrine() {
        return (options & ProtocoleCosmetiques.O_VITRINE) != 0;
    }

    /** Les paquets : options du porteur + ses objets (les états inchangés sont réutilisés). */
    void porter(int options, List<ProtocoleCosmetiques.Objet> recus) {
        this.options = options;
        // Copied before clearing so unchanged items can find their previous state.
        Map<Integer, Etat> anciens = new HashMap<>(objets);
        objets.clear();
        for (var objet : recus) {
            var ancien = anciens.get(objet.famille());
            // A state is reused only when the whole item is equal; otherwise a new one is created,
            // and a null from creer leaves the family out.
            if (ancien != null && ancien.objet.equals(objet)) {
                objets.put(objet.famille(), ancien);
                continue;
            }
            var etat = Cosmetiques.creer(objet);
            if (etat != null) objets.put(objet.famille(), etat);
        }
    }

    /** Un tick : physique lue sur l'entité, puis tick de chaque objet porté. */
    void tick(Entity porteur) {
        ticks++;
        double nx = porteur.getX(), ny = porteur.getY(), nz = porteur.getZ();
        if (Double.isNaN(x)) {
            x = nx;
            y = ny;
            z = nz;
        }
        // Horizontal distance per tick times 20 ticks per second gives blocks per second, e.g. 0.2
        // blocks in one tick gives 4.
        float brute = (float) (Math.hypot(nx - x, nz - z) * 20);
        if (brute > 60) brute = 0; // déplacement trop grand : téléportation, ignorée
        // Moves 35% of the way toward the raw speed each tick.
        vitesse += (brute - vitesse) * 0.35f; // lissage
        // The threshold also keeps n away from zero before the division.
        if (brute > 0.3f) { // direction lissée, seulement en mouvement
            float n = (float) Math.hypot(nx - x, nz - z);
            dirX += ((float) (nx - x) / n - dirX) * 0.3f;
            dirZ += ((float) (nz - z) / n - dirZ) * 0.3f;
        }
        // The vertical change per tick is scaled to blocks per second, like the horizontal speed.
        vy = (float) (ny - y) * 20;
        x = nx;
        y = ny;
        z = nz;
        // Au sol si l'entité le dit, ou si elle bouge peu verticalement et qu'un bloc est juste dessous.
        boolean auSol = porteur.onGround()
                || Math.abs(vy) < 0.6f && !porteur.level().noCollision(porteur,
                porteur.getBoundingBox().move(0, -0.08, 0));
        if (!auSol && sol && vy > 1.5f) saut = 1; // décollage
        if (auSol && !sol && ticksAir > 4)
            reception = Math.min(1f, 0.4f + ticksAir / 25f); // atterrissage après un vrai vol
        ticksAir = auSol ? 0 : ticksAir + 1;
        sol = auSol;
        // The pulses decay every tick, so they fade out without being reset.
        saut *= 0.9f;
        reception *= 0.86f;
        accroupi = porteur.isCrouching();
        vol = porteur instanceof LivingEntity ll && ll.isFallFlying(); // vol aux élytres
        vehicule = porteur.getVehicle() != null;
        vitesseVehicule = vehicule ? vitesse : 0;
        // Counts consecutive ticks spent almost still on the ground and resets on any movement or
        // airtime.
        ticksImmobile = vitesse < 0.3f && sol ? ticksImmobile + 1 : 0;
        if (victoire > 0) victoire--;
        if (arrivee > 0) arrivee--;
        if (emote > 0) emote--;
        if (palier > 0) palier--;
        if (turbo > 0) turbo--;
        // Shifts the trail by one position and drops the oldest before the newest is written at
        // the front.
        System.arraycopy(histo, 0, histo, 3, histo.length - 3);
        histo[0] = (float) nx;
        histo[1] = (float) (ny + porteur.getEyeHeight()); // la tête, pas les pieds
        histo[2] = (float) nz;
        // On the first tick every slot is filled with the current head position, so the trail does
        // not stretch from the origin.
        if (ticks == 1) for (int i = 3; i < histo.length; i++) histo[i] = histo[i % 3];
        // Items tick last, so they see this tick's movement state.
        for (var etat : objets.values()) etat.tick(this, porteur);
    }

    /** Une impulsion du serveur (victoire, arrivée, emote, turbo, palier). */
    void evenement(int type, int parametre) {
        // Durations are in ticks and are counted down in tick; unknown types are ignored.
        switch (type) {
            case ProtocoleCosmetiques.E_VICTOIRE -> victoire = 100;
            case ProtocoleCosmetiques.E_ARRIVEE -> arrivee = 50;
            case ProtocoleCosmetiques.E_EMOTE -> {
                emote = 40;
                emoteId = parametre;
            }
            case ProtocoleCosmetiques.E_TURBO -> turbo = 30;
            case ProtocoleCosmetiques.E_PALIER -> {
                palier = 60;
                palierFamille = parametre;
            }
        }
    }

    /** Nuit : toujours dans une dimension sans ciel, sinon selon l'assombrissement du ciel. */
    static boolean nuit(Minecraft mc) {
        if (mc.level == null) return false;
        if (!mc.level.dimensionType().hasSkyLight()) return true;
        // A sky darkening of 5 or more counts as night.
        return mc.level.getSkyDarken() >= 5;
    }

}
