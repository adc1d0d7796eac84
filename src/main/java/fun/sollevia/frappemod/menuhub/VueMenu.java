/*
 * Lets the menu take the camera: entrer saves the current camera type and forces first person,
 * unless a Cine cinematic already holds the view. While held, tick re-forces first person, and the
 * mirror orbit and map view can be switched on, one at a time. poser runs each frame and either
 * delegates to CarteVue or computes the orbit camera and sends it to Cine. sortir turns off both
 * alternative views, then restores the saved camera type; all state is static and shared by these
 * calls.
 */
package fun.sollevia.frappemod.menuhub;

import fun.sollevia.frappemod.scene.Cine;
import fun.sollevia.vfx.ProtocoleVfx;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Caméra du menu : première personne imposée, vue miroir orbitale et vue carte. */
final class VueMenu {

    private VueMenu() {}

    /**
     * Camera type saved by entrer for sortir to restore; pris marks that the menu holds the view.
     */
    private static CameraType cameraAvant;
    private static boolean pris;
    /** Vue miroir : caméra en orbite autour du joueur. */
    private static boolean miroir;
    /** Vue carte, déléguée à CarteVue. */
    private static boolean carte;
    /**
     * Set when a cinematic was active at entrer; the menu then leaves the camera alone and
     * miroirPossible stays false.
     */
    private static boolean autreCinematique;
    /** Angle d'orbite voulu et angle lissé réellement affiché. */
    static float angle, angleVu;
    /**
     * Target and displayed zoom distance; both are reset to 3.3 when the mirror opens.
     */
    static float distance = 3.3f, distanceVu = 3.3f;
    /** Cadrage horizontal du joueur à l'écran (0.5 = centre). */
    static float cadreX = 0.68f;
    /**
     * Time of the last poser frame; 0 means the next frame uses a default dt of 0.016 s.
     */
    private static long dernierNs;

    static void entrer(Minecraft client) {
        // A repeat entry is ignored, so cameraAvant keeps the type from before the first one.
        if (pris) return;
        autreCinematique = Cine.active();
        if (autreCinematique) return; // une cinématique a déjà la vue : on ne la prend pas.
        cameraAvant = client.options.getCameraType();
        pris = true;
        client.options.setCameraType(CameraType.FIRST_PERSON);
    }

    /** Maintient la première personne tant que le menu tient la vue, hors miroir et carte. */
    static void tick(Minecraft client) {
        if (!pris || autreCinematique) return;
        // Any switch to another view while neither alternative view is on is undone on the next
        // tick.
        if (!miroir && !carte && client.options.getCameraType() != CameraType.FIRST_PERSON) client.options.setCameraType(CameraType.FIRST_PERSON);
    }

    static boolean carte() { return carte; }

