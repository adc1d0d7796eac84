/*
 * Plays client-side visual demos whose results are strings for the chat: a charge followed by a
 * strike on the targeted block, a tsunami wave, Sollevia engine effects and vision filters. lancer
 * sets the shared static state (t, cible, frappe), and tick advances it once per tick: first the
 * charge, then one FrappeVisuelle and sounds timed by the player's distance, until t returns to
 * -1. Effects and filters go through ordre, which encodes each message, decodes it and hands it to
 * Canal.recevoir. Every wave, effect and strike takes its id from the single counter compte.
 */
package fun.sollevia.frappemod;

import fun.sollevia.frappemod.effets.Effets;
import fun.sollevia.frappemod.effets.FrappeVisuelle;
import fun.sollevia.frappemod.effets.VagueModele;
import fun.sollevia.frappemod.reseau.Canal;
import fun.sollevia.vfx.ProtocoleVfx;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Démonstrations <em>purement visuelles</em> (aucun bloc n'est modifié) jouées côté client :
 * <ul>
 *   <li>une <b>charge</b> de {@link #CHARGE} ticks à la position visée (son qui monte) ;</li>
 *   <li>la <b>frappe</b> qui suit la charge, accompagnée de sons planifiés selon la distance ;</li>
 *   <li>un tsunami, des effets du moteur Sollevia et des filtres de vision, rejoués localement.</li>
 * </ul>
 */
final class Demo {

    /**
     * Charge length in ticks: tick sets avance = t / 50, so progress runs from 0.02 to 1.0, and
     * post-charge timings count from t - 50.
     */
    private static final int CHARGE = 50;

    private Demo() {
    }

    /**
     * lancer sets this to 0, and tick increments it before use, so the first charge tick sees 1.
     */
    private static int t = -1;                     // <0 = inactif ; 0.. = charge puis frappe en cours
    private static net.minecraft.world.phys.Vec3 cible; // point d'impact
    /**
     * Post-decremented at each use, so the ids handed out are -1, -2, -3 and so on, and no two are
     * equal.
     */
    private static int compte = -1;                // ids locaux, décroissants
    /**
     * Built at the last charge tick and set back to null by lancer.
     */
    private static fun.sollevia.frappemod.effets.FrappeVisuelle frappe;

    /** Lance la charge sur le bloc visé. Renvoie un message pour le chat. */
    static String lancer(Minecraft mc) {
        if (mc.player == null) return "Entre dans un monde d'abord.";
        // Vise le sol jusqu'à 160 blocs ; il faut toucher un bloc.
        float deltaTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Ray of up to 160 blocks from the player's view, using the frame's partial tick; the
        // false argument leaves fluids out of the hit test.
        HitResult hit = mc.player.pick(160.0D, deltaTicks, false);
        // On a miss, no state is touched, so a demo that is already running keeps going.
        if (hit.getType() != HitResult.Type.BLOCK)
            return "Vise le sol (jusqu'a 160 blocs), puis relance /frappemod demo.";
        BlockHitResult bhr = (BlockHitResult) hit;
        BlockPos p = bhr.getBlockPos();
        // Centre of the top face of the hit block, e.g. block (10, 64, -3) gives (10.5, 65.0,
        // -2.5).
        cible = new Vec3(p.getX() + 0.5D, p.getY() + 1.0D, p.getZ() + 0.5D);
        // Restarting mid-demo replaces the target and starts the charge over from zero.
        t = 0;
        frappe = null;
        son(mc, SoundEvents.BEACON_ACTIVATE, 1.2F, 1.4F);
        return "Démonstration : charge en cours (effets seulement, rien n'est détruit).";
    }

    /**
     * Lance une vague géante (« tsunami ») qui part devant le joueur, dans l'axe horizontal du regard,
     * et fonce vers lui. Le modèle de vague est posé directement côté client. Message pour le chat.
     */
    static String tsunami(Minecraft mc) {
        if (mc.player == null) return "Entre dans un monde d'abord.";
        // Direction horizontale vers laquelle le joueur regarde (la vague arrive dans son axe).
        net.minecraft.world.phys.Vec3 vue = mc.player.getViewVector(1.0F);
        float dx;
        float dz;
        // Snaps the view to its dominant horizontal axis, e.g. view (0.3, -0.2, -0.8) gives dx =
        // 0, dz = -1. A tie goes to z, and looking straight up or down gives 0 on both axes.
        if (Math.abs(vue.x) > Math.abs(vue.z)) {
            dx = (float) Math.signum(vue.x);
            dz = 0.0F;
        } else {
            dx = 0.0F;
            dz = (float) Math.signum(vue.z);
        }
        float largeur = 110.0F;
        float hauteur = 70.0F;
        float tampon = 10.0F;
        // Origin is 120 blocks (110 + 10) ahead of the player along the snapped axis.
        double ox = mc.player.getX() + dx * (largeur + tampon);
        double oz = mc.player.getZ() + dz * (largeur + tampon);
        float bas = (float) Math.floor(mc.player.getY()) - 1.0F; // juste sous les pieds du joueur
        // The direction is negated so the wave travels from its origin back toward the player.
        FrappeModClient.effets().vague(new VagueModele(compte--, ox, oz, bas, -dx, -dz,
                220.0F, 32.0F, 0.6F, largeur, hauteur, false));
        son(mc, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0F, 0.5F);
        return "Démonstration du tsunami : la vague arrive (effets seulement, rien n'est inondé).";
    }

    // ============ MOTEUR SOLLEVIA (démo locale) ============

    /** Applique un ordre (filtre/effet) localement : encodé puis relu en octets, puis remis au canal. */
    static void ordre(ProtocoleVfx.Message m) {
        // If the decoded message is empty, the order is dropped with no error.
        ProtocoleVfx.Message recu = ProtocoleVfx.lire(ProtocoleVfx.ecrire(m)).orElse(null);
        if (recu != null) Canal.recevoir(recu);
    }

    /**
     * Joue un effet du moteur Sollevia devant le joueur (point visé, ou 60 blocs devant faute de bloc).
     * Renvoie un message pour le chat.
     */
    static String effet(Minecraft mc, String type) {
        if (mc.player == null) return "Entre dans un monde d'abord.";
        float deltaTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        HitResult hit = mc.player.pick(200.0D, deltaTicks, false);
        net.minecraft.world.phys.Vec3 regard = mc.player.getViewVector(1.0F);
        // Impact point is the block hit up to 200 blocks away, otherwise a point 60 blocks along
        // the view from the eyes.
        net.minecraft.world.phys.Vec3 loin = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation() : mc.player.getEyePosition().add(regard.scale(60.0));
        // The id is taken before the switch, so unknown types and "tout" also use one up.
        int id = compte--;
        switch (type) {
            case "explosion" -> ordre(new ProtocoleVfx.Effet(id, ProtocoleVfx.G_EXPLOSION, loin.x, loin.y, loin.z,
                    0, 0, 0, 9.0F, 46.0F, 0, 280, 1.0F, 0));
            case "boule" -> {
                // The ball starts 6 blocks in front of the eyes and half a block lower, with
                // velocity 0.9 times the view vector.
                net.minecraft.world.phys.Vec3 bas = mc.player.getEyePosition().add(regard.scale(6.0))
                        .add(0, -0.5, 0);
                ordre(new ProtocoleVfx.Effet(id, ProtocoleVfx.G_BOULE_DE_FEU, bas.x, bas.y, bas.z,
                        (float) regard.x * 0.9F, (float) regard.y * 0.9F, (float) regard.z * 0.9F,
                        1.6F, 4.0F, 0, 80, 1.0F, 0));
            }
            // Both variants share this call and differ only in two arguments: 6.0 and 0 for
            // "rayon", 4.0 and 0xFF2A1A for "rayon-rouge".
            case "rayon", "rayon-rouge" -> ordre(new ProtocoleVfx.Effet(id, ProtocoleVfx.G_RAYON, loin.x, loin.y, loin.z,
                    0, -1, 0, type.equals("rayon") ? 6.0F : 4.0F, 120.0F,
                    type.equals("rayon") ? 0 : 0xFF2A1A, 100, 1.0F, 0));
            case "vague", "vague-rouge" -> {
                // Vague qui part devant le joueur, dans l'axe du regard, et le traverse.
                float dx;
                float dz;
                // Signs are the reverse of tsunami's: looking toward +x gives dx = -1, the origin
                // lands 20 blocks ahead at x + 20, and the wave moves toward -x, through the
                // player.
                if (Math.abs(regard.x) > Math.abs(regard.z)) {
                    dx = (float) -Math.signum(regard.x);
                    dz = 0;
                } else {
                    dx = 0;
                    dz = (float) -Math.signum(regard.z);
                }
                ordre(new ProtocoleVfx.Effet(id, ProtocoleVfx.G_VAGUE,
                        mc.player.getX() - dx * 20.0F, Math.floor(mc.player.getY()) - 1.0,
                        mc.player.getZ() - dz * 20.0F, dx, 0, dz, 220.0F, 32.0F,
                        type.equals("vague") ? 0 : 0x8A1010, 320, 1.0F, 0));
            }
            // Each recursive call takes its own id and sends its own order; the returned text is
            // the one for "boule".
            case "tout" -> {
                // Enchaîne l'explosion sur le point visé puis la boule devant le joueur.
                effet(mc, "explosion");
                return effet(mc, "boule");
            }
            // Unknown types send nothing and return the list of accepted names.
            default -> {
                return "Genres : explosion, boule, rayon, rayon-rouge, vague, vague-rouge, tout.";
            }
        }
        // Reached only by the cases that do not return on their own.
        return "Moteur Sollevia : " + type + " (effets seulement, rien n'est detruit).";
    }

    /** Pousse un filtre de vision par nom. Modes : 0 aucun … 5 apocalypse. */
    static String filtre(String nom) {
        // Any unknown name maps to mode 0 and is still sent, and the reply repeats the name as
        // typed.
        int mode = switch (nom) {
            case "horreur" -> ProtocoleVfx.F_HORREUR;
            case "cinema" -> ProtocoleVfx.F_CINEMA;
            case "nuit" -> ProtocoleVfx.F_NUIT;
            case "reve" -> ProtocoleVfx.F_REVE;
            case "apocalypse" -> ProtocoleVfx.F_APOCALYPSE;
            default -> ProtocoleVfx.F_AUCUN;
        };
        ordre(new ProtocoleVfx.Filtre(mode, 1.0F, 0, 40));
        return "Filtre : " + nom;
    }

    /** Avance charge, impact et sons, chaque tick. */
    static void tick(Minecraft mc) {
        Effets fx = FrappeModClient.effets();
        if (t < 0 || cible == null) return;

        // Incremented before every check, so t runs from 1 to 50 during the charge.
        t++;

        if (t <= CHARGE) {
            final float avance = t / (float) CHARGE; // 0..1
            fx.charge(avance, cible.x, cible.y, cible.z, true, 12.0F);
            // son qui monte pendant la charge
            if (t % 6 == 0) son(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 0.6F + 1.4F * avance);
            // The charge ends and the strike starts in the same tick; the return below means the
            // post-charge sounds begin at ticksFrappe = 1.
            if (t == CHARGE) {
                fx.finCharge();
                int hauteur = 106;
                float rayonImpact = 12.0F;
                float longueur = 48.0F;
                float largeurCone = 48.0F;
                int ticksConsommation = 200;
                frappe = new FrappeVisuelle(compte--, cible.x, cible.y, cible.z, rayonImpact,
                        hauteur, 1.4F, longueur, largeurCone, 120.0F, true, 14, 18, ticksConsommation, false);
                fx.frappe(frappe);
                son(mc, SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F, 2.0F);
            }
            return;
        }

        // === Post-charge : sons de l'arrivée du choc ===
        int ticksFrappe = t - CHARGE;
        // Distance from the player's current position, recomputed every tick, so the scheduled
        // arrival ticks follow the player's movement.
        net.minecraft.world.phys.Vec3 me = mc.player.position();
        double distance = me.distanceTo(cible);

        // sons planifiés autour de l'arrivée du choc
        if (ticksFrappe == 14) son(mc, SoundEvents.BEACON_ACTIVATE, 1.0F, 2.0F);
        if (ticksFrappe == 18) {
            son(mc, SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 1.4F);
            son(mc, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0F, 0.6F);
        }
        // explosion, retardée selon la distance à l'impact
        int arriveeImpact = 18 + (int) Math.round(distance / 4.0D);
        if (ticksFrappe == arriveeImpact) {
            son(mc, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.5F);
            son(mc, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0F, 0.8F);
        }
        // craquement si l'anneau de choc te rattrape
        int arriveeVague = 18 + (int) Math.round(distance / 1.4D);
        if (ticksFrappe == arriveeVague && distance <= 48.0D)
            son(mc, SoundEvents.GLASS_BREAK, 1.0F, 0.7F);

        // Au-delà de 400 ticks après la charge, la démonstration s'arrête.
        if (ticksFrappe > 400) {
            t = -1;
            cible = null;
        }
    }

    /**
     * Without a player, the sound is skipped silently.
     */
    private static void son(Minecraft mc, SoundEvent sound, float volume, float pitch) {
        if (mc.player != null) mc.player.playSound(sound, volume, pitch);
    }
}
