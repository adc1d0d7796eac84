/*
 * Drives the client from a command file for testing, and can steer the player along the GPS trace.
 * tick runs once per client tick. It logs a diagnostics line once per second when IPS is on, and
 * stops auto-walk when the GPS is inactive or there is no player. On every fifth tick that reaches
 * the file check, it rereads the whole file and passes each line not yet consumed to executer.
 * image runs per frame and, while pilote is set by the "marcher" command, turns the player toward
 * a point ahead on the trace and holds the forward key. executer dispatches one trimmed line on
 * its first word and passes the remainder as a single argument.
 */
package fun.sollevia.frappemod.menuhub;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Banc d'essai des menus : pilote le client par ordres lus dans un fichier, et
 * marche automatique le long du tracé du GPS.
 *
 * Ordres : -Dsollevia.menu.ordres=chemin (ou variable SOLLEVIA_MENU_ORDRES). Le fichier
 * est relu toutes les cinq ticks, les lignes déjà lues sont sautées. Diagnostics
 * une fois par seconde quand l'IPS est activé (sollevia.menu.ips=1 ou SOLLEVIA_MENU_IPS=1).
 */
final class Essai {

    private Essai() {
    }

    /**
     * The system property wins and the environment variable is only its default; any value other
     * than exactly "1" leaves diagnostics off.
     */
    private static final boolean IPS = "1".equals(System.getProperty("sollevia.menu.ips", System.getenv("SOLLEVIA_MENU_IPS")));
    /**
     * Same precedence as IPS; null when neither is set, and then tick never reads commands.
     */
    private static final String ORDRES = System.getProperty("sollevia.menu.ordres", System.getenv("SOLLEVIA_MENU_ORDRES"));
    /** Vrai quand un fichier d'ordres est configuré. */
    static final boolean ZONES = ORDRES != null;
    /**
     * Wall-clock milliseconds of the last diagnostics line; it starts at 0, so the first tick logs
     * at once.
     */
    private static long derniere;
    /**
     * Count of file lines already executed, never reset: only lines past this index run, so a file
     * rewritten with fewer lines runs nothing until it grows past the count.
     */
    private static long lus;
    /**
     * Incremented only when a file is configured and a player exists, thanks to the short-circuit
     * in tick.
     */
    private static int images;
    /**
     * Auto-walk flag, set or cleared by "marcher" and cleared by tick when the GPS stops or the
     * player is gone.
     */
    private static boolean pilote;
    /** Résultat de la lecture de boutique demandée par l'ordre "boutique". */
    static boolean boutiqueFigee;

    static void installer() {
    }

