/*
 * Drives a camera that orbits a point on the ground plane at height `sol`, for the interactive
 * map. Input handlers change only the target values c*. `poser` runs each frame while active: it
 * clamps the targets, moves the smoothed values v* toward them, builds a pose with `camera` and
 * sends it to `Cine.ordre`. `entrer` must run first; it seeds both sets from the player and
 * records the starting pose for a 900 ms fly-in. `retour` starts a 380 ms fly-back to the player's
 * eyes, and `sortir` ends everything. `solSous` projects the cursor onto the ground plane so that
 * pans and zooms stay anchored under the mouse.
 */
package fun.sollevia.frappemod.menuhub;

import com.mojang.blaze3d.platform.InputConstants;

import fun.sollevia.frappemod.scene.Cine;
import fun.sollevia.vfx.ProtocoleVfx;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Caméra 3D de la carte interactive : orbite au-dessus de la ville, zoomable, bascule 2D. */
final class CarteVue {
    private CarteVue() {}

    /**
     * While false, `poser` does nothing and `enMouvement` returns false.
     */
    static boolean actif;
    // c* : cible demandée, v* : valeurs lissées
    static float cx, cz, cCap, cInc = 55f, cDist = 70f;
    static float vx, vz, vCap, vInc = 55f, vDist = 70f, sol = 65f;
    /**
     * `entree` and `sortie` are wall-clock milliseconds, with 0 in `sortie` meaning no exit is
     * under way. `derniere` is the `nanoTime` of the previous frame, or 0 before the first frame.
     */
    private static long entree, sortie, derniere;
    /**
     * Pose {x, y, z, yaw, pitch} at the moment of entry; the fly-in starts from it.
     */
    private static double[] depart;

    /**
     * Distances are in blocks and inclinations in degrees; `INC_MAX` stays just short of straight
     * down.
     */
    static final float DIST_MIN = 14f, DIST_MAX = 240f, INC_MIN = 24f, INC_MAX = 89.5f;
    private static double[] pose;

    static boolean possible() {
        return VueMenu.miroirPossible();
    }

    static void entrer(Minecraft mc) {
        LocalPlayer j = mc.player;
        if (j == null) return;
        Donnees.Carte c = MenuHub.D.carte;
        // Ground height comes from the map data, or from the player's feet when there is no map.
        sol = c != null ? (float) c.y : (float) j.getY();
        cx = vx = (float) j.getX();
        cz = vz = (float) j.getZ();
        cCap = vCap = j.getYRot();
        // départ = position de la caméra actuelle, puis l'œil s'élève vers le point de vue de la carte
        vInc = 52f;
        // Targets and smoothed values start equal, so on entry only the pose blend moves the
        // camera.
        cInc = 52f;
        vDist = 64f;
        cDist = 64f;
        Camera cam = mc.gameRenderer.mainCamera();
        // Falls back to the eye position when the camera is not yet initialised.
        Vec3 p = cam.isInitialized() ? cam.position() : j.getEyePosition();
        depart = new double[] {p.x, p.y, p.z, j.getYRot(), j.getXRot()};
        entree = System.currentTimeMillis();
        sortie = 0;
        derniere = 0;
        actif = true;
        pose = null;
    }

    static void retour() {
        // Only the first call stamps the exit time, so repeated calls do not restart the fly-back.
        if (actif && sortie == 0) sortie = System.currentTimeMillis();
    }

    static void sortir() {
        actif = false;
        sortie = 0;
    }

    /** Pose de la caméra regardant le point (x,z) suivant cap/inclinaison/distance. */
    static double[] camera(float x, float z, float cap, float inc, float dist) {
        // Builds the look direction from yaw and pitch, then places the camera `dist` back along
        // it from (x, sol, z). Example: cap 0 with inclination 90 puts it at (x, sol + dist, z),
        // looking straight down.
        double ycap = Math.toRadians(cap);
        double ph = Math.toRadians(inc);
        double dx = -Math.sin(ycap) * Math.cos(ph);
        double dy = -Math.sin(ph);
        double dz = Math.cos(ycap) * Math.cos(ph);
        return new double[] {x - dx * dist, sol - dy * dist, z - dz * dist, cap, inc};
    }

