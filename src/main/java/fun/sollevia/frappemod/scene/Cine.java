/*
 * Keeps one camera sequence in static state and turns it into a pose per frame. ordre installs the
 * points and restarts the clock, and tick counts ticks and forces the rear third-person view. pose
 * interpolates at that count plus the partial tick, and fin clears the sequence and restores the
 * saved view.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * Interpolation des caméras cinématiques côté client. Entre les points reçus, la position suit
 * Catmull-Rom, le lacet l'arc le plus court, le tangage Catmull-Rom borné et le roulis et le FOV un
 * smoothstep. Le temps avance localement avec le tick client.
 */
public final class Cine {
  private Cine() {}

  /**
   * Set only by ordre, as an immutable list with non-decreasing t; an empty list means no
   * sequence.
   */
  private static List<ProtocoleVfx.PointCine> points = List.of();
  private static int options;
  private static long debut;
  /**
   * Incremented on every tick even without a sequence; elapsed sequence time is ticks minus debut.
   */
  private static long ticks;
  /**
   * The view in use before the sequence took over. It is saved only once, so repeated forcing does
   * not overwrite it, and it is null when there is nothing to restore.
   */
  private static CameraType vueAvant;

  /** Remplace la séquence et repart du début ; une séquence vide l'arrête. */
  public static void ordre(ProtocoleVfx.Cine cine) {
    if (cine.points().isEmpty()) {
      fin();
      return;
    }
    List<ProtocoleVfx.PointCine> propres = new ArrayList<>(cine.points());
    // Temps non décroissants : un t plus petit que le précédent est remonté à celui-ci
    for (int i = 1; i < propres.size(); i++) {
      var p = propres.get(i);
      if (p.t() < propres.get(i - 1).t()) {
        propres.set(
            i,
            new ProtocoleVfx.PointCine(
                p.x(),
                p.y(),
                p.z(),
                p.lacet(),
                p.tangage(),
                p.roulis(),
                p.champ(),
                propres.get(i - 1).t()));
      }
    }
    Cine.points = List.copyOf(propres);
    Cine.options = cine.options();
    Cine.debut = ticks;
  }

  /** Avance le temps et met la vue à la troisième personne pendant la séquence. */
  public static void tick(Minecraft client) {
    ticks++;
    if (points.isEmpty() || client.options == null) return;
    int duree = points.get(points.size() - 1).t();
    // Either of the two low option bits keeps the sequence alive past its last point: bit 0 makes
    // pose loop, and otherwise pose clamps t and holds the last point.
    if (ticks - debut > duree && (options & 0b11) == 0) {
      fin();
      return;
    }
    if (client.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
      if (vueAvant == null) vueAvant = client.options.getCameraType();
      client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }
  }

  public static boolean active() {
    return !points.isEmpty();
  }

  private static void fin() {
    points = List.of();
    Minecraft client = Minecraft.getInstance();
    if (vueAvant != null && client.options != null) client.options.setCameraType(vueAvant);
    vueAvant = null;
  }

  /** Arrête la séquence et rend la vue d'avant. */
  public static void raz() {
    fin();
  }

  /** Pose interpolée : x, y, z, lacet, tangage, roulis et FOV ; null sans séquence. */
  public static double[] pose(float deltaTicks) {
    List<ProtocoleVfx.PointCine> pts = points;
    if (pts.isEmpty()) return null;
    int duree = pts.get(pts.size() - 1).t();
    double t = (ticks - debut) + deltaTicks;
    // Example with a last point at 40: when looping, t = 45.5 becomes 5.5; without looping it is
    // clamped to 40.
    if ((options & ProtocoleVfx.CINE_BOUCLE) != 0 && duree > 0) t %= duree;
    t = Math.max(0, Math.min(duree, t));
    if (pts.size() == 1) {
      var p = pts.get(0);
      return new double[] {p.x(), p.y(), p.z(), p.lacet(), p.tangage(), p.roulis(), p.champ()};
    }
    // Segment [i, i+1] contenant t
    int i = 0;
    while (i < pts.size() - 2 && pts.get(i + 1).t() <= t) i++;
    // Example with times 0, 20, 40 and t = 25: the loop stops at i = 1, and p0 and p3 are pts[0]
    // and pts[2] because the neighbours are clamped at both ends.
    var p1 = pts.get(i);
    var p2 = pts.get(i + 1);
    var p0 = pts.get(Math.max(0, i - 1));
    var p3 = pts.get(Math.min(pts.size() - 1, i + 2));
    // Two points with the same time would divide by zero, so u jumps to 1 and the pose takes the
    // later point.
    double u =
        p2.t() == p1.t()
            ? 1
            : Math.max(0, Math.min(1, (t - p1.t()) / (double) (p2.t() - p1.t())));
    return new double[] {
      catmull(p0.x(), p1.x(), p2.x(), p3.x(), u),
      catmull(p0.y(), p1.y(), p2.y(), p3.y(), u),
      catmull(p0.z(), p1.z(), p2.z(), p3.z(), u),
      // lacet interpolé sur l'arc le plus court
      catmullAngle(p0.lacet(), p1.lacet(), p2.lacet(), p3.lacet(), u),
      Math.max(-90, Math.min(90, catmull(p0.tangage(), p1.tangage(), p2.tangage(), p3.tangage(), u))),
      p1.roulis() + (p2.roulis() - p1.roulis()) * smooth(u),
      p1.champ() + (p2.champ() - p1.champ()) * smooth(u),
    };
  }

  /** Interpolation d'angle dépliée autour de b (arc le plus court), sans renormalisation. */
  private static double catmullAngle(double a, double b, double c, double d, double u) {
    // Example: b = 170 and c = -170 give ecart 20, so c becomes 190 and the curve crosses 180
    // instead of sweeping back through 0; d is unwrapped against the new c.
    a = b + ecart(a, b);
    c = b + ecart(c, b);
    d = c + ecart(d, c);
    return catmull(a, b, c, d, u);
  }

  /** Écart minimal entre deux angles, dans [-180, 180[. */
  private static double ecart(double a, double b) {
    // Java % keeps the dividend's sign, so adding 540 makes the value positive before the second
    // modulo; a - b = -340 gives 200, then 20.
    return ((a - b) % 360 + 540) % 360 - 180;
  }

  /**
   * Eases from 0 to 1 with zero slope at both ends; u = 0.5 gives 0.5.
   */
  private static double smooth(double u) {
    return u * u * (3 - 2 * u);
  }

  /**
   * Uniform Catmull-Rom: u = 0 returns p1 and u = 1 returns p2, with p0 and p3 shaping the
   * tangents.
   */
  private static double catmull(double p0, double p1, double p2, double p3, double u) {
    double u2 = u * u;
    double u3 = u2 * u;
    return 0.5
        * (2 * p1
            + (-p0 + p2) * u
            + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u2
            + (-p0 + 3 * p1 - 3 * p2 + p3) * u3);
  }
}
