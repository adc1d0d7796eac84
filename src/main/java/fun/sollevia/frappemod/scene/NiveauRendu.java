/*
 * Ranks the four client render levels from 0 to 3 and derives every feature switch and sample
 * count from that rank. It also converts to and from the three-step server protocol and parses
 * user text into a level.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.frappemod.effets.Qualite;

import java.util.Locale;

/** Niveaux de rendu du client. */

public enum NiveauRendu {
    MINIMAL(0, "minimal", "Minimal"),
    BAS(1, "bas", "Bas"),
    MOYEN(2, "moyen", "Moyen"),
    HAUT(3, "haut", "Haut");

    public final int rang;
    public final String cle;
    public final String nom;

    NiveauRendu(int rang, String cle, String nom) {
        this.rang = rang;
        this.cle = cle;
        this.nom = nom;
    }

    public boolean passes() {
        return this != MINIMAL;
    }

    public boolean ciel() {
        return this != MINIMAL;
    }

    public boolean nuages() {
        return rang >= 2;
    }

    public boolean aurore() {
        return rang >= 2;
    }

    public boolean reflets() {
        return rang >= 2;
    }

    public int pasReflets() {
        // Only HAUT gets the larger counts; MOYEN and BAS share the smaller ones.
        return rang >= 3 ? 24 : 12;
    }

    public boolean flous() {
        return rang >= 2;
    }

    public int echantillonsFlou() {
        return rang >= 3 ? 10 : 6;
    }

    public boolean profondeur() {
        return rang >= 2;
    }

    public boolean grain() {
        return rang >= 2;
    }

    public boolean lueur() {
        return rang >= 1;
    }

    public int diviseurLueur() {
        return rang >= 3 ? 2 : 4;
    }

    public int niveauxLueur() {
        // Gives 3 for MINIMAL and BAS, 5 for MOYEN and 6 for HAUT.
        return rang >= 3 ? 6 : rang >= 2 ? 5 : 3;
    }

    public int lumieres() {
        return switch (this) {
            case MINIMAL -> 4;
            case BAS -> 4;
            case MOYEN -> 8;
            case HAUT -> 16;
        };
    }

    public Qualite qualiteEffets() {
        return switch (this) {
            case MINIMAL, BAS -> Qualite.FAIBLE;
            case MOYEN -> Qualite.MOYENNE;
            case HAUT -> Qualite.EXTREME;
        };
    }

    public int rangProtocole() {
        // MINIMAL and BAS both send 0, MOYEN sends 1 and HAUT sends 2, so deProtocole never yields
        // MINIMAL.
        return Math.max(0, rang - 1);
    }

    public static NiveauRendu deProtocole(int rang) {
        // Out-of-range ranks are clamped first, so -5 gives BAS and 9 gives HAUT.
        return switch (Math.max(0, Math.min(2, rang))) {
            case 0 -> BAS;
            case 1 -> MOYEN;
            default -> HAUT;
        };
    }

    public NiveauRendu suivant() {
        NiveauRendu[] v = values();
        // Wraps from HAUT back to MINIMAL.
        return v[(ordinal() + 1) % v.length];
    }

    public NiveauRendu inferieur() {
        NiveauRendu[] v = values();
        // Stays at MINIMAL instead of wrapping.
        return v[Math.max(0, ordinal() - 1)];
    }

    public static NiveauRendu lire(String valeur) {
        if (valeur == null) return null;
        // Accents on e are folded after lowercasing, so "Extrême" becomes "extreme". Matching
        // tries the key, then the enum name, then three alternate words; null or unknown text
        // returns null.
        String v = valeur.trim().toLowerCase(Locale.ROOT).replace("ê", "e").replace("é", "e");
        for (NiveauRendu n : values()) {
            if (n.cle.equals(v) || n.name().equalsIgnoreCase(v)) return n;
        }
        return switch (v) {
            case "faible" -> BAS;
            case "moyenne" -> MOYEN;
            case "extreme" -> HAUT;
            default -> null;
        };
    }

    public static NiveauRendu deRang(int rang) {
        // Clamps the rank to 0..3 before indexing.
        return values()[Math.max(0, Math.min(3, rang))];
    }
}