    static void poser(Minecraft mc, float delta) {
        if (!actif || mc.player == null) return;
        long non = System.nanoTime();
        // `dt` is in seconds and capped at 0.1 so a stall cannot make a jump; the first frame
        // assumes 0.016.
        float dt = derniere == 0 ? 0.016f : Math.min(0.1f, (non - derniere) / 1_000_000_000f);
        derniere = non;

        clavier(mc, dt);
        // Clamping before smoothing keeps the smoothed values from chasing an out-of-range target.
        borner();

        final float k = 0.11f; // lissage : la caméra glisse sous la main
        vx = Theme.vers(vx, cx, dt, k);
        vz = Theme.vers(vz, cz, dt, k);
        // Signed shortest gap in [-180, 180). Example: cCap 10 and vCap 350 give +20 rather than
        // -340. The cap then closes that gap exponentially with time constant k.
        float dc = ((cCap - vCap) % 360f + 540f) % 360f - 180f;
        vCap += dc * (1f - (float) Math.exp(-dt / k));
        vInc = Theme.vers(vInc, cInc, dt, k);
        // Distance is smoothed in log space, so zooming in and out move at the same proportional
        // rate.
        vDist = (float) Math.exp(Theme.vers((float) Math.log(vDist), (float) Math.log(cDist), dt, 0.12f));

        double[] cible = camera(vx, vz, vCap, vInc, vDist);
        long maintenant = System.currentTimeMillis();
        if (depart != null) {
            float t = -1f;
            // On exit, t falls from 1 to 0 over 380 ms. On entry, it rises through
            // `Theme.sortieForte` over 900 ms. Otherwise t stays -1 and the map pose is used as
            // is.
            if (sortie > 0) t = 1f - Theme.borne((maintenant - sortie) / 380f);
            else if (maintenant - entree < 900) t = Theme.sortieForte((maintenant - entree) / 900f);
            if (t >= 0f && t < 1f) {
                var J = mc.player;
                // During exit the blend starts from the player's current eyes, so it follows a
                // player who is moving.
                double[] tete = sortie > 0
                        ? new double[] {J.getX(), J.getEyeY(), J.getZ(), J.getYRot(), J.getXRot()}
                        : depart;
                cible = melanger(sortie > 0 ? tete : depart, cible, sortie > 0 ? Theme.lisse(t) : t);
            } else if (sortie > 0 && t <= 0f) {
                var J = mc.player;
                cible = new double[] {J.getX(), J.getEyeY(), J.getZ(), J.getYRot(), J.getXRot()};
            }
        }
        // The pose is stored before sending, so `pose()` matches what `Cine` received.
        pose = cible;
        Cine.ordre(new ProtocoleVfx.Cine(
                1296387669, ProtocoleVfx.CINE_TENIR,
                List.of(new ProtocoleVfx.PointCine(cible[0], cible[1], cible[2],
                        (float) cible[3], (float) cible[4], 0f, 0f, 0))));
    }

    /** Dernière pose calculée par {@link #poser}. */
    static double[] pose() {
        return pose;
    }

    private static double[] melanger(double[] depuis, double[] vers, float t) {
        // Yaw takes the shortest arc and pitch moves linearly with t. Position uses `u`, whose
        // input reaches 1 at t ≈ 0.87.
        double dc = ((vers[3] - depuis[3]) % 360.0 + 540.0) % 360.0 - 180.0;
        float u = Theme.sortie(Math.min(1f, t * 1.15f));
        return new double[] {
            depuis[0] + (vers[0] - depuis[0]) * u,
            depuis[1] + (vers[1] - depuis[1]) * u,
            depuis[2] + (vers[2] - depuis[2]) * u,
            depuis[3] + dc * t,
            depuis[4] + (vers[4] - depuis[4]) * t
        };
    }

    static boolean enMouvement() {
        // True during the first 900 ms after `entrer` and while an exit is under way.
        return actif && (System.currentTimeMillis() - entree < 900 || sortie > 0);
    }

    private static void clavier(Minecraft mc, float dt) {
        // WASD et flèches = plan horizontal, Z/X = cap
        float av = 0, cote = 0, alt = 0;
        if (InputConstants.isKeyDown(26) || InputConstants.isKeyDown(82)) av += 1; // W / ↑
        if (InputConstants.isKeyDown(22) || InputConstants.isKeyDown(81)) av -= 1; // S / ↓
        if (InputConstants.isKeyDown(7) || InputConstants.isKeyDown(79)) cote += 1; // D / →
        if (InputConstants.isKeyDown(4) || InputConstants.isKeyDown(80)) cote -= 1; // A / ←
        if (InputConstants.isKeyDown(29)) alt -= 1; // Z
        if (InputConstants.isKeyDown(27)) alt += 1; // X
        if (av == 0 && cote == 0 && alt == 0) return;
        // Speed scales with distance: at cDist 64, movement is 57.6 blocks per second. The side
        // vector is perpendicular to the forward one, and the cap turns 90° per second. `poser`
        // clamps the result right after.
        float v = cDist * 0.9f * dt;
        double cap = Math.toRadians(cCap);
        double fx = -Math.sin(cap), fz = Math.cos(cap);
        double dx = -Math.cos(cap), dz = -Math.sin(cap);
        cx += (float) (fx * av + dx * cote) * v;
        cz += (float) (fz * av + dz * cote) * v;
        // Z/X tournent le cap.
        cCap += alt * 90f * dt;
    }

