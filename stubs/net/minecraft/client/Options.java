/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category MISC = KeyMapping.Category.register(Identifier.withDefaultNamespace("misc"));

    // Key codes are the keyboard scancodes the mod uses (W = 26, S = 22, A = 4, D = 7, F1 = 58).
    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, MOVEMENT);
    /**
     * The game binds these mappings by GLFW key code, such as 87 for W and 290 for F1, so the
     * numbers in this stub do not match it.
     */
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, MOVEMENT);
    public final KeyMapping keyToggleGui = new KeyMapping("key.toggleGui", 58, MISC);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", 59, MISC);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 62, MISC);
    /** Every mapping shown in the controls; mappings registered by mods are appended here. */
    public KeyMapping[] keyMappings = {keyUp, keyDown, keyLeft, keyRight, keyToggleGui, keyScreenshot, keyTogglePerspective};

    public String languageCode = "en_us";
    /** F1: the HUD is not drawn. */
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);
    /** How many times save() was called. */
    public int saves;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundVolumes.computeIfAbsent(source, s -> new OptionInstance<>(1.0));
    }

    /**
     * This stub only counts the call, while the game's save writes every option to its options
     * file.
     */
    public void save() {
        saves++;
    }
}
