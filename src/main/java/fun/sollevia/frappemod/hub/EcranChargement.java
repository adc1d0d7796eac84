/*
 * Shows a dark full-screen wait screen with the logo, a label whose trailing dots cycle and a
 * sliding bar, all animated from the time elapsed since construction. On each tick it compares
 * that clock with a delay chosen by Hub.attendCatalogue and closes itself, but only while it is
 * still the screen being displayed.
 */
package fun.sollevia.frappemod.hub;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Écran de chargement : plein écran sombre, logo officiel, libellé « Connexion… » avec
 * des points qui défilent et une barre animée. Il se ferme seul au bout de 8 s quand
 * le catalogue est attendu (cf. {@link Hub#attendCatalogue}), sinon au bout de 3 s
 * une fois le monde chargé.
 */
public class EcranChargement extends Screen {

    /**
     * Creation time. Both the close delay and every animation phase are measured from this moment,
     * not from tick counts.
     */
    private final long debut = System.currentTimeMillis();
    /**
     * Only counts while Hub.ESSAI is set, because the increment sits after the short-circuiting
     * test.
     */
    private int age;
    /** Libellé optionnel (null → « Connexion… » via i18n). */
    private final String message;

    public EcranChargement() {
        this(null);
    }

    public EcranChargement(String message) {
        super(Component.literal("Sollevia"));
        this.message = message;
    }

    @Override
    public void tick() {
        // Essai : capture du chargement au 15e tick
        if (Hub.ESSAI && ++age == 15) Hub.capture(minecraft, "hub-0-chargement.png");
        // Fermeture après le délai, seulement si cet écran est encore affiché
        long ecoule = System.currentTimeMillis() - debut;
        // When the catalogue is awaited, the 8 s limit applies even if no world is loaded.
        // Otherwise the screen waits until 3 s have passed and a level exists.
        boolean fini = Hub.attendCatalogue ? ecoule > 8000 : (ecoule > 3000 && minecraft.level != null);
        // Skipping the close when another screen has replaced this one keeps tick from dismissing
        // that newer screen.
        if (fini && minecraft.gui.screen() == this) {
            minecraft.gui.setScreen(null);
        }
    }

    /**
     * Escape cannot dismiss it, so it only leaves through the timed close in tick.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int fond = 0xFF0D0D0D;
        g.fill(0, 0, this.width, this.height, fond);
        // The logo is at most 96 px and at most a quarter of the height. cy places its top one
        // logo-height above the centre, so the logo ends exactly at mid-screen.
        int taille = Math.min(96, this.height / 4);
        int cx = (this.width - taille) / 2;
        int cy = this.height / 2 - taille;
        EcranCatalogue.logoOfficiel(g, cx, cy, taille);
        long ms = System.currentTimeMillis() - debut;
        // Le mot « Connexion… » (ou le libellé imposé), points qui défilent
        String libelle = this.message != null ? this.message : EcranCatalogue.tr("sollevia.hub.connexion");
        // The dot count is (ms / 400) % 4, which cycles from 0 to 3 every 1.6 s. For example, at
        // ms = 1300 it is 3.
        String conn = libelle + ".".repeat((int) ((ms / 400) % 4));
        // Centring uses the width of the label with three dots, so the label's start stays put
        // while dots are added.
        int w = this.font.width(libelle + "...");
        g.text(this.font, conn, (this.width - w) / 2, cy + taille + 14, 0xFFFBFBF9, false);
        // Une barre de progression qui défile (purement symbolique)
        int barre = Math.min(220, this.width / 2);
        int bx = (this.width - barre) / 2;
        int by = cy + taille + 32;
        g.fill(bx, by, bx + barre, by + 4, 0xFF292929);
        // A 60 px segment slides from fully left of the track to past its end, moving one pixel
        // per 6 ms. With barre = 220 and ms = 600, rempli = 100 % 280 - 60 = 40, so pixels 40 to
        // 100 are lit. The max/min calls below keep the segment inside the track.
        int rempli = (int) ((ms / 6) % (barre + 60)) - 60;
        g.fill(bx + Math.max(0, rempli), by, bx + Math.min(barre, rempli + 60), by + 4, 0xFF5AA83F);
    }
}
