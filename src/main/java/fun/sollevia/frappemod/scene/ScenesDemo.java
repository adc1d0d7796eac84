/*
 * Plays named demo scenes on the client by passing ProtocoleVfx packets built here straight to
 * Canal.recevoir. The environment scenes send a sky packet, a render packet and then either
 * reflections or a stop. The camera scenes send view or cinematic packets instead, and those leave
 * the current environment in place. Heights come from the player's floored position. Recognised
 * names return a status that ends with the render summary from Reglages, and unknown names return
 * the list of valid names.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.frappemod.reseau.Canal;
import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Scènes de démonstration, rejouées localement : elles enchaînent des paquets
 * {@link ProtocoleVfx} directement sur le canal client, comme si le serveur
 * les envoyait.
 */
public final class ScenesDemo {

    private ScenesDemo() {
    }

    /** Noms des scènes reconnues. */
    public static final String[] NOMS = {
            "port", "prairie", "glacier", "backrooms", "ville",
            "course", "turbo", "evanouissement", "plan", "aucune"
    };

    /**
     * Exécute la scène {@code nom} ; renvoie un texte d'état, dont la liste des
     * noms si celui donné est inconnu.
     */
    public static String jouer(String nom) {
        Minecraft mc = Minecraft.getInstance();
        // The player's floored Y, or 64 with no player, anchors every height below. For example, a
        // player at Y 70.6 gives 70, so port passes 190 to its sky packet and glacier bounds its
        // reflections between 62 and 72.
        double sol = mc.player != null ? Math.floor(mc.player.getY()) : 64;
        // This is the shared first argument of the sky and render packets in the environment
        // scenes; turbo passes 6 instead for its render packet.
        int duree = 40;
        // nom must not be null, because a switch on a null String throws NullPointerException; an
        // unknown name sends nothing and falls through to default.
        switch (nom) {
            case "port" -> {
                Canal.recevoir(new ProtocoleVfx.Ciel(duree, 1f, 0x070818, 0x22163E, 0x0A0812,
                        20, -25, 0xFF9A5A, 4f, 0xD6DEFF, 3.5f, 0.75f, 0f,
                        0x40FFD0, 0xA050FF, 0.35f, (float) sol + 120f, 0x5A4A8A, 3f));
                Canal.recevoir(new ProtocoleVfx.Rendu(duree, 1.25f, 0.60f, "neon", 0.55f,
                        1.10f, 1.10f, 1.08f,
                        0.30f, 0.20f, 0.10f, 0.35f, 0f,
                        0.25f, 0f, 0x1A1630, 0.20f, (float) sol, 10f, 0f, 0f));
                // Identifier 9001 is used by every Reflets and Arret sent here, so the Arret in
                // prairie, backrooms and aucune targets the reflections set by port, glacier and
                // ville.
                Canal.recevoir(new ProtocoleVfx.Reflets(9001, 1, 0, 0, -1, 0, 0,
                        0.85f, 0.35f, 0.25f, 0));
            }
            case "prairie" -> {
                Canal.recevoir(new ProtocoleVfx.Ciel(duree, 1f, 0x2E5FA8, 0xF6B27A, 0x6B5A60,
                        250, 8, 0xFFC080, 5f, 0xDDE4F0, 3f, 0f, 0f,
                        0x40FFA0, 0x8040FF, 0.45f, (float) sol + 110f, 0xFFE6D0, 4f));
                Canal.recevoir(new ProtocoleVfx.Rendu(duree, 0.6f, 0.82f, "couchant", 0.7f,
                        1.02f, 1.06f, 1.00f,
                        0.25f, 0.05f, 0.05f, 0.30f, 0f,
                        0.30f, 0f, 0xF0C8A8, 0.15f, (float) sol - 2f, 14f, 0.8f, 0f));
                Canal.recevoir(new ProtocoleVfx.Arret(9001));
            }
            case "glacier" -> {
                Canal.recevoir(new ProtocoleVfx.Ciel(duree, 1f, 0x4F86D2, 0xDCEBFA, 0xC9D8E8,
                        160, 32, 0xFFF6E8, 4f, 0xDDE4F0, 3f, 0f, 0f,
                        0x40FFA0, 0x8040FF, 0.30f, (float) sol + 100f, 0xFFFFFF, 2f));
                Canal.recevoir(new ProtocoleVfx.Rendu(duree, 0.4f, 0.88f, "glacier", 0.7f,
                        1.00f, 1.04f, 1.05f,
                        0.20f, 0.05f, 0.04f, 0.30f, 0f,
                        0.25f, 0f, 0xDDEBFF, 0.18f, (float) sol - 2f, 16f, 0.5f, 0f));
                // Reflets sur une couche horizontale autour du sol du joueur.
                Canal.recevoir(new ProtocoleVfx.Reflets(9001, -1_000_000, sol - 8, -1_000_000,
                        1_000_000, sol + 2, 1_000_000,
                        0.35f, 0f, 0.55f, 0xE8F4FF));
            }
            case "backrooms" -> {
                // Ciel rendu à la réalité, lumière jaunâtre, reflets arrêtés.
                Canal.recevoir(ProtocoleVfx.Ciel.aucun(duree));
                Canal.recevoir(new ProtocoleVfx.Rendu(duree, 0.8f, 0.7f, "backrooms", 0.85f,
                        0.95f, 1.10f, 0.85f,
                        0.55f, 0.35f, 0.35f, 0.25f, 0f,
                        0f, 0f, 0xB8A860, 0.25f, (float) sol + 1f, 6f, 0f, 0f));
                Canal.recevoir(new ProtocoleVfx.Arret(9001));
            }
            case "ville" -> {
                Canal.recevoir(new ProtocoleVfx.Ciel(duree, 1f, 0x101C3C, 0x2D6C8C, 0x0C1420,
                        200, -4, 0xFF7A50, 4f, 0xD6E8FF, 3f, 0.4f, 0.35f,
                        0x40FFD0, 0x8A50FF, 0.25f, (float) sol + 130f, 0x6A86B0, 2f));
                Canal.recevoir(new ProtocoleVfx.Rendu(duree, 1f, 0.65f, "futur", 0.75f,
                        1.05f, 1.06f, 1.10f,
                        0.30f, 0.15f, 0.06f, 0.30f, 0f,
                        0.20f, 0f, 0x1E3A50, 0.25f, (float) sol, 18f, 0.3f, 0f));
                Canal.recevoir(new ProtocoleVfx.Reflets(9001, 1, 0, 0, -1, 0, 0,
                        0.60f, 0f, 0.40f, 0));
            }
            // Genre 1 is the imposed third-person view in Vue.tick. No sky or render packet is
            // sent, so whatever environment an earlier scene set stays on screen.
            case "course" ->
                // Troisième personne imposée, avec recul et élargissement du champ.
                    Canal.recevoir(new ProtocoleVfx.Vue(1, 6.5f, 1.2f, 0f, 10f, 0.45f, 0f, 0f, 10));
            case "turbo" -> {
                // Same third-person genre as course, paired with a render packet whose first
                // argument is 6 rather than the 40 used by the other scenes.
                Canal.recevoir(new ProtocoleVfx.Vue(1, 7.5f, 1.0f, 0f, 8f, 0.45f, 14f, 0f, 6));
                Canal.recevoir(new ProtocoleVfx.Rendu(6, 1.25f, 0.60f, "neon", 0.8f,
                        1.10f, 1.08f, 1.20f,
                        0.40f, 0.40f, 0.12f, 0.50f, 0.8f,
                        0.25f, 0f, 0x1A1630, 0.20f, (float) sol, 10f, 0f, 0f));
            }
            case "evanouissement" -> {
                // Image qui s'assombrit, champ de vision qui se resserre et roulis.
                Canal.recevoir(new ProtocoleVfx.Rendu(duree, 0f, 0.8f, "", 0f,
                        0.8f, 1.0f, 0.6f,
                        0.7f, 0.2f, 0.1f, 0f, 0f,
                        0f, 0f, 0, 0f, 64f, 16f, 0f, 1f));
                // Genre 3 makes Vue.ordre give the camera mode back to the player, while the
                // field-of-view and roll targets still fade in.
                Canal.recevoir(new ProtocoleVfx.Vue(3, 0, 0, 0, 0, 0, -12f, 18f, 40));
            }
            case "plan" -> {
                // Orbite autour du joueur, chaque point regardant vers lui.
                if (mc.player == null) {
                    // With no player there is no centre for the orbit, so nothing is sent and the
                    // status text is skipped.
                    return "Pas de joueur.";
                }
                // The orbit is centred on the eye position, so the look angles below aim at the
                // player's eyes.
                double cx = mc.player.getX(), cy = mc.player.getEyeY(), cz = mc.player.getZ();
                List<ProtocoleVfx.PointCine> points = new ArrayList<>();
                // Nine points, with k from 0 to 8, are placed at 45-degree steps on a circle of
                // radius 6. The last point, at 360 degrees, lands on the first one's horizontal
                // spot and closes the circle, while the height climbs 0.4 per point, from 1 to 4.2
                // above the eyes.
                for (int k = 0; k <= 8; k++) {
                    double theta = Math.toRadians(k * 45.0);
                    double px = cx - Math.sin(theta) * 6, py = cy + 1.0 + k * 0.4, pz = cz + Math.cos(theta) * 6;
                    // Yaw toward the centre. At k = 0 the point sits 6 blocks toward positive Z,
                    // so atan2(0, -6) gives 180 degrees, which faces negative Z, back toward the
                    // player.
                    float regardY = (float) Math.toDegrees(Math.atan2(-(cx - px), cz - pz));
                    // Pitch is the height above the eyes over the horizontal radius of 6, and a
                    // positive pitch looks down in Minecraft; at k = 0 it is atan2(1, 6), about
                    // 9.5 degrees.
                    float regardX = (float) Math.toDegrees(Math.atan2(py - cy, 6));
                    points.add(new ProtocoleVfx.PointCine(px, py, pz, regardY, regardX,
                            (float) (Math.sin(theta) * 6), 0f, k * 20));
                }
                Canal.recevoir(new ProtocoleVfx.Cine(1, 0, points));
            }
            case "aucune" -> {
                // Tout est libéré : cinématique, ciel, rendu, reflets et vue.
                Canal.recevoir(new ProtocoleVfx.Cine(1, 0, List.of()));
                Canal.recevoir(ProtocoleVfx.Ciel.aucun(duree));
                Canal.recevoir(ProtocoleVfx.Rendu.neutre(duree));
                Canal.recevoir(new ProtocoleVfx.Arret(9001));
                // Genre 0 makes Vue.ordre fade every view value back to zero and restore the
                // player's camera mode, after the cinematic, sky, render and reflections have been
                // released.
                Canal.recevoir(new ProtocoleVfx.Vue(0, 0, 0, 0, 0, 0, 0, 0, 10));
            }
            default -> {
                // Unknown names return the valid choices, and no packet has been sent at this
                // point.
                return "Scènes : " + String.join(", ", NOMS);
            }
        }
        // Reached only by recognised scenes; plan without a player returned earlier.
        return "Scène « " + nom + " » (" + Reglages.resume() + ")";
    }
}
