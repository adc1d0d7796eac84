/*
 * Draws a small 3D model into a GUI rectangle for a reference string: "joueur:" draws the local
 * player, and "item:" draws an item through an off-world entity when OBJETS_3D is on. An item is
 * first drawn through a reused ItemDisplay entity; once that path fails, later items use an
 * invisible ArmorStand wearing the item. Failures set sticky flags, so a broken path is logged
 * once and not tried again. A false return tells the caller nothing was drawn.
 */
package fun.sollevia.frappemod.ecrans;

import fun.sollevia.frappemod.FrappeModClient;

import java.lang.reflect.Method;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class Modele3D {

    private Modele3D() {
    }

    /**
     * Reference of the item currently placed in affichage; an empty value forces the item to be
     * set again on the next draw.
     */
    private static String cle = "";

    private static Display.ItemDisplay affichage;
    private static ArmorStand support;

    /**
     * Once set, these flags stay set for the rest of the session; no code here clears them.
     */
    private static boolean affichageEnPanne;
    private static boolean supportEnPanne;
    private static boolean joueurEnPanne;

    /**
     * Evaluated once when the class loads, from a JVM system property or from the config file, so
     * changes need a restart.
     */
    private static final boolean OBJETS_3D = Boolean.getBoolean("sollevia.ecrans.modele3d") || fichierDit3D();

    private static boolean fichierDit3D() {
        try {
            var fichier = FabricLoader.getInstance().getConfigDir().resolve("sollevia-ecrans.properties");
            // Spaces are removed before matching, so "modele3d = true" also counts; any read error
            // turns the feature off.
            return Files.exists(fichier) && Files.readString(fichier).replace(" ", "").contains("modele3d=true");
        } catch (Throwable t) {
            return false;
        }
    }

    static boolean dessiner(GuiGraphicsExtractor gui, String ref, int x0, int y0, int x1, int y1,
                        float scale, float yaw, float pitch) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || ref == null) return false;
        boolean joueur = ref.startsWith("joueur:");
        // The player path is skipped permanently after its first failure.
        if (joueur && joueurEnPanne) return false;
        try {
            // Half-turn about Z first, then pitch and yaw; the item path below uses the opposite
            // pitch sign.
            Quaternionf orientation = new Quaternionf().rotateZ((float) Math.PI)
                    .rotateX((float) Math.toRadians(pitch))
                    .rotateY((float) Math.toRadians(yaw));
            if (joueur) {
                if (client.player == null) return false;
                EntityRenderState etat = client.getEntityRenderDispatcher().extractEntity(client.player, 1);
                gui.entity(etat, scale, new Vector3f(0f, 1f, 0f), orientation, new Quaternionf(),
                        x0, y0, x1, y1);
                return true;
            }
            // Without the option only the player is drawn, and items return false.
            if (!ref.startsWith("item:") || !OBJETS_3D) return false;

            var pile = Style.objet(ref.substring(5));
            if (pile.isEmpty()) return false;

            if (!affichageEnPanne) {
                // The entity is rebuilt whenever the world changes, and cle is reset so the new
                // entity receives the item.
                if (affichage == null || affichage.level() != client.level) {
                    affichage = new Display.ItemDisplay(
                            (EntityType<Display.ItemDisplay>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("item_display")),
                            client.level);
                    affichage.setId(-1_407_001);
                    cle = "";
                    // The setItemTransform method is looked up by reflection on first use and
                    // cached in transformation.
                    if (transformation == null) {
                        transformation = Display.ItemDisplay.class.getDeclaredMethod("setItemTransform", ItemDisplayContext.class);
                        transformation.setAccessible(true);
                    }
                    transformation.invoke(affichage, ItemDisplayContext.FIXED);
                }
                // The item is copied into the entity only when the reference changes, followed by
                // a single tick of the entity.
                if (!ref.equals(cle)) {
                    affichage.getSlot(0).set(pile.copy());
                    cle = ref;
                    affichage.tick();
                }
                EntityRenderState etat = client.getEntityRenderDispatcher().extractEntity(affichage, 1);
                etat.lightCoords = 0xF000F0;
                float taille = scale;
                float haut = 0f;
                // The model is fitted to its bounding box: with scale 30 and a largest side of 2,
                // taille is 30 * 0.82 / 2 = 12.3, while a side of 0.5 gives 24.6 because the
                // divisor is at least 1. Sizes outside (0.05, 20) keep the plain scale and a zero
                // offset. haut centres the model vertically.
                if (etat instanceof ItemDisplayEntityRenderState entite && entite.item != null) {
                    var boite = entite.item.getModelBoundingBox();
                    double dim = Math.max(boite.getXsize(), Math.max(boite.getYsize(), boite.getZsize()));
                    if (dim > 0.05 && dim < 20) {
                        taille = (float) (scale * 0.82 / Math.max(1, dim));
                        haut = (float) boite.getCenter().y;
                    }
                }
                Quaternionf orientationObjet = new Quaternionf().rotateZ((float) Math.PI)
                        .rotateX((float) Math.toRadians(-pitch))
                        .rotateY((float) Math.toRadians(yaw));
                gui.entity(etat, taille, new Vector3f(0f, haut, 0f), orientationObjet, new Quaternionf(),
                        x0, y0, x1, y1);
                return true;
            }
            if (supportEnPanne) return false;

            // Fallback used only after the item-display path has failed; like affichage, it is
            // rebuilt when the world changes.
            if (support == null || support.level() != client.level) {
                support = new ArmorStand(client.level, 0, 0, 0);
                support.setId(-1_407_002);
                support.setInvisible(true);
            }
            support.setItemSlot(EquipmentSlot.HEAD, pile.copy());

            EntityRenderState etat = client.getEntityRenderDispatcher().extractEntity(support, 1);
            etat.lightCoords = 0xF000F0;
            orientation = new Quaternionf().rotateZ((float) Math.PI)
                    .rotateX((float) Math.toRadians(pitch))
                    .rotateY((float) Math.toRadians(yaw));
            gui.entity(etat, scale, new Vector3f(0f, 1.6f, 0f), orientation, new Quaternionf(),
                    x0, y0, x1, y1);
            return true;
        } catch (Throwable t) {
            if (joueur) {
                joueurEnPanne = true;
                FrappeModClient.LOG.warn("[sollevia-ecrans] modele 3D du joueur impossible ({}) : plus d'essai",
                        cause(t));
                return false;
            }
            if (!affichageEnPanne) {
                affichageEnPanne = true;
                FrappeModClient.LOG.warn("[sollevia-ecrans] modele 3D par objet d'affichage impossible ({}), repli",
                        cause(t));
                return false;
            }
            if (!supportEnPanne) {
                supportEnPanne = true;
                FrappeModClient.LOG.warn("[sollevia-ecrans] modele 3D par support d'armure impossible aussi ({}) : "
                        + "icone plate", cause(t));
            }
            return false;
        }
    }

    /**
     * Follows the cause chain to its root, stopping on a self-referencing cause, then appends the
     * root and at most its first four stack frames to the top exception's text.
     */
    private static String cause(Throwable t) {
        Throwable racine = t;
        while (racine.getCause() != null && racine.getCause() != racine) racine = racine.getCause();
        StringBuilder o = new StringBuilder(t.toString());
        if (racine != t) o.append(" <- ").append(racine);
        StackTraceElement[] pile = racine.getStackTrace();
        for (int i = 0; i < Math.min(4, pile.length); i++) o.append(" @ ").append(pile[i]);
        return o.toString();
    }

    /**
     * Reflective handle to setItemTransform, shared by all ItemDisplay entities built here.
     */
    private static Method transformation;
}
