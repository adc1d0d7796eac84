/*
 * The game's side of the mixins, for the host example. No mixin transformer runs here, so each
 * injected handler is called where the game would reach it, on a bare subclass of the mixin that
 * stands in for the target object, and what it did is reported.
 */
package fun.sollevia.frappemod.mixin;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;
import fun.sollevia.frappemod.son.Pas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.lwjgl.openal.ALC10;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Points {
    private Points() {}

    private static void appel(Object cible, Class<?> mixin, String nom, Object... args) throws ReflectiveOperationException {
        for (Method m : mixin.getDeclaredMethods())
            if (m.getName().equals(nom)) {
                m.setAccessible(true);
                m.invoke(cible, args);
                return;
            }
        throw new NoSuchMethodException(nom);
    }

    private static void champ(Object cible, Class<?> mixin, String nom, Object valeur) throws ReflectiveOperationException {
        var f = mixin.getDeclaredField(nom);
        f.setAccessible(true);
        f.set(cible, valeur);
    }

    /** Calls the nine mixins' handlers once, with the player in a level. */
    public static List<String> appeler(Minecraft mc) throws ReflectiveOperationException {
        List<String> vu = new ArrayList<>();
        // The step handler casts itself to Entity, which only the transformer makes true, so the
        // code it hands to runs directly.
        var sous = mc.player.blockPosition().below();
        vu.add("pas: " + (Pas.jouer(mc.player, sous, mc.level.getBlockState(sous)) ? "son du mod" : "son du jeu"));

        var entree = new ListeServeursMixin() {};
        champ(entree, ListeServeursMixin.class, "serverData", mc.currentServer);
        appel(entree, ListeServeursMixin.class, "sollevia$entreeRiche", new GuiGraphicsExtractor(), 0, 0, true, 0f,
                new CallbackInfo("extractContent", false));
        vu.add("liste des serveurs : " + mc.currentServer.ip);

        var clavier = new EntreeMixin() {};
        appel(clavier, EntreeMixin.class, "frappe_orbitale$pilote", new CallbackInfo("tick", false));
        vu.add("clavier : " + clavier.keyPresses);

        var minuterie = new MinuterieMixin() {};
        var temps = new CallbackInfoReturnable<Integer>("advanceGameTime", true);
        appel(minuterie, MinuterieMixin.class, "frappe_orbitale$temps", System.currentTimeMillis(), temps);
        appel(minuterie, MinuterieMixin.class, "frappe_orbitale$tempsReel", System.currentTimeMillis(), new CallbackInfo("advanceRealTime", true));
        vu.add("minuterie : " + (temps.isCancelled() ? "pas fixe du tournage" : "temps du jeu"));

        var appareil = new CallbackInfoReturnable<Long>("openDeviceOrFallback", true);
        appel(null, BibliothequeSonMixin.class, "frappe_orbitale$appareil", null, null, appareil);
        var nom = new CallbackInfoReturnable<String>("queryDeviceName", true);
        appel(null, BibliothequeSonMixin.class, "frappe_orbitale$nom", 0L, nom);
        var branche = new CallbackInfoReturnable<Boolean>("isCurrentDeviceDisconnected", true);
        appel(new BibliothequeSonMixin() {}, BibliothequeSonMixin.class, "frappe_orbitale$branche", branche);
        vu.add("bibliotheque son : " + (appareil.isCancelled() ? "appareil en boucle" : "appareil du jeu"));
        // The game plays its channels only once it has opened a device.
        long son = ALC10.alcOpenDevice((ByteBuffer) null);
        if (son == 0L) vu.add("canal son : pas d'appareil audio, le jeu ne joue aucune source");
        else {
            ALC10.alcCloseDevice(son);
            vu.add("canal son : appareil present");
        }

        var joueur = new PlayerRenderState();
        joueur.avatarRenderState = new AvatarRenderState();
        joueur.avatarRenderState.skin = mc.player.getSkin();
        var mains = new MainsMixin() {};
        var rendu = new CallbackInfo("submitHandsWithItems", true);
        appel(mains, MainsMixin.class, "frappe_orbitale$mains", 0f, new PoseStack(), new SubmitNodeCollector(),
                joueur, new FirstPersonHandsAndItemsRenderState(), rendu);
        vu.add("mains : " + (rendu.isCancelled() ? "dessinees par le mod" : "laissees au jeu"));

        var camera = new CameraMixin() {
            @Override protected void setRotation(float yaw, float pitch) {}
            @Override protected void setPosition(Vec3 position) {}
            @Override protected void move(float dx, float dy, float dz) {}
            @Override protected float getMaxZoom(float worldZoomFactor) { return worldZoomFactor; }
        };
        champ(camera, CameraMixin.class, "entity", (Entity) mc.player);
        appel(camera, CameraMixin.class, "sollevia$vue", 0f, new CallbackInfo("alignWithEntity", false));
        var fov = new CallbackInfoReturnable<Float>("calculateFov", true, 70f);
        appel(camera, CameraMixin.class, "sollevia$champ", 0f, fov);
        vu.add("camera : champ " + fov.getReturnValueF());

        // The game renderer's view: the hurt bob, then the view bob where the game would call it.
        var jeu = new RenduMixin() {};
        var vue = new PoseStack();
        appel(jeu, RenduMixin.class, "sollevia$secousse", new CameraRenderState(), vue, new CallbackInfo("bobHurt", false));
        var balancement = new CallbackInfo("bobView", true);
        if (mc.options.bobView().get()) appel(jeu, RenduMixin.class, "sollevia$balancement", new CameraRenderState(), vue, balancement);
        var angles = vue.last().pose().getEulerAnglesYXZ(new Vector3f()).mul((float) (180 / Math.PI));
        var decalage = vue.last().pose().getTranslation(new Vector3f());
        vu.add(String.format(Locale.ROOT, "vue : rotation %.3f %.3f %.3f, decalage %.4f %.4f %.4f, balancement %s",
                angles.y, angles.x, angles.z, decalage.x, decalage.y, decalage.z, balancement.isCancelled() ? "du mod" : "du jeu"));
        return vu;
    }

    /** The game renderer's frame: the screen layer after the world, the GUI, then the frame's end. */
    public static void image(Minecraft mc, Runnable gui) throws ReflectiveOperationException {
        var jeu = new RenduMixin() {};
        appel(jeu, RenduMixin.class, "sollevia$ecran", mc.deltaTracker, true, new CallbackInfo("render", false));
        gui.run();
        appel(jeu, RenduMixin.class, "sollevia$finImage", mc.deltaTracker, true, new CallbackInfo("render", false));
    }
}