    static void borner() {
        Donnees.Carte c = MenuHub.D.carte;
        if (c != null) {
            // The centre may move 10 blocks past the map's edges.
            cx = Math.max(c.x0 - 10, Math.min(c.x1 + 10, cx));
            cz = Math.max(c.z0 - 10, Math.min(c.z1 + 10, cz));
        }
        cDist = Math.max(DIST_MIN, Math.min(DIST_MAX, cDist));
        cInc = Math.max(INC_MIN, Math.min(INC_MAX, cInc));
    }

    /** Point du sol (x,z) sous le curseur, pour déplacer/viser précisément. */
    static double[] solSous(Minecraft mc, float mx, float my) {
        Camera cam = mc.gameRenderer.mainCamera();
        // Returns null when the camera is not ready, the cursor ray does not descend, or the
        // ground plane lies behind the camera.
        if (!cam.isInitialized()) return null;
        float sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        // GUI-scaled mouse coordinates become normalised device coordinates, with y flipped
        // because screen y grows downward.
        float ndcx = (mx / sw) * 2f - 1f, ndcy = 1f - (my / sh) * 2f;
        Matrix4f viewProj = cam.getViewRotationProjectionMatrix(new Matrix4f());
        Matrix4f inv = viewProj.invert();
        // A point at depth 0.5 is unprojected and, after division by w, used as a ray direction
        // from the camera position.
        Vector4f p = new Vector4f(ndcx, ndcy, 0.5f, 1f);
        inv.transform(p);
        if (Math.abs(p.w) < 1e-9) return null;
        double px = p.x / p.w, py = p.y / p.w, pz = p.z / p.w;
        var o = cam.position();
        if (py > -1e-6 * Math.abs(px + pz) && py >= 0) return null;
        // Ray parameter at which the height reaches `sol`.
        double tt = (sol - o.y) / py;
        if (tt <= 0) return null;
        return new double[] {o.x + px * tt, o.z + pz * tt};
    }

    /** Pan au glisser : le point saisi reste sous le curseur, sans saut. */
    static void glisser(Minecraft mc, float ax, float ay, float bx, float by) {
        double[] a = solSous(mc, ax, ay), b = solSous(mc, bx, by);
        if (a != null && b != null) {
            // Shifting the centre by the opposite of the ground movement keeps the grabbed point
            // under the cursor.
            cx -= (float) (b[0] - a[0]);
            cz -= (float) (b[1] - a[1]);
            borner();
            return;
        }
        // repli : micro-pan à l'estime selon l'orientation
        float f = cDist / 260f;
        double cap = Math.toRadians(cCap);
        double fx = -Math.sin(cap), fz = Math.cos(cap), dx = -Math.cos(cap), dz = -Math.sin(cap);
        cx -= (float) (dx * (bx - ax) - fx * (by - ay)) * f;
        cz -= (float) (dz * (bx - ax) - fz * (by - ay)) * f;
    }

    /** Molette : zoom vers le point visé (ancrage sous le curseur). */
    static void zoomer(Minecraft mc, float mx, float my, float crans) {
        double[] sol = solSous(mc, mx, my);
        // One notch in gives ×0.82, so 64 becomes 52.48; a negative count zooms out. The result is
        // clamped.
        float f = (float) Math.pow(0.82, crans);
        float ancien = cDist;
        cDist = Math.max(DIST_MIN, Math.min(DIST_MAX, cDist * f));
        if (sol != null) {
            // Example: 64 → 52.48 gives k = 0.18, so the centre moves 18% of the way toward the
            // point under the cursor, keeping it roughly in place. The local `sol` shadows the
            // field.
            float k = 1f - cDist / ancien;
            cx += (float) (sol[0] - cx) * k;
            cz += (float) (sol[1] - cz) * k;
        }
        borner();
    }

    static void tourner(float dCap, float dInc) {
        cCap += dCap * 0.45f;
        // Mouse deltas are scaled down, and inclination is clamped at once.
        cInc = Math.max(INC_MIN, Math.min(INC_MAX, cInc + dInc * 0.35f));
    }

    static void viser(double x, double z, float dist) {
        cx = (float) x;
        cz = (float) z;
        // A distance of zero or less keeps the current one.
        if (dist > 0) cDist = dist;
        borner();
    }

    static void nord() {
        cCap = 180f; // on regarde vers le nord (-Z)
    }

    static void basculer2D() {
        // Above 80° it returns to the tilted 52°; otherwise it switches to `INC_MAX`.
        cInc = cInc > 80f ? 52f : 89.5f; // vue de dessus 2D vs vue inclinée 3D
    }
}
