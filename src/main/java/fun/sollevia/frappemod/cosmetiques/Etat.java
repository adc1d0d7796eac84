/*
 * Base state for one equipped cosmetic. It keeps the object descriptor and the model pieces loaded
 * once by family name. It exposes the level and resolves the palette, falling back to a prism that
 * changes over time. It also gives a default light position and strength that subclasses may
 * override, while tick and dessiner are left to each cosmetic.
 */
package fun.sollevia.frappemod.cosmetiques;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import net.minecraft.world.entity.Entity;

/** Base d'un emplacement équipé : la palette résolue, les modèles chargés. */
abstract class Etat {

    final ProtocoleCosmetiques.Objet objet;
    final Pieces modele;

    Etat(ProtocoleCosmetiques.Objet objet, String famille) {
        this.objet = objet;
        // Models are looked up once, when the state is built.
        this.modele = Pieces.de(famille);
    }

    int niveau() {
        return objet.niveau();
    }

    /** Palette de l'objet, ou à défaut une rotation de prisme,
     *  propre à chaque objet grâce à la graine. */
    Palette palette(float t, int fallback) {
        Palette p = Palette.de(objet.palette(), fallback);
        // Prism fallback offsets time by the seed's low 10 bits times 0.01, a shift between 0 and
        // 10.23.
        return p != null ? p : Palette.prisme(t + (objet.graine() & 1023) * 0.01f);
    }

    /** Avance l'état d'un tick. */
    abstract void tick(Porteur p, Entity joueur);

    /** Dessine l'objet. */
    abstract void dessiner(Vue vue, Porteur p);

    /** Position à utiliser pour la lumière que projette l'objet, en coordonnées
     *  monde. */
    double[] lumierePos(Porteur p) {
        // Light source sits 1.9 above the wearer's feet.
        return new double[]{ p.x, p.y + 1.9, p.z };
    }

    /** Lumière émise par l'objet, 0 si aucune. */
    int lumiere(Porteur p) {
        return 0;
    }
}
