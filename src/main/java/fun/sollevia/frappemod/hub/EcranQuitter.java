/*
 * Asks for confirmation before leaving: a centred card that slides in, with a title naming
 * Hub.partieNom when it is set, a wrapped text body and two buttons. Rendering writes the button
 * rectangles into fields, and the hover test and click handler reuse those fields, so hit-testing
 * follows the last drawn layout. Yes, by click or by a confirmation key, calls Hub.versHub. No
 * clears the screen. Closing through onClose returns to the parent screen.
 */
package fun.sollevia.frappemod.hub;

import fun.sollevia.frappemod.ecrans.Style;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Confirmation avant de quitter : « oui » renvoie au hub ({@link Hub#versHub}),
 * « non » ferme l'écran. Le titre reprend le nom de la partie en cours s'il y en a une.
 */
public class EcranQuitter extends Screen {

    /**
     * The screen restored by onClose.
     */
    private final Screen parent;
    private final long ouvert = System.currentTimeMillis();
    /**
     * Button layout, written by extractRenderState and read by survol and mouseClicked. Only bh
     * has a fixed value; the others stay 0 until the first render, so survol reports no hit before
     * then.
     */
    private int bx, by, bw, bh = 26, rx;

    public EcranQuitter(Screen parent) {
        super(Component.translatable("sollevia.quitter.titre"));
        this.parent = parent;
    }

    private String titre() {
        return Hub.partieNom == null
            ? EcranCatalogue.tr("sollevia.quitter.titre")
            : EcranCatalogue.tr("sollevia.quitter.titreJeu", Hub.partieNom);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        extractBlurredBackground(g);
        g.fill(0, 0, this.width, this.height, 0xB00D0D0D);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Entry progress runs from 0 to 1 over 160 ms while the card rises from 10 px low. At 80
        // ms, t = 0.5 and the offset is 5 px.
        float t = Math.min(1f, (System.currentTimeMillis() - ouvert) / 160f);
        int pw = Math.min(320, this.width - 40), ph = 150;
        int px = (this.width - pw) / 2;
        int py = (this.height - ph) / 2 + Math.round((1f - t) * 10);
        // Carte sombre
        g.fill(px, py + 4, px + pw, py + ph + 4, 0x60000000);
        g.fill(px, py, px + pw, py + ph, 0xFF171717);
        g.fill(px, py, px + pw, py + 3, 0xFF5AA83F);
        // Logo + titre du jeu
        EcranCatalogue.logoOfficiel(g, px + 14, py + 16, 26);
        String titre = titre();
        // The title is drawn at scale 1.5, so its fitting width is divided by 1.5 to land within
        // pw - 60 screen pixels.
        Style.texte(g, this.font, Style.ajuster(this.font, titre, Math.round((pw - 60) / 1.5f)), px + 48, py + 19, 0xFFFBFBF9, 1.5f, true);
        Style.texte(g, this.font, EcranCatalogue.tr("sollevia.quitter.ou"), px + 48, py + 34, 0xFFCEB888, 1f, false);
        // Corps du message
        int y = py + 56;
        // The body is wrapped to the card width minus the two 14 px margins, with one 10 px row
        // per wrapped line.
        for (FormattedCharSequence l : this.font.split(Component.translatable("sollevia.quitter.texte"), pw - 28)) {
            g.text(this.font, l, px + 14, y, 0xFFADA89F, false);
            y += 10;
        }
        // Boutons
        bw = (pw - 36) / 2;
        bx = px + 14;
        rx = bx + bw + 8;
        by = py + ph - bh - 14;
        Style.bouton(g, this.font, bx, by, bw, bh, EcranCatalogue.tr("sollevia.quitter.oui"), 0x367A23, 0, survol(mx, my, bx), false, 0f);
        Style.bouton(g, this.font, rx, by, bw, bh, EcranCatalogue.tr("sollevia.quitter.non"), 0x367A23, 1, survol(mx, my, rx), false, 0f);
    }

    /**
     * Half-open rectangle test against the shared row by and width bw, for the button whose left
     * edge is x.
     */
    private boolean survol(double mx, double my, int x) {
        return mx >= x && mx < x + bw && my >= by && my < by + bh;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean doubleclic) {
        // Clicks other than the left button are not consumed.
        if (!Style.gauche(ev)) return false;
        if (survol(ev.x(), ev.y(), bx)) {
            AbstractWidget.playButtonClickSound(this.minecraft.getSoundManager());
            Hub.versHub(this.minecraft);
            return true;
        }
        if (survol(ev.x(), ev.y(), rx)) {
            AbstractWidget.playButtonClickSound(this.minecraft.getSoundManager());
            this.minecraft.gui.setScreen(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent ev) {
        // A confirmation key acts like yes. Every other key, Escape included, goes to Screen's
        // default handling.
        if (ev.isConfirmation()) { Hub.versHub(this.minecraft); return true; }
        return super.keyPressed(ev);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }
}
