/*
 * Three fixed quality tiers each carry a rank, a display name and eight integer tuning values,
 * read directly through public final fields. Callers choose a tier by cycling to the next one, by
 * a clamped rank, or by parsing free text.
 */
package fun.sollevia.frappemod.effets;

import java.util.Locale;

/**
 * Paliers de qualité visuelle de l'effet : géométrie et détail, du moins coûteux
 * au plus riche.
 */
public enum Qualite {
    /**
     * Each constant's rank equals its ordinal (0, 1, 2), which deRang relies on when it indexes
     * values() with the clamped rank.
     */
    FAIBLE(0, "faible", 4, 3, 0, 4, 4, 20, 1, 18),
    MOYENNE(1, "moyenne", 2, 5, 1, 5, 3, 32, 2, 28),
    EXTREME(2, "extrême", 2, 6, 2, 7, 2, 48, 4, 44);

    public final int rang;
    public final String nom;
    public final int diviseurHalo;
    public final int niveauxHalo;
    public final int filtre;
    public final int rangeesEclats;
    public final int diviseurVague;
    public final int pasVague;
    public final int detailVague;
    public final int pasFeu;

    Qualite(int rang, String nom, int diviseurHalo, int niveauxHalo,
            int filtre, int rangeesEclats, int diviseurVague, int pasVague, int detailVague,
            int pasFeu) {
        this.pasFeu = pasFeu;
        this.diviseurVague = diviseurVague;
        this.pasVague = pasVague;
        this.detailVague = detailVague;
        this.rang = rang;
        this.nom = nom;
        this.diviseurHalo = diviseurHalo;
        this.niveauxHalo = niveauxHalo;
        this.filtre = filtre;
        this.rangeesEclats = rangeesEclats;
    }

    public Qualite suivante() {
        // Wraps around: EXTREME has ordinal 2, so (2+1)%3 = 0 gives FAIBLE.
        return values()[(ordinal() + 1) % values().length];
    }

    public static Qualite deRang(int rang) {
        // Clamps instead of throwing, so deRang(5) gives EXTREME and deRang(-1) gives FAIBLE.
        return values()[Math.max(0, Math.min(2, rang))];
    }

    public static Qualite lire(String texte, Qualite défaut) {
        if (texte == null) {
            return défaut;
        }
        // Normalises the input so "Extrême ", "EXTRÊME" and "extreme" all become "extreme", which
        // matches the accent-stripped display name; the constant-name check also accepts forms
        // such as "MOYENNE".
        String t = texte.trim().toLowerCase(Locale.ROOT).replace("ê", "e");
        for (Qualite q : values()) {
            if (q.nom.replace("ê", "e").equals(t) || q.name().equalsIgnoreCase(t)) {
                return q;
            }
        }
        // Null, empty or unknown text falls back to the caller's default instead of failing.
        return défaut;
    }
}