    /**
     * Pilotage de la marche en mode « suivre » : cap sur un point du tracé
     * 3,5 blocs devant la progression, et touche avancer maintenue.
     */
    static void image(Minecraft client, float delta) {
        // Steering only happens with no screen open, so the player is not moved while a menu is
        // shown.
        if (!pilote || client.player == null || Gps.trace == null || !(client.gui.screen() == null)) {
            return;
        }
        Chemin.Trace t = Gps.trace;
        LocalPlayer p = client.player;
        // Aims at arc length progVu + 3.5, clamped to the trace length: with length 100 and progVu
        // 98 the target is the trace's end point.
        float[] cible = t.a(Math.min(t.longueur, Gps.progVu + 3.5f));
        // Le cap rattrape l'angle cible de façon exponentielle (constante 0,22),
        // la tête vise 14° sous l'horizontale.
        double dx = cible[0] - p.getX();
        double dz = cible[2] - p.getZ();
        // atan2(-dx, dz) gives yaw with 0 facing +Z: a target due +X gives -90. wrapDegrees keeps
        // the difference in -180..180, so the turn takes the short way.
        float don = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - p.getYRot());
        // The fraction depends on delta, so the catch-up rate does not follow the frame count;
        // delta 0.1 gives lerp ≈ 0.365.
        float lerp = 1f - (float) Math.exp(-delta / 0.22f);
        float tn = don * lerp;
        float tp = (14f - p.getXRot()) * lerp;
        p.setYRot(p.getYRot() + tn);
        // The previous yaw shifts by the same step, so the gap between old and current rotation
        // stays unchanged.
        p.yRotO += tn;
        p.setXRot(p.getXRot() + tp);
        p.xRotO += tp;
        // Pressed again on every steered frame; only tick or "marcher non" releases it.
        client.options.keyUp.setDown(true);
    }

    static void tick(Minecraft client) {
        long maintenant = System.currentTimeMillis();
        if (IPS && maintenant - derniere >= 1000L) {
            derniere = maintenant;
            // Id of the open menu panel, or "-" when no EcranMenu or no panel is shown.
            String menu = client.gui.screen() instanceof EcranMenu m && m.panneau != null ? m.panneau.id : "-";
            // The argument order puts the 1/0 screen flag under "menu=" and the panel id under
            // "onglet="; progress and position are rounded to one decimal and the jump to two
            // (12.345 gives 12.3).
            MenuHub.LOG.info("[sollevia-menu-ips] ips={} menu={} onglet={} miroir={} carte={} gps={} vue={} prog={} reculs={} saut={} pos={},{}",
                    client.getFps(), client.gui.screen() instanceof EcranMenu ? 1 : 0, menu,
                    VueMenu.miroir() ? 1 : 0, VueMenu.carte() ? 1 : 0, Gps.actif ? 1 : 0,
                    client.options.getCameraType(), Math.round(Gps.progVu * 10) / 10f,
                    Gps.reculsVus, Math.round(Gps.sautMax * 100) / 100f,
                    client.player == null ? 0 : Math.round(client.player.getX() * 10) / 10f,
                    client.player == null ? 0 : Math.round(client.player.getZ() * 10) / 10f);
            // Cleared after logging, so the next line starts from zero.
            Gps.reculsVus = 0;
            Gps.sautMax = 0f;
        }
        // Marche auto : s'arrête quand le GPS n'est plus actif ou sans joueur.
        if (pilote && !(Gps.actif && client.player != null)) {
            // The forward key is released once here, because image keeps pressing it while pilote
            // is true.
            pilote = false;
            client.options.keyUp.setDown(false);
            MenuHub.LOG.info("[sollevia-menu] marche : fin");
        }
        if (ORDRES == null || client.player == null || ++images % 5 != 0) {
            return;
        }
        try {
            Path p = Path.of(ORDRES);
            // A missing file is silent and is checked again five counted ticks later.
            if (!Files.exists(p)) {
                return;
            }
            List<String> lignes = Files.readAllLines(p);
            while (lus < lignes.size()) {
                String ligne = lignes.get((int) lus).trim();
                // The counter advances before executing, so a line that throws is never retried;
                // the throw leaves the loop, and the remaining lines run on the next read.
                lus++;
                executer(client, ligne);
            }
        } catch (Exception e) {
            MenuHub.LOG.warn("[sollevia-menu] ordre d'essai : {}", e.toString());
        }
    }

    private static void executer(Minecraft client, String ligne) {
        if (ligne.isEmpty()) {
            return;
        }
        // Limit 2 keeps the command word apart and the rest whole, spaces included; a is null when
        // there is no argument.
        String[] p = ligne.split(" ", 2);
        String a = p.length > 1 ? p[1] : null;
        EcranMenu ecran = client.gui.screen() instanceof EcranMenu m ? m : null;
        switch (p[0]) {
                case "ouvrir" -> MenuHub.ouvrir(client, a);
                case "onglet" -> {
                    if (ecran != null && a != null) ecran.choisir(a);
                }
                case "fermer" -> {
                    if (ecran != null) ecran.fermer();
                }
                case "lieu" -> {
                    if (ecran != null && ecran.panneau instanceof PanneauCarte pc) pc.choisirLieu(a);
                }
                case "suivre" -> {
                    Donnees.Carte carte = MenuHub.D.carte;
                    if (carte != null) {
                        // Points and then zones are searched, and each match calls Gps.suivre, so
                        // a zone sharing a point's id is followed last; a null id matches nothing.
                        for (Donnees.Point q : carte.points) if (q.id().equals(a)) Gps.suivre(q.nom(), q.x(), q.y(), q.z(), null);
                    }
                    if (carte != null) {
                        for (Donnees.Zone z : carte.zones) if (z.id().equals(a)) Gps.suivre(z.nom(), z.ax(), z.ay(), z.az(), null);
                    }
                }
                case "stop" -> Gps.arreter(true);
                case "boutique" -> {
                    MenuHub.D.boutique.seq = 0;
                    boutiqueFigee = MenuHub.D.lireBoutique(a);
                }
                case "marcher" -> {
                    // Any argument other than "non", including none, turns walking on.
                    pilote = !"non".equals(a);
                    if (!pilote) {
                        client.options.keyUp.setDown(false);
                    }
                }
                case "carte" -> {
                    // carte inc|dist|cap <valeur>, vise <x> <z>, nord : réglages de la vue carte.
                    String[] f = a == null ? new String[0] : a.split(" ");
                    // A bad number throws and is logged by tick; borner runs after every
                    // recognised or unrecognised sub-command.
                    if (f.length >= 2 && f[0].equals("inc")) CarteVue.cInc = Float.parseFloat(f[1]);
                    else if (f.length >= 2 && f[0].equals("dist")) CarteVue.cDist = Float.parseFloat(f[1]);
                    else if (f.length >= 2 && f[0].equals("cap")) CarteVue.cCap = Float.parseFloat(f[1]);
                    else if (f.length >= 3 && f[0].equals("vise")) CarteVue.viser(Double.parseDouble(f[1]), Double.parseDouble(f[2]), -1f);
                    else if (f.length >= 1 && f[0].equals("nord")) CarteVue.nord();
                    CarteVue.borner();
                }
                case "chemin" -> {
                    Chemin.Trace t = Gps.trace;
                    MenuHub.LOG.info("[sollevia-menu] chemin : actif={} points={} longueur={} prog={} virages={} grille_lue={}",
                            Gps.actif, t == null ? 0 : t.n(), t == null ? 0 : Math.round(t.longueur), Math.round(Gps.progVu),
                            t == null ? 0 : t.coins.size(), Chemin.lues);
                    if (t != null) {
                        StringBuilder traine = new StringBuilder();
                        // Logs every sixth trace point at one decimal: points 0, 6, 12 and so on.
                        for (int i = 0; i < t.n(); i += 6) traine.append(Math.round(t.x[i] * 10) / 10f).append(',').append(Math.round(t.z[i] * 10) / 10f).append(' ');
                        MenuHub.LOG.info("[sollevia-menu] trace : {}", traine);
                    }
                }
                // A missing or malformed argument throws, and tick logs it as a warning.
                case "angle" -> VueMenu.angle = Float.parseFloat(a);
                case "auto" -> PanneauMiroir.auto = !PanneauMiroir.auto;
                case "choix" -> {
                    if (ecran != null && ecran.panneau != null) {
                        // The child panel opens 60 units below the current panel's top.
                        ecran.panneau.ouvrirEnfant(ecran, new PanneauMiroir.Choix(Integer.parseInt(a)), ecran.panneau.y + 60f);
                    }
                }
                case "zones" -> {
                    // Centre et taille des zones nommées, en px fenêtre.
                    if (ecran == null) {
                        return;
                    }
                    // E converts menu units to window pixels: with k 0.5 and GUI scale 2, E is 1,
                    // and a zone at x 100 with width 40 has its centre at 120.
                    float E = ecran.k * client.getWindow().getGuiScale();
                    for (Object[] z : ecran.nommeesVues) {
                        // Each entry holds the name, then x, y, width and height as boxed Floats.
                        MenuHub.LOG.info("[sollevia-menu-zone] {} {} {} {} {}", z[0], Math.round(((Float) z[1]) * E + ((Float) z[3]) * E / 2f), Math.round(((Float) z[2]) * E + ((Float) z[4]) * E / 2f), Math.round(((Float) z[3]) * E), Math.round(((Float) z[4]) * E));
                    }
                    MenuHub.LOG.info("[sollevia-menu-zone] fin k={} echelle={} fenetre={}x{}", ecran.k, client.getWindow().getGuiScale(), client.getWindow().getWidth(), client.getWindow().getHeight());
                }
                case "lumieres" -> Lumieres.journal(client);
                case "envoyer" -> MenuHub.envoyer(a);
                case "hud" -> {
                    // hud non : masque le HUD ; tout autre argument l'affiche.
                    boolean cache = "non".equals(a);
                    // Toggles only when the state differs, so repeating the command changes
                    // nothing.
                    if (client.gui.hud.isHidden() != cache) {
                        client.gui.hud.toggle();
                    }
                }
                case "regard" -> {
                    // regard <lacet> <tangage> : oriente le joueur.
                    String[] c = a.split(" ");
                    client.player.setYRot(Float.parseFloat(c[0]));
                    // Previous rotations are set equal to the new ones, and head and body follow
                    // the yaw, so the view jumps without interpolating from the old angle.
                    client.player.yRotO = client.player.getYRot();
                    client.player.setYHeadRot(client.player.getYRot());
                    client.player.yBodyRot = client.player.getYRot();
                    client.player.setXRot(Float.parseFloat(c[1]));
                    client.player.xRotO = client.player.getXRot();
                }
                case "essayer" -> {
                    // essayer fin | <id>[,<id>...] [niveau] [palette] : essayage de cosmétiques.
                    if ("fin".equals(a)) {
                        Essayage.fin(client);
                    } else {
                        String[] c = a.split(" ");
                        // A comma list makes a bundle named "lot" holding those ids; a single id
                        // gives empty contents.
                        java.util.List<String> contenu = c[0].contains(",")
                                ? java.util.List.of(c[0].split(",")) : java.util.List.of();
                        // Level defaults to 3 and palette to -1, which Essayage treats as no
                        // palette.
                        Essayage.porter(client, new Donnees.Article(
                                contenu.isEmpty() ? c[0] : "lot", c[0], contenu.isEmpty() ? 1 : 0, "", 0, "",
                                false, "", "", "", false, 0, 4, "", true, contenu), c.length > 1 ? Integer.parseInt(c[1]) : 3,
                                c.length > 2 ? ProtocoleCosmetiques.palette(c[2]) : -1);
                    }
                }
                // "2" is the back third-person view, "3" the front one, anything else first
                // person; a null argument throws in the switch.
                case "vue" -> client.options.setCameraType(switch (a) {
                    case "2" -> CameraType.THIRD_PERSON_BACK;
                    case "3" -> CameraType.THIRD_PERSON_FRONT;
                    default -> CameraType.FIRST_PERSON;
                });
                // The file is named from the argument plus ".png"; the empty callback means the
                // result is not reported.
                case "capture" -> Screenshot.grab(client.gameDirectory, a + ".png", client.gameRenderer.mainRenderTarget(),
                        1, c -> {
                        });
                case "etat" -> MenuHub.LOG.info("[sollevia-menu] etat : serveur={} carte={} amis={} recues={} objets={} portes={} vue={} gps={} route={}",
                        MenuHub.serveur, MenuHub.D.carte != null, MenuHub.D.amis.size(), MenuHub.D.recues.size(), MenuHub.D.objets.size(),
                        MenuHub.D.portes.size(), client.options.getCameraType(), Gps.actif,
                        Gps.route.size());
                default -> MenuHub.LOG.info("[sollevia-menu] ordre inconnu : {}", ligne);
            }
        // Also logged for unknown commands, but not when "zones" returns early or a command
        // throws.
        MenuHub.LOG.info("[sollevia-menu] ordre fait : {}", ligne);
    }
}