    /** Active ou quitte la vue carte ; elle exclut la vue miroir. */
    static void carte(Minecraft client, boolean active) {
        // Does nothing if the state is unchanged, or when enabling while the menu does not hold
        // the view.
        if (active == carte || active && !miroirPossible()) return;
        carte = active;
        if (active) {
            // Un seul mode visuel alternatif à la fois.
            if (miroir) miroir(client, false);
            CarteVue.entrer(client);
            // Places the map camera right away, with partialTick 0.
            CarteVue.poser(client, 0f);
        } else {
            CarteVue.sortir();
            // Arrête la cinématique caméra puis revient en première personne.
            Cine.ordre(new ProtocoleVfx.Cine(1296387669, 0, List.of()));
            client.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    static void sortir(Minecraft client) {
        // The alternative views are closed first, because their exit steps only run while their
        // flags are set.
        if (miroir) miroir(client, false);
        if (carte) carte(client, false);
        if (pris && cameraAvant != null && client.options != null) client.options.setCameraType(cameraAvant);
        pris = false;
        cameraAvant = null;
    }

    static boolean miroirPossible() { return pris && !autreCinematique; }

    static boolean miroir() { return miroir; }

    static void miroir(Minecraft client, boolean actif) {
        if (actif == miroir || !miroirPossible()) return;
        miroir = actif;
        if (actif) {
            // Carte et miroir sont deux vues alternatives : jamais cumulées.
            if (carte) carte(client, false);
            // An angle of 0 adds nothing to the body yaw, so the camera sits along the player's
            // facing direction, (−sin θ, cos θ), and looks back at them.
            angle = angleVu = 0f;
            distance = distanceVu = 3.3f;
            dernierNs = 0;
            poser(client, 0f);
        } else {
            // Arrête la cinématique caméra puis revient en première personne.
            Cine.ordre(new ProtocoleVfx.Cine(1296387669, 0, List.of()));
            client.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    /** Place la caméra miroir : orbite lissée autour du joueur, décalage de cadrage et recul devant les murs. */
    static void poser(Minecraft client, float partialTick) {
        if (carte) { CarteVue.poser(client, partialTick); return; }
        if (!miroir || client.player == null) return;
        long maintenant = System.nanoTime();
        // dt is capped at 0.1 s so a stall cannot snap the camera.
        float dt = dernierNs == 0 ? 0.016f : Math.min(0.1f, (maintenant - dernierNs) / 1_000_000_000f);
        dernierNs = maintenant;
        // The time constant is 0.09 s, so at a 16 ms frame k ≈ 0.16.
        float k = 1f - (float) Math.exp(-dt / 0.09f); // lissage exponentiel
        // Wraps the difference into [−180, 180). With a target of 350 and a displayed angle of 10,
        // (340 + 540) % 360 − 180 = −20, so the camera turns 20° backwards rather than 340°
        // forwards.
        angleVu += (((angle - angleVu) % 360f + 540f) % 360f - 180f) * k; // chemin court, jamais un tour complet
        distanceVu += (distance - distanceVu) * k;
        LocalPlayer player = client.player;
        // Interpolates between the previous and current tick positions so the orbit follows
        // movement smoothly between ticks.
        double px = player.xo + (player.getX() - player.xo) * partialTick;
        double py = player.yo + (player.getY() - player.yo) * partialTick;
        double pz = player.zo + (player.getZ() - player.zo) * partialTick;
        double azimut = Math.toRadians(player.yBodyRot + angleVu); // orbite relative au corps
        double cx = px - Math.sin(azimut) * distanceVu, cz = pz + Math.cos(azimut) * distanceVu;
        // At the default distance of 3.3 the camera is 1.25 + 0.072 above the feet, and it rises
        // as it zooms out.
        double cy = py + 1.25 + (distanceVu - 2.7) * 0.12; // remontée qui suit le zoom
        double ax = px, ay = py + 0.98, az = pz; // regard sur le torse
        float yaw = (float) Math.toDegrees(Math.atan2(-(ax - cx), az - cz));
        double dh = Math.hypot(ax - cx, az - cz);
        float pitch = (float) -Math.toDegrees(Math.atan2(ay - cy, dh));
        double fovRad = Math.toRadians(client.options.fov().get());
        double aspect = (double) client.getWindow().getWidth() / Math.max(1, client.getWindow().getHeight());
        // At distance dh, half the visible width is dh × tan(fov/2) × aspect. Shifting the camera
        // by (cadreX − 0.5) × 2 of that puts the player at cadreX across the screen; 0.68 gives
        // 0.36 of a half-width.
        double decalage = (cadreX - 0.5) * 2 * dh * Math.tan(fovRad / 2) * aspect;
        double yawRad = Math.toRadians(yaw);
        double rx = -Math.cos(yawRad), rz = -Math.sin(yawRad);
        double translateX = cx - rx * decalage, translateZ = cz - rz * decalage;
        Vec3 fromVec = new Vec3(ax, ay + 0.25, az), toVec = new Vec3(translateX, cy, translateZ);
        // The ray runs from just above the torso towards the camera, against visual block shapes
        // and ignoring fluids.
        BlockHitResult hit = client.level.clip(new ClipContext(fromVec, toVec, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 aRetirer = toVec.subtract(fromVec).normalize();
            // On a hit, the camera is pulled back 0.25 from the hit point towards the player,
            // keeping it on the open side of the block.
            Vec3 sur = hit.getLocation().subtract(aRetirer.scale(0.25));
            translateX = sur.x; cy = sur.y; translateZ = sur.z;
        }
        // Sends the single computed camera point to Cine with 2 as the second argument.
        Cine.ordre(new ProtocoleVfx.Cine(1296387669, ProtocoleVfx.CINE_TENIR, List.of(new ProtocoleVfx.PointCine(translateX, cy, translateZ, yaw, pitch, 0, 0, 0))));
    }
}
