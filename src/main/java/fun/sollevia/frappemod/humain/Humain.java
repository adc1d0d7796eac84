package fun.sollevia.frappemod.humain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.vfx.ProtocoleVfx;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;

/**
 * Le corps humain du joueur : {@link #CAMERA} (mouvements de la caméra), {@link #BRAS}
 * (poses des bras) et {@link #PILOTE}, avec le réglage local et les ordres du serveur
 * ({@link #camera}/{@link #bras}/{@link #quitter}), qui l'emportent sur le réglage local.
 */
public final class Humain {
    private Humain() {}

    /** Les mouvements de la caméra. */
    public static final CameraHumaine CAMERA = new CameraHumaine();

    /** Les poses des bras. */
    public static final Bras BRAS = new Bras();

    /** Le pilote du joueur. */
    public static final Pilote PILOTE = new Pilote();

    /**
     * NaN means no earlier position, so the first tick gives zero displacement.
     */
    private static double xPrec = Double.NaN, zPrec;
    private static boolean mainVidePrec = true, arcPrec, arbaleteChargeePrec;
    /** Commandes du pilote pour ce tick. */
    private static float[] commandes;

    private static Path fichier;

    /** Options imposées par le serveur. */
    public static boolean sansInterface, premierePersonne;

    /** Charge le réglage local ({@code sollevia_humain.properties} dans le dossier de config). */
    public static void charger() {
        // enregistrer writes to this path, so charger must run first.
        fichier = FabricLoader.getInstance().getConfigDir().resolve("sollevia_humain.properties");
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(fichier)) {
            p.load(r);
            // Clamped to 0..3. A missing file or parse error goes to the catch and resets both
            // settings.
            CAMERA.niveauJoueur = Math.max(0, Math.min(3, Integer.parseInt(p.getProperty("camera", "1").trim())));
            // Any value other than "jeu" selects mode 1.
            BRAS.mode = "jeu".equals(p.getProperty("bras", "sollevia").trim()) ? 0 : 1;
        } catch (Exception ignore) {
            CAMERA.niveauJoueur = 1; // valeurs par défaut
            BRAS.mode = 1;
        }

    }

    /** Enregistre le réglage local. */
    public static void enregistrer() {
        Properties p = new Properties();
        p.setProperty("camera", String.valueOf(CAMERA.niveauJoueur));
        p.setProperty("bras", BRAS.mode == 1 ? "sollevia" : "jeu");
        try {
            Files.createDirectories(fichier.getParent());
            try (Writer w = Files.newBufferedWriter(fichier)) {
                p.store(w, "Sollevia : camera humaine (0 comme le jeu, 1 doux, 2 normal, 3 fort) et bras (sollevia ou jeu)");
            }
        } catch (Exception e) {
            FrappeModClient.LOG.warn("[frappe_orbitale] reglage du corps non enregistre : {}", e.toString());
        }
    }

    /**
     * Réglages imposés par le serveur, avec options : bit 0 {@link #sansInterface},
     * bit 1 {@link #premierePersonne}.
     */
    public static void camera(int niveau, int bras, int options) {
        boolean avant = sansInterface;
        sansInterface = (options & ProtocoleVfx.C_SANS_INTERFACE) != 0;
        // The HUD follows the option only when it changes, so the player's own F1 stands otherwise.
        if (sansInterface != avant) Minecraft.getInstance().options.hideGui = sansInterface;
        premierePersonne = (options & ProtocoleVfx.C_PREMIERE_PERSONNE) != 0;
        camera(niveau, bras);
    }

    /**
     * Réglages imposés par le serveur : 255 rend la main au réglage local.
     */
    public static void camera(int niveau, int bras) {
        // 255 hands control back to the local setting (-1). Other values are capped: 7 gives 3.
        CAMERA.niveauServeur = niveau == 255 ? -1 : Math.min(3, niveau);
        BRAS.modeServeur = bras == 255 ? -1 : Math.min(1, bras);
    }

    /** Pose des bras (bornée à 0..3) et geste (1 coup, 2 tir, 3 sortie d'arme) imposés
     *  par le serveur. */
    public static void bras(int pose, int geste) {
        BRAS.poseServeur = Math.max(0, Math.min(3, pose));
        BRAS.geste(geste);
        // Server shots kick 3.5. A local bow kicks 2.5 and a crossbow 4.5.
        if (geste == 2) CAMERA.reculer(3.5f);
        if (geste == 1) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        }
    }

    /** Fin de session : les réglages reviennent au local et le pilote s'arrête. */
    public static void quitter() {
        CAMERA.niveauServeur = -1;
        BRAS.modeServeur = -1;
        BRAS.poseServeur = 0;
        if (sansInterface) Minecraft.getInstance().options.hideGui = false;
        sansInterface = false;
        premierePersonne = false;
        // An all-zero order stops the pilot.
        PILOTE.ordre(0, 0, 0, 0, 0, 0);
    }

    /** Appelé à chaque tick client. */
    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) return;
        // Re-applied every tick, so the player cannot stay out of first person while it is
        // imposed.
        if (premierePersonne && !mc.options.getCameraType().isFirstPerson()) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        double dx = Double.isNaN(xPrec) ? 0 : p.getX() - xPrec;
        double dz = Double.isNaN(xPrec) ? 0 : p.getZ() - zPrec;
        // A move over 4 blocks in one tick is treated as a teleport and zeroed so the camera does
        // not jolt.
        if (Math.abs(dx) > 4 || Math.abs(dz) > 4) { dx = 0; dz = 0; } // téléportation
        xPrec = p.getX();
        zPrec = p.getZ();
        CAMERA.tick(dx, dz, p.getDeltaMovement().y, p.onGround(), p.isSprinting(),
            p.getAbilities().flying || p.isSpectator(), p.getYRot(), p.getXRot());
        ItemStack dd = p.getMainHandItem();
        int pose = BRAS.pose(dd.is(ItemTags.SWORDS), dd.is(Items.BOW) || dd.is(Items.CROSSBOW));
        BRAS.tick(p.onGround(), pose);
        boolean vide = dd.isEmpty();
        // Fires the draw gesture only when the main hand goes from empty to holding something.
        if (mainVidePrec && !vide) BRAS.geste(3); // sortie d'arme
        mainVidePrec = vide;
        // A bow counts as drawn only after more than 5 ticks. Releasing after that fires the shot
        // gesture.
        boolean arc = p.isUsingItem() && p.getUseItem().is(Items.BOW) && p.getTicksUsingItem() > 5;
        if (arcPrec && !p.isUsingItem()) { BRAS.geste(2); CAMERA.reculer(2.5f); } // flèche relâchée
        arcPrec = arc;
        // arbalète tirée
        boolean charge = dd.is(Items.CROSSBOW) && CrossbowItem.isCharged(dd);
        // A shot means charged then uncharged while still holding the crossbow; switching items
        // fires nothing.
        if (arbaleteChargeePrec && !charge && dd.is(Items.CROSSBOW)) { BRAS.geste(2); CAMERA.reculer(4.5f); }
        arbaleteChargeePrec = charge;
        // pilote actif : orientation et coups viennent de ses commandes
        commandes = null;
        if (PILOTE.actif()) {
            commandes = PILOTE.commandes(p.getX(), p.getY(), p.getZ(), p.getEyeY(),
                p.getYRot(), p.getXRot());
            // NaN means no target on that axis. Yaw moves 14° per tick when commandes[2] > 0.5,
            // else 9°.
            if (!Float.isNaN(commandes[3])) {
                float pas = commandes[2] > 0.5f ? 14 : 9;
                p.setYRot(Pilote.approcher(p.getYRot(), commandes[3], pas));
            }
            if (!Float.isNaN(commandes[4]))
                p.setXRot(Math.max(-89, Math.min(89,
                    Pilote.approcher(p.getXRot(), commandes[4], 6))));
            p.setYHeadRot(p.getYRot());
            // Plays every pending strike this tick, counting frappes down to 0.
            for (; PILOTE.frappes > 0; PILOTE.frappes--)
                p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        }
    }

    /** Les commandes du pilote de ce tick (null hors pilotage). */
    public static float[] commandesPilote() { return PILOTE.actif() ? commandes : null; }

    /** La caméra remplace-t-elle le balancement du jeu ? */
    public static boolean remplaceBalancement() { return CAMERA.niveau() > 0; }

    /** Applique le décalage de la caméra à la première personne. */
    public static void appliquerCamera(PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return;
        float tick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Sway is halved when view bobbing is off.
        float echelleBalancement = mc.options.bobView().get() ? 1f : 0.5f;
        float[] d = CAMERA.decalage(tick, echelleBalancement);
        // Returns early when there is no pitch, roll or X/Y offset.
        if (d[0] == 0f && d[2] == 0f && d[3] == 0f && d[4] == 0f) return;
        // Order matters: translate, then roll, then pitch.
        pose.translate(d[3], d[4], d[5]);   // décalage
        pose.rotateDegrees(Axis.ZP, d[2]);  // roulis
        pose.rotateDegrees(Axis.XP, d[0]);  // tangage
    }

    /** Les bras du mod sont-ils actifs ? */
    public static boolean brasActifs() { return BRAS.actif(); }

    /** La pose courante des bras, selon l'objet en main. */
    public static int poseCourante() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return 0;
        ItemStack dd = p.getMainHandItem();
        // Same rule as the pose passed to BRAS.tick.
        return BRAS.pose(dd.is(ItemTags.SWORDS), dd.is(Items.BOW) || dd.is(Items.CROSSBOW));
    }

    /** Les angles des deux bras : main droite puis main gauche. */
    public static float[] anglesBras(float tick, float tangage, float coup, float baisseD, float baisseG, float charge, boolean arc) {
        return BRAS.angles(tick, tangage, CAMERA.phase(tick), CAMERA.vitesse(tick),
            CAMERA.course(tick), CAMERA.choc(tick), coup, baisseD, baisseG, charge, arc);
    }
}
