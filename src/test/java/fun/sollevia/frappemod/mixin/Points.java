/*
 * The game's side of the mixins, for the host example. No mixin transformer runs here, so each
 * injected handler is called where the game would reach it, on a bare subclass of the mixin that
 * stands in for the target object (the camera's works on the state of a game camera), and what it
 * did is reported.
 */
package fun.sollevia.frappemod.mixin;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.vertex.PoseStack;
import fun.sollevia.frappemod.hub.EntreeServeur;
import fun.sollevia.frappemod.son.Pas;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryStack;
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

    private static Object lire(Object cible, Class<?> classe, String nom) throws ReflectiveOperationException {
        var f = classe.getDeclaredField(nom);
        f.setAccessible(true);
        return f.get(cible);
    }

    /** The sound context the game makes on the first device it opens. */
    private static long contexte;

    /** The game's camera: the camera handler's shadowed moves are its own. */
    private static final class CameraJeu extends Camera {
        void tourner(float yaw, float pitch) { setRotation(yaw, pitch); }
        void placer(Vec3 position) { setPosition(position); }
        void avancer(float dx, float dy, float dz) { move(dx, dy, dz); }
    }

    /**
     * Calls the nine mixins' handlers once: those of the steps, keyboard, hands and camera only
     * with a player in a level, the server list's on each row of the multiplayer list.
     */
    public static List<String> appeler(Minecraft mc, Collection<ServerData> serveurs) throws ReflectiveOperationException {
        List<String> vu = new ArrayList<>();
        // The step handler casts itself to Entity, which only the transformer makes true, so the
        // code it hands to runs directly.
        if (mc.player != null) {
            var sous = mc.player.blockPosition().below();
            vu.add("pas: " + (Pas.jouer(mc.player, sous, mc.level.getBlockState(sous)) ? "son du mod" : "son du jeu"));
        }

        // The row handler hands itself to EntreeServeur as the row, which only the transformer makes
        // true, so the code it hands to runs directly on rows shaped as the game's; any text written
        // there is the card's.
        for (ServerData serveur : serveurs) {
            var rangee = new ServerSelectionList.OnlineServerEntry(serveur);
            rangee.setRectangle(300, 36, 60, 32);
            StringBuilder ecrit = new StringBuilder();
            EntreeServeur.dessiner(rangee, serveur, new GuiGraphicsExtractor() {
                @Override public void text(Font font, String texte, int x, int y, int color, boolean shadow) { ecrit.append(texte); }
            }, true);
            vu.add("liste des serveurs : " + serveur.ip + (ecrit.isEmpty() ? ", rangee du jeu" : ", carte Sollevia"));
        }

        if (mc.player != null) {
            var clavier = new EntreeMixin() {};
            appel(clavier, EntreeMixin.class, "frappe_orbitale$pilote", new CallbackInfo("tick", false));
            vu.add("clavier : " + clavier.keyPresses);
        }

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
        // The game plays its channels only once it has opened a device (the loopback while
        // filming) and made its context there, with the attributes the library gives, once.
        if (contexte == 0L) {
            long son = appareil.isCancelled() ? appareil.getReturnValue() : ALC10.alcOpenDevice((ByteBuffer) null);
            if (son != 0L) try (MemoryStack pile = MemoryStack.stackPush()) {
                var attributs = new CallbackInfoReturnable<>("createAttributes", true, new Library().createAttributes(pile, false));
                appel(new BibliothequeSonMixin() {}, BibliothequeSonMixin.class, "frappe_orbitale$attributs", pile, false, attributs);
                contexte = ALC10.alcCreateContext(son, attributs.getReturnValue());
                ALC10.alcMakeContextCurrent(contexte);
                AL.createCapabilities(ALC.createCapabilities(son));
            }
        }
        if (contexte == 0L) vu.add("canal son : pas d'appareil audio, le jeu ne joue aucune source");
        else {
            // A channel starts, then moves four times, as a sound that follows its entity.
            int source = AL10.alGenSources();
            var canal = new CanalSonMixin() {
                @Override public boolean playing() { return true; }
            };
            champ(canal, CanalSonMixin.class, "source", source);
            appel(canal, CanalSonMixin.class, "frappe_orbitale$jouer", new CallbackInfo("play", false));
            for (int i = 0; i < 4; i++)
                appel(canal, CanalSonMixin.class, "frappe_orbitale$bouger", new Vec3(0, 64, 0), new CallbackInfo("setSelfPosition", false));
            AL10.alDeleteSources(source);
            vu.add("canal son : une source jouee puis deplacee");
        }

        if (mc.player == null) return vu;
        var joueur = new PlayerRenderState();
        joueur.avatarRenderState = new AvatarRenderState();
        joueur.avatarRenderState.skin = mc.player.getSkin();
        var mains = new MainsMixin() {};
        var rendu = new CallbackInfo("submitHandsWithItems", true);
        appel(mains, MainsMixin.class, "frappe_orbitale$mains", 0f, new PoseStack(), new SubmitNodeCollector(),
                joueur, new FirstPersonHandsAndItemsRenderState(), rendu);
        vu.add("mains : " + (rendu.isCancelled() ? "dessinees par le mod" : "laissees au jeu"));

        // The game places its camera (behind the player in third person), then the handler runs
        // on that camera's own state.
        var jeu = new CameraJeu();
        jeu.setup(mc.getCameraEntity(), !mc.options.getCameraType().isFirstPerson(), 0f);
        var camera = new CameraMixin() {
            @Override protected void setRotation(float yaw, float pitch) { jeu.tourner(yaw, pitch); }
            @Override protected void setPosition(Vec3 position) { jeu.placer(position); }
            @Override protected void move(float dx, float dy, float dz) { jeu.avancer(dx, dy, dz); }
            @Override protected float getMaxZoom(float worldZoomFactor) { return worldZoomFactor; }
        };
        for (String ombre : new String[] {"entity", "eyeHeight", "eyeHeightOld", "detached", "rotation", "forwards", "up", "left",
                "FORWARDS", "UP", "LEFT"})
            champ(camera, CameraMixin.class, ombre, lire(jeu, Camera.class, ombre));
        appel(camera, CameraMixin.class, "sollevia$vue", 0f, new CallbackInfo("alignWithEntity", false));
        Vec3 p = jeu.position();
        float roulis = ((Quaternionf) lire(jeu, Camera.class, "rotation")).getEulerAnglesYXZ(new Vector3f()).z;
        vu.add(String.format(Locale.ROOT, "camera : %s position %.2f %.2f %.2f, cap %.1f, tangage %.1f, roulis %.1f",
                (boolean) lire(jeu, Camera.class, "detached") ? "detachee" : "aux yeux", p.x, p.y, p.z,
                lire(jeu, Camera.class, "yRot"), lire(jeu, Camera.class, "xRot"), Math.toDegrees(roulis)));
        var fov = new CallbackInfoReturnable<Float>("calculateFov", true, 70f);
        appel(camera, CameraMixin.class, "sollevia$champ", 0f, fov);
        vu.add("camera : champ " + fov.getReturnValueF());

        // The game renderer's view: the hurt bob, then the view bob where the game would call it.
        var renduJeu = new RenduMixin() {};
        var vue = new PoseStack();
        appel(renduJeu, RenduMixin.class, "sollevia$secousse", new CameraRenderState(), vue, new CallbackInfo("bobHurt", false));
        var balancement = new CallbackInfo("bobView", true);
        if (mc.options.bobView().get()) appel(renduJeu, RenduMixin.class, "sollevia$balancement", new CameraRenderState(), vue, balancement);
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
