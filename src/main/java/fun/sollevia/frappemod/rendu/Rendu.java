/*
 * Runs full-screen post-processing on the main render target, driven by two hooks: monde() once
 * per world frame and ecran() for the screen layer. monde() checks the pipelines once, writes the
 * light list, and draws the lights, wave and fire passes. When a strike is active it writes the
 * shared config, extracts bright areas into a halo pyramid, blurs it down then up and composites
 * it over the scene. ecrireConfig() sets configEcrite so that ecran() reuses the same config that
 * frame, and ecran() clears the flag afterwards. Almost every pass first copies the main colour
 * target into the scene texture and then draws a single triangle that reads scene and writes back
 * onto the main target. Any Throwable in either hook calls couper(), which disables every effect
 * for the rest of the session and frees the targets.
 */
package fun.sollevia.frappemod.rendu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import fun.sollevia.frappemod.effets.Effets;
import fun.sollevia.frappemod.effets.Etat;
import fun.sollevia.frappemod.effets.EtatFeu;
import fun.sollevia.frappemod.effets.EtatVague;
import fun.sollevia.frappemod.effets.FeuVisuel;
import fun.sollevia.frappemod.effets.Qualite;
import fun.sollevia.frappemod.effets.VagueModele;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Vector4f;

/**
 * Passes de post-traitement plein ecran du canon orbital : lumieres, vague, feu, halo,
 * composition, couche ecran et filtre.
 *
 * -Dfrappe_orbitale.passes=off coupe toutes les passes.
 */
public final class Rendu {

    /**
     * Single shared instance; the private constructor below prevents any other.
     */
    public static final Rendu INSTANCE = new Rendu();

    /**
     * Filled by effets.remplir() in ecrireConfig() and serialized into config; its ecranActif flag
     * decides whether the screen layer is drawn.
     */
    private final Etat etat = new Etat();
    /**
     * FrappeConfig ring buffer, created lazily by ecrireConfig() at 29 × 16 = 464 bytes: one mat4
     * (64 bytes) followed by the vec4 values written by etat.
     */
    private MappableRingBuffer config;

    /** Nombre maximal de passes de flou dans le buffer PasseInfo. */
    private static final int MAX_PASSES = 16;

    /**
     * PasseInfo ring buffer: one 16-byte vec4 per blur pass, each stored at an offset that is a
     * multiple of pasInfo so it can be bound as its own uniform slice.
     */
    private MappableRingBuffer infos;
    /**
     * Stays 256 until ecrireInfos() first runs, then becomes max(256, device
     * minUniformOffsetAlignment); for example, an alignment of 64 keeps 256 and an alignment of
     * 512 gives 512.
     */
    private int pasInfo = 256;
    /**
     * Full-resolution RGBA8 copy of the main colour target, used as the read source by every pass,
     * so that no pass samples the target it is drawing into.
     */
    private TextureTarget scene;

    /** Pyramide de cibles du halo, chaque niveau divise par deux. */
    private final List<TextureTarget> halo = new ArrayList<>();
    /**
     * Dimensions the current scene and halo targets were built for; preparerCibles() compares
     * against them to decide whether to rebuild.
     */
    private int largeur = -1, hauteur = -1;
    /**
     * Quality the targets were built for, compared by reference in preparerCibles().
     */
    private Qualite qualiteCibles;
    /** true = effets coupes pour le reste de la session. */
    private boolean desactive;
    /**
     * Set at the start of prechauffer(), so the pipeline check runs only on the first world frame,
     * even when it fails.
     */
    private boolean prets;
    /** Vrai apres l'ecriture de la conf du frame (reutilisee telle quelle par la couche ecran). */
    private boolean configEcrite;
    /**
     * Images du monde depuis le dernier passage par ecran() ; au-dela de 3, monde() pose
     * lui-meme les passes image.
     */
    private int imagesSansAccrocheEcran = 100;
    /** Detection Iris par reflexion. */
    private boolean irisVerifie;
    /**
     * Overwritten by every shaderpackActif() call with the result of a fresh reflective query.
     */
    private boolean irisActif;
    /** Rendu detecte au premier pre-chauffage (diagnostic). */
    private String backend = "?";

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private Rendu() {
    }

    // --- Passes ---

    static final boolean PASSES = !"off".equals(System.getProperty("frappe_orbitale.passes"));

    // --- Mesure ---

    private final MesureCarte carteMonde = new MesureCarte(l -> fun.sollevia.frappemod.EssaiAuto.tempsCarte("monde", l));
    /**
     * Times coucheEcran() when it is called from ecran().
     */
    private final MesureCarte carteEcran = new MesureCarte(l -> fun.sollevia.frappemod.EssaiAuto.tempsCarte("ecran", l));

    /** Ignore les sources lumineuses et leur passe. */
    public boolean sansLumieres;

    /** Mesure de tout le travail monde, de debutMonde() a monde(). */
    private final MesureCarte carteEntier = new MesureCarte(l -> fun.sollevia.frappemod.EssaiAuto.tempsCarte("monde-entier", l));

    /**
     * VagueConfig ring buffer, created by the first passesVague() call at 14 × 16 = 224 bytes: a
     * mat4 plus the vec4 values written by etatVague.
     */
    private MappableRingBuffer configVague;
    /**
     * Reduced-resolution RGBA16F target for the wave; recreated whenever the size derived from the
     * main target changes.
     */
    private TextureTarget cibleVague;

    /**
     * Opens the carteEntier interval, which the first line of monde() closes, so the measure
     * covers all world rendering in between; it does nothing unless EssaiAuto.ACTIF is set and the
     * effects are enabled.
     */
    public void debutMonde() {
        if (fun.sollevia.frappemod.EssaiAuto.ACTIF && !desactive) {
            carteEntier.debut();
        }
    }

    // --- Monde ---

    public void monde(CameraRenderState cameraRenderState) {
        // Closes the interval opened by debutMonde(); this happens before the desactive check, so
        // both ends are guarded by the same condition.
        if (fun.sollevia.frappemod.EssaiAuto.ACTIF && !desactive) {
            carteEntier.fin();
        }
        // Once couper() has run, no pass is drawn and the frame counter below stops advancing.
        if (desactive) return;
        // Counts world frames since ecran() last ran; ecran() resets it to 0. Above 3, monde()
        // assumes the screen hook is not being called and draws the scene image, screen layer and
        // filter itself. The initial value of 100 gives monde() that role until ecran() first
        // runs. After a reset, the counter reaches 4 on the fourth world frame without a call to
        // ecran().
        imagesSansAccrocheEcran++;
        fun.sollevia.frappemod.EssaiAuto.compter("monde (END_MAIN)");
        fun.sollevia.frappemod.EssaiAuto.image();
        Effets effets = fun.sollevia.frappemod.FrappeModClient.effets();
        try {
            // The first world frame verifies every pipeline; a missing one sets desactive through
            // couper().
            if (!prets) prechauffer();
            // Lights are drawn only if Lumieres is active, sansLumieres is off and the effective
            // settings allow at least one light.
            boolean lum = fun.sollevia.frappemod.monde.Lumieres.INSTANCE.actif()
                    && !sansLumieres && fun.sollevia.frappemod.scene.Reglages.effectif().lumieres() > 0;
            Minecraft minecraft = Minecraft.getInstance();
            RenderTarget principale = minecraft.gameRenderer.mainRenderTarget();
            float dt = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // debutImage() runs only when the effects are enabled and passes are on; its result
            // decides whether the scene hooks avant, apres and image are called this frame.
            boolean image = !desactive && PASSES && fun.sollevia.frappemod.scene.Scene.INSTANCE
                    .debutImage(cameraRenderState, principale, dt);
            // Leaves early when there is no effect, no light and no scene image to draw.
            if ((!effets.actif() && !lum && !image) || desactive || !PASSES) return;
            long debut = System.nanoTime();

            // Passes sample both colour and depth of the main target, so a frame lacking either
            // view draws nothing.
            if (principale.getColorTextureView() == null || principale.getDepthTextureView() == null) return;

            // With a shader pack in use, no pass is drawn, but the config is still written so that
            // configEcrite lets ecran() reuse it.
            if (shaderpackActif()) {
                // Shaderpack : aucune passe, seule la config est ecrite.
                ecrireConfig(cameraRenderState, principale, dt);
                return;
            }

            // Rebuilds scene and the halo pyramid only when the size or the quality changes.
            preparerCibles(principale.width, principale.height, effets.qualite);
            // Written even when lum is false, because passesFeu() binds configLum as LumConfig.
            ecrireLumieres(cameraRenderState, dt, effets);
            if (lum) passeLumieres(principale);
            // The scene hooks wrap the wave and fire passes: avant runs before them and apres
            // after them.
            if (image) fun.sollevia.frappemod.scene.Scene.INSTANCE.avant(principale);

            if (effets.vague() != null) passesVague(cameraRenderState, principale, dt, effets);
            if (!effets.feux().isEmpty()) passesFeu(cameraRenderState, principale, dt, effets);

            if (image) fun.sollevia.frappemod.scene.Scene.INSTANCE.apres(principale);

            // Sans frappe active : pas de halo ni de composition.
            if (!effets.actifFrappe()) {
                // The scene image and the filter are drawn here only when ecran() seems absent;
                // otherwise ecran() draws them.
                if (imagesSansAccrocheEcran > 3 && image) {
                    fun.sollevia.frappemod.scene.Scene.INSTANCE.image(principale, dt);
                }
                if (imagesSansAccrocheEcran > 3 && effets.filtre.actif()) {
                    passeFiltre(principale, dt, effets);
                }
                // Reports the CPU time spent issuing this frame's passes.
                fun.sollevia.frappemod.EssaiAuto.tempsProcesseur(System.nanoTime() - debut);
                return;
            }

            // Ecriture de la config AVANT les passes : la couche ecran la reutilise telle qu'ecrite.
            ecrireConfig(cameraRenderState, principale, dt);

            // Linear sampling for scaled reads such as halo levels; nearest sampling for full-size
            // copies and depth.
            GpuSampler lineaire = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            boolean carte = fun.sollevia.frappemod.EssaiAuto.ACTIF;
            if (carte) carteMonde.debut();

            // 1) Copie de la scene.
            passe("copie", Pipelines.COPIE, scene, false,
                    p -> p.setUniform("InSampler", principale.getColorTextureView(), nearest));

            // 2) Extraction des zones brillantes -> premier niveau du halo.
            TextureTarget premier = halo.get(0);
            // Reads scene colour and main depth together with FrappeConfig, and writes the bright
            // parts into the largest halo level, where the blur chain starts.
            passe("lumiere", Pipelines.LUMIERE, premier, false, p -> {
                p.setUniform("SceneSampler", scene.getColorTextureView(), lineaire);
                p.setUniform("ProfondeurSampler", principale.getDepthTextureView(), nearest);
                p.setUniform("FrappeConfig", config.currentBuffer());
            });

            // 3) Passes de flou : reduction puis agrandissement.
            List<float[]> etapes = new ArrayList<>();
            // Reduction steps: level i is built from level i − 1, and each step gets that source's
            // texel size, min(1, filtre), and a flag that is 1 only for the first reduction when
            // filtre is at least 2. With five levels, this loop adds four entries.
            for (int i = 1; i < halo.size(); i++) {
                TextureTarget src = halo.get(i - 1);
                etapes.add(new float[]{1f / src.width, 1f / src.height, Math.min(1, effets.qualite.filtre),
                        (i == 1 && effets.qualite.filtre >= 2) ? 1f : 0f});
            }
            // Enlargement steps, from the smallest level back up; each entry holds the texel size
            // of its source and 1, 1. With n levels, the list ends with 2(n − 1) entries in the
            // same order the passes below consume them.
            for (int i = halo.size() - 1; i >= 1; i--) {
                TextureTarget src = halo.get(i);
                etapes.add(new float[]{1f / src.width, 1f / src.height, 1f, 1f});
            }
            GpuBuffer infoBuf = ecrireInfos(etapes);
            // rang continues across both loops, so reduction i uses slot i − 1 and the
            // enlargements use the following slots.
            int rang = 0;
            for (int i = 1; i < halo.size(); i++, rang++) {
                TextureTarget src = halo.get(i - 1);
                // Slot rang starts at rang × pasInfo and spans 16 bytes; for example, rang 3 with
                // pasInfo 256 starts at byte 768.
                GpuBufferSlice tranche = new GpuBufferSlice(infoBuf, rang * (long) pasInfo, 16);
                // Writes halo level i from level i − 1, halving the resolution.
                passe("reduire " + i, Pipelines.REDUIRE, halo.get(i), false, p -> {
                    p.setUniform("InSampler", src.getColorTextureView(), lineaire);
                    p.setUniform("PasseInfo", tranche);
                });
            }
            // Walks back up the pyramid, writing level i − 1 from level i, so the chain ends in
            // halo.get(0), which the composition reads.
            for (int i = halo.size() - 1; i >= 1; i--, rang++) {
                TextureTarget src = halo.get(i);
                GpuBufferSlice tranche = new GpuBufferSlice(infoBuf, rang * (long) pasInfo, 16);
                passe("agrandir " + i, Pipelines.AGRANDIR, halo.get(i - 1), false, p -> {
                    p.setUniform("InSampler", src.getColorTextureView(), lineaire);
                    p.setUniform("PasseInfo", tranche);
                });
            }
            // Rotated only after every slice is bound, so the next frame's ecrireInfos() maps
            // another buffer of the ring than the one these passes read.
            infos.rotate();

            // 4) Composition : scene + halo.
            passe("composite", Pipelines.COMPOSITE, principale, false, p -> {
                // scene still holds the copy made before the halo passes, so the composite adds
                // the blurred halo to that copy and writes the result into the main target.
                p.setUniform("SceneSampler", scene.getColorTextureView(), lineaire);
                p.setUniform("ProfondeurSampler", principale.getDepthTextureView(), nearest);
                p.setUniform("HaloSampler", premier.getColorTextureView(), lineaire);
                p.setUniform("FrappeConfig", config.currentBuffer());
            });
            if (carte) carteMonde.fin();
            fun.sollevia.frappemod.EssaiAuto.compter("composition du monde");
            // Same guard as above: these layers are drawn here only while ecran() has not run for
            // more than three world frames.
            if (imagesSansAccrocheEcran > 3 && image) fun.sollevia.frappemod.scene.Scene.INSTANCE.image(principale, dt);
            if (imagesSansAccrocheEcran > 3 && etat.ecranActif) coucheEcran(principale);
            if (imagesSansAccrocheEcran > 3 && effets.filtre.actif()) {
                passeFiltre(principale, dt, effets);
            }
            fun.sollevia.frappemod.EssaiAuto.tempsProcesseur(System.nanoTime() - debut);
        } catch (Throwable erreur) {
            // Any failure during the frame disables the effects for the session instead of
            // propagating into the game.
            couper("rendu du monde", erreur);
        }
    }

    // --- Ecran ---

    public void ecran() {
        // Remis a zero avant le test de coupure : signale a monde() que la couche ecran est passee.
        imagesSansAccrocheEcran = 0;
        // The counter reset above runs even when the effects are disabled.
        fun.sollevia.frappemod.EssaiAuto.compter("couche ecran (mixin render)");
        if (desactive) return;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Effets effets = fun.sollevia.frappemod.FrappeModClient.effets();
            // Without a world, nothing is drawn, and configEcrite is cleared so the next frame
            // writes a fresh config.
            if (minecraft.level == null || !PASSES) {
                configEcrite = false;
                return;
            }
            RenderTarget principale = minecraft.gameRenderer.mainRenderTarget();
            float dt = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Draws the scene image and then ends the image that debutImage() opened in monde().
            fun.sollevia.frappemod.scene.Scene.INSTANCE.image(principale, dt);
            fun.sollevia.frappemod.scene.Scene.INSTANCE.finImage();
            // The filter copies into scene, so the targets must exist at the current size first.
            if (effets.filtre.actif()) {
                preparerCibles(principale.width, principale.height, effets.qualite);
                passeFiltre(principale, dt, effets);
            }
            if (!effets.actifFrappe()) {
                configEcrite = false;
                return;
            }
            long debut = System.nanoTime();
            // Reuses the config written by monde() in this frame when there is one; otherwise
            // writes it now from the level camera state.
            if (!configEcrite) {
                ecrireConfig(minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState, principale, dt);
            }
            // The screen layer needs scene at the current size, because coucheEcran() copies into
            // it.
            if (etat.ecranActif) {
                preparerCibles(principale.width, principale.height, effets.qualite);
                if (fun.sollevia.frappemod.EssaiAuto.ACTIF) carteEcran.debut();
                coucheEcran(principale);
                if (fun.sollevia.frappemod.EssaiAuto.ACTIF) carteEcran.fin();
            }
            // Counts only the strike part of the screen hook, starting after the filter.
            fun.sollevia.frappemod.EssaiAuto.tempsProcesseur(System.nanoTime() - debut);
        } catch (Throwable erreur) {
            couper("rendu de l'ecran", erreur);
        } finally {
            // Always cleared, so a config is never carried into the next frame and monde() must
            // write a new one.
            configEcrite = false;
        }
    }

    // --- Vague ---

    private final EtatVague etatVague = new EtatVague();

    private final MesureCarte carteVague = new MesureCarte(l -> fun.sollevia.frappemod.EssaiAuto.tempsCarte("vague", l));

    /**
     * Draws the wave at reduced resolution: copy the scene, render the wave into cibleVague, then
     * blend it onto the main target using depth.
     */
    private void passesVague(CameraRenderState cameraRenderState, RenderTarget principale, float dt, Effets effets) {
        Minecraft minecraft = Minecraft.getInstance();
        VagueModele vague = effets.vague();
        // Cible basse resolution, le diviseur suit le rang de qualite.
        int d = effets.qualite.diviseurVague;
        // For example, a width of 1920 with diviseurVague 2 gives 960; max(1, …) keeps at least
        // one pixel in very small windows.
        int lv = Math.max(1, principale.width / d);
        int hv = Math.max(1, principale.height / d);
        // Recreated only on a size change, and the old buffers are destroyed before the
        // replacement is built.
        if (cibleVague == null || cibleVague.width != lv || cibleVague.height != hv) {
            if (cibleVague != null) cibleVague.destroyBuffers();
            cibleVague = new TextureTarget("frappe_orbitale vague", lv, hv, GpuFormat.RGBA16_FLOAT, null);
        }
        // Ciel : direction du soleil, luminosite, couleurs du brouillard et du ciel.
        net.minecraft.client.renderer.state.level.SkyRenderState ciel =
                minecraft.gameRenderer.gameRenderState().levelRenderState.skyRenderState;
        // The matrix is Ry(−90°)·Rx(sunAngle), so (0, 1, 0) is first tilted by sunAngle around X
        // and then turned around Y; a sunAngle of 0 leaves it pointing straight up.
        org.joml.Vector3f lumiere = new org.joml.Matrix4f().rotateY(-(float) Math.PI / 2f).rotateX(ciel.sunAngle)
                .transformDirection(new org.joml.Vector3f(0, 1, 0));
        // Sky brightness ramps linearly with the sun's height: y = −0.05 gives 0, y = 0.1 gives
        // 0.5, and y ≥ 0.25 gives 1. The result is scaled by rainBrightness, with a floor of 0.15.
        float luminositeCiel = Math.max(0f, Math.min(1f, (lumiere.y + 0.05f) / 0.3f)) * Math.max(0.15f, ciel.rainBrightness);
        net.minecraft.client.renderer.fog.FogData fog = cameraRenderState.fogData;
        float[] fogCouleur = {fog.color.x(), fog.color.y(), fog.color.z()};
        // Without a sky colour, one is derived from the fog colour scaled by 0.7, 0.8 and 1.
        float[] cielCouleur = ciel.skyColor != null ? new float[]{ciel.skyColor.x(), ciel.skyColor.y(), ciel.skyColor.z()}
                : new float[]{fogCouleur[0] * 0.7f, fogCouleur[1] * 0.8f, fogCouleur[2]};
        // Time passes in seconds as (ticks + dt) / 20; the fog end distance is raised to at least
        // 32.
        etatVague.remplir(vague, dt, cameraRenderState.pos.x, cameraRenderState.pos.y,
                cameraRenderState.pos.z, (effets.ticks() + dt) / 20f, effets.qualite,
                new float[]{lumiere.x, lumiere.y, lumiere.z}, luminositeCiel,
                fogCouleur, cielCouleur, fog.renderDistanceStart, Math.max(fog.renderDistanceEnd, 32f), lv, hv);
        // The first call creates the ring; later frames rotate it before writing, so each frame
        // maps the next buffer in the ring.
        if (configVague == null) configVague = new MappableRingBuffer(() -> "frappe_orbitale VagueConfig", 130, EtatVague.OCTETS);
        else configVague.rotate();
        // The inverse view rotation is written first, followed by the etatVague vec4 values; this
        // order is the buffer layout the wave pipelines read.
        org.joml.Matrix4f frustum = new org.joml.Matrix4f(cameraRenderState.viewRotationMatrix).invert();
        // Mapped for writing only; the try block unmaps the buffer before the passes bind it.
        try (GpuBufferSlice.MappedView vue = configVague.currentBuffer().map(false, true)) {
            Std140Builder constructeur = Std140Builder.intoBuffer(vue.data());
            constructeur.putMat4f(frustum);
            etatVague.ecrireVec4(v -> constructeur.putVec4(v[0], v[1], v[2], v[3]));
        }
        GpuSampler lineaire = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        boolean carte = fun.sollevia.frappemod.EssaiAuto.ACTIF;
        if (carte) carteVague.debut();
        // 1) scene -> copie (la cible principale est aussi la destination de la pose).
        passe("copie vague", Pipelines.COPIE, scene, false,
                p -> p.setUniform("InSampler", principale.getColorTextureView(), nearest));
        // 2) vague -> cible basse resolution.
        passe("vague", Pipelines.VAGUE, cibleVague, false, p -> {
            // Reads the scene copy and the depth of the main target and writes into the
            // low-resolution target.
            p.setUniform("SceneSampler", scene.getColorTextureView(), lineaire);
            p.setUniform("ProfondeurSampler", principale.getDepthTextureView(), nearest);
            p.setUniform("VagueConfig", configVague.currentBuffer());
        });
        // 3) composition sur la cible principale.
        passe("vague pose", Pipelines.VAGUE_POSE, principale, false, p -> {
            // Blends the wave result, read with linear upscaling, over the scene copy and writes
            // the result into the main target.
            p.setUniform("SceneSampler", scene.getColorTextureView(), lineaire);
            p.setUniform("ProfondeurSampler", principale.getDepthTextureView(), nearest);
            p.setUniform("VagueSampler", cibleVague.getColorTextureView(), lineaire);
            p.setUniform("VagueConfig", configVague.currentBuffer());
        });
        if (carte) carteVague.fin();
        fun.sollevia.frappemod.EssaiAuto.compter("vague");
    }

    // --- Feu ---

    private final EtatFeu etatFeu = new EtatFeu();

    /**
     * Times the fire passes when EssaiAuto.ACTIF is set.
     */
    private final MesureCarte carteFeu = new MesureCarte(l -> fun.sollevia.frappemod.EssaiAuto.tempsCarte("feu", l));

    /**
     * Ring buffers for the fire (464 bytes) and filter (112 bytes) configs, created on first use
     * and rotated on each later write.
     */
    private MappableRingBuffer configFeu, configFiltre;

    /**
     * Reduced-resolution RGBA16F target for the fire, sized like cibleVague but with a possibly
     * larger divisor.
     */
    private TextureTarget cibleFeu;

    /**
     * Ciel : direction du soleil, luminosite du ciel, couleur du brouillard, couleur du ciel.
     * Partage par la vague et le feu.
     */
    private float[] ciel(CameraRenderState cameraRenderState) {
        // Computes the same sky values as passesVague() and packs them into ten floats: indices
        // 0–2 are the sun direction, 3 the sky brightness, 4–6 the fog colour and 7–9 the sky
        // colour.
        net.minecraft.client.renderer.state.level.SkyRenderState ciel =
                Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.skyRenderState;
        org.joml.Vector3f lumiere = new org.joml.Matrix4f().rotateY(-(float) Math.PI / 2f).rotateX(ciel.sunAngle)
                .transformDirection(new org.joml.Vector3f(0, 1, 0));
        float luminositeCiel = Math.max(0f, Math.min(1f, (lumiere.y + 0.05f) / 0.3f)) * Math.max(0.15f, ciel.rainBrightness);
        net.minecraft.client.renderer.fog.FogData fog = cameraRenderState.fogData;
        float[] fogCouleur = {fog.color.x(), fog.color.y(), fog.color.z()};
        float[] cielCouleur = ciel.skyColor != null ? new float[]{ciel.skyColor.x(), ciel.skyColor.y(), ciel.skyColor.z()}
                : new float[]{fogCouleur[0] * 0.7f, fogCouleur[1] * 0.8f, fogCouleur[2]};
        return new float[]{lumiere.x, lumiere.y, lumiere.z, luminositeCiel,
                fog.color.x(), fog.color.y(), fog.color.z(), cielCouleur[0], cielCouleur[1], cielCouleur[2]};
    }

    /**
     * Draws the fire volumes the same way as the wave: copy, render at reduced resolution, then
     * blend onto the main target; it runs only when effets.feux() is not empty.
     */
    private void passesFeu(CameraRenderState cameraRenderState, RenderTarget principale, float dt, Effets effets) {
        Minecraft.getInstance();
        // Resolution reduite comme la vague ; un cran de plus quand tous les volumes sont calmes.
        int d = effets.qualite.diviseurVague;
        // Calm only if every fire volume reports volumeCalme().
        boolean calme = true;
        for (FeuVisuel visuel : effets.feux()) {
            if (!visuel.volumeCalme()) calme = false;
        }
        // Calm volumes add one to the divisor, capped at 4; for example, 2 becomes 3 and 4 stays
        // 4.
        if (calme) {
            d = Math.min(4, d + 1);
        }
        // Gives etatFeu the divisor actually used, which can differ from the quality setting.
        etatFeu.diviseur = d;
        int lv = Math.max(1, principale.width / d);
        int hv = Math.max(1, principale.height / d);
        if (cibleFeu == null || cibleFeu.width != lv || cibleFeu.height != hv) {
            if (cibleFeu != null) cibleFeu.destroyBuffers();
            cibleFeu = new TextureTarget("zelkor feu", lv, hv, GpuFormat.RGBA16_FLOAT, null);
        }
        float[] ciel = ciel(cameraRenderState);
        etatFeu.remplir(effets.feux(), dt, cameraRenderState.pos.x, cameraRenderState.pos.y,
                cameraRenderState.pos.z, (effets.ticks() + dt) / 20f, effets.qualite,
                new float[]{ciel[0], ciel[1], ciel[2]}, ciel[3],
                new float[]{ciel[4], ciel[5], ciel[6]}, new float[]{ciel[7], ciel[8], ciel[9]}, lv, hv);
        // With no fire to draw, the method returns before rotating the buffer or issuing any pass,
        // so the main target is untouched.
        if (etatFeu.nombre == 0) return;
        // 29 × 16 = 464 bytes: the inverse view rotation followed by the etatFeu vec4 values.
        if (configFeu == null) configFeu = new MappableRingBuffer(() -> "zelkor FeuConfig", 130, EtatFeu.OCTETS);
        else configFeu.rotate();
        org.joml.Matrix4f frustum = new org.joml.Matrix4f(cameraRenderState.viewRotationMatrix).invert();
        try (GpuBufferSlice.MappedView vue = configFeu.currentBuffer().map(false, true)) {
            Std140Builder constructeur = Std140Builder.intoBuffer(vue.data());
            constructeur.putMat4f(frustum);
            etatFeu.ecrireVec4(v -> constructeur.putVec4(v[0], v[1], v[2], v[3]));
        }
        GpuSampler lineaire = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        boolean carte = fun.sollevia.frappemod.EssaiAuto.ACTIF;
        if (carte) carteFeu.debut();
        // 1) scene -> copie (memes raisons que les passes vague).
        passe("copie feu", Pipelines.COPIE, scene, false,
                p -> p.setUniform("InSampler", principale.getColorTextureView(), nearest));
        // 2) feu -> cible basse resolution.
        passe("feu", Pipelines.FEU, cibleFeu, false, p -> {
            p.setUniform("SceneSampler", scene.getColorTextureView(), lineaire);
            p.setUniform("ProfondeurSampler", principale.getDepthTextureView(), nearest);
            p.setUniform("FeuConfig", configFeu.currentBuffer());
            // The fire shader also reads the light list; configLum was written by ecrireLumieres()
            // earlier in the same monde() call.
            p.setUniform("LumConfig", configLum.currentBuffer());
        });
        // 3) composition sur la cible principale.
        passe("feu pose", Pipelines.FEU_POSE, principale, false, p -> {
            p.setUniform("SceneSampler", scene.getColorTextureView(), lineaire);
            p.setUniform("ProfondeurSampler", principale.getDepthTextureView(), nearest);
            p.setUniform("FeuSampler", cibleFeu.getColorTextureView(), lineaire);
            // Blends the fire result over the scene copy and writes it into the main target, using
            // depth and FeuConfig.
            p.setUniform("FeuConfig", configFeu.currentBuffer());
        });
        if (carte) carteFeu.fin();
        fun.sollevia.frappemod.EssaiAuto.compter("feu");
    }

    // --- Lumieres ---

    private final MesureCarte carteSolide = new MesureCarte(l -> fun.sollevia.frappemod.EssaiAuto.tempsCarte("objets-opaques (modeles)", l));

    /**
     * Translucent-object timing, opened and closed by marque(1) and marque(2).
     */
    private final MesureCarte carteTranslucide = new MesureCarte(l ->
            fun.sollevia.frappemod.EssaiAuto.tempsCarte("objets-transparents (decor pose, tubes)", l));

    /**
     * LumConfig at 53 × 16 = 848 bytes: a mat4 (4 vec4), one header vec4 and three arrays of 16
     * vec4.
     */
    private MappableRingBuffer configLum;

    /**
     * Borne les intervalles de rendu des objets opaques puis transparents.
     *
     * 0 = debut solide ; 1 = fin solide et debut translucide ; autre = fin translucide.
     */
    public void marque(int transition) {
        // Timing only; when measurement is off or the effects are disabled, the call does nothing.
        if (!fun.sollevia.frappemod.EssaiAuto.ACTIF || desactive) return;
        // Errors are ignored here, so a timing problem never reaches couper().
        try {
            switch (transition) {
                case 0 -> carteSolide.debut();
                case 1 -> {
                    carteSolide.fin();
                    carteTranslucide.debut();
                }
                default -> carteTranslucide.fin();
            }
        } catch (Throwable ignore) {
        }
    }

    /** Positions, couleurs et tubes des 16 lumieres au plus. */
    private final float[][] lPos = new float[16][4];
    /**
     * Light colours, filled by Lumieres.remplir() together with lPos and lTube.
     */
    private final float[][] lCoul = new float[16][4];
    private final float[][] lTube = new float[16][4];

    /**
     * Times the lights pass when EssaiAuto.ACTIF is set.
     */
    private final MesureCarte carteLumieres = new MesureCarte(l -> fun.sollevia.frappemod.EssaiAuto.tempsCarte("lumieres", l));

    /** Ecrit la liste des lumieres cote CPU. */
    private void ecrireLumieres(CameraRenderState cameraRenderState, float dt, Effets effets) {
        if (configLum == null) configLum = new MappableRingBuffer(() -> "zelkor LumConfig", 130, fun.sollevia.frappemod.monde.Lumieres.OCTETS);
        else configLum.rotate();
        // The count is the smaller of what Lumieres.remplir() reports and the light limit from the
        // settings.
        int n = Math.min(fun.sollevia.frappemod.monde.Lumieres.INSTANCE.remplir(
                cameraRenderState.pos.x, cameraRenderState.pos.y, cameraRenderState.pos.z, dt, lPos, lCoul, lTube),
                fun.sollevia.frappemod.scene.Reglages.effectif().lumieres());
        org.joml.Matrix4f frustum = new org.joml.Matrix4f(cameraRenderState.viewRotationMatrix).invert();
        try (GpuBufferSlice.MappedView vue = configLum.currentBuffer().map(false, true)) {
            Std140Builder constructeur = Std140Builder.intoBuffer(vue.data());
            constructeur.putMat4f(frustum);
            // Header vec4: time in seconds, light count n, quality rank, and 0.
            constructeur.putVec4((effets.ticks() + dt) / 20f, n, effets.qualite.rang, 0f);
            // All 16 slots of lPos, then of lCoul, then of lTube are written whatever n is, so the
            // buffer layout stays fixed.
            for (float[][] tableau : new float[][][]{lPos, lCoul, lTube}) {
                for (float[] v : tableau) constructeur.putVec4(v[0], v[1], v[2], v[3]);
            }
        }
    }

    /** Pose les lumieres sur la scene. */
    private void passeLumieres(RenderTarget principale) {
        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        boolean carte = fun.sollevia.frappemod.EssaiAuto.ACTIF;
        if (carte) carteLumieres.debut();
        // The copy is needed because the lights pass below writes into the main target that it
        // would otherwise have to read.
        passe("copie lumieres", Pipelines.COPIE, scene, false,
                p -> p.setUniform("InSampler", principale.getColorTextureView(), nearest));
        // Reads the scene copy with nearest sampling, plus depth and LumConfig, and writes the lit
        // result back into the main target.
        passe("lumieres", Pipelines.LUMIERES, principale, false, p -> {
            p.setUniform("SceneSampler", scene.getColorTextureView(), nearest);
            p.setUniform("ProfondeurSampler", principale.getDepthTextureView(), nearest);
            p.setUniform("LumConfig", configLum.currentBuffer());
        });
        if (carte) carteLumieres.fin();
        fun.sollevia.frappemod.EssaiAuto.compter("lumieres");
    }

    // --- Filtre ---

    private final MesureCarte carteFiltre = new MesureCarte(l -> fun.sollevia.frappemod.EssaiAuto.tempsCarte("filtre", l));

    /**
     * Writes the filter config (7 vec4, with no matrix), then copies the scene and applies the
     * filter onto the main target.
     */
    private void passeFiltre(RenderTarget principale, float dt, Effets effets) {
        if (configFiltre == null) configFiltre = new MappableRingBuffer(() -> "zelkor FiltreConfig", 130, fun.sollevia.frappemod.effets.FiltreEcran.OCTETS);
        else configFiltre.rotate();
        try (GpuBufferSlice.MappedView vue = configFiltre.currentBuffer().map(false, true)) {
            Std140Builder constructeur = Std140Builder.intoBuffer(vue.data());
            // The aspect ratio is width / max(1, height); for example, 1920 × 1080 gives about
            // 1.78, and a height of 0 is treated as 1.
            effets.filtre.ecrire(dt, (effets.ticks() + dt) / 20f, effets.qualite.rang,
                    (float) principale.width / Math.max(1, principale.height), v -> constructeur.putVec4(v[0], v[1], v[2], v[3]));
        }
        GpuSampler lineaire = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        boolean carte = fun.sollevia.frappemod.EssaiAuto.ACTIF;
        if (carte) carteFiltre.debut();
        passe("copie filtre", Pipelines.COPIE, scene, false,
                p -> p.setUniform("InSampler", principale.getColorTextureView(), nearest));
        // Reads the scene copy with linear sampling and writes the filtered image into the main
        // target.
        passe("filtre", Pipelines.FILTRE, principale, false, p -> {
            p.setUniform("InSampler", scene.getColorTextureView(), lineaire);
            p.setUniform("FiltreConfig", configFiltre.currentBuffer());
        });
        if (carte) carteFiltre.fin();
        // Counted each time the filter pass is issued, from either hook.
        fun.sollevia.frappemod.EssaiAuto.compter("filtre");
    }

    // --- Couche ecran (eclats + flash) ---

    private void coucheEcran(RenderTarget principale) {
        // Uses the FrappeConfig buffer as currently written; both callers reach this only after
        // ecrireConfig() has run in the same frame.
        fun.sollevia.frappemod.EssaiAuto.compter("eclats et flash");
        GpuSampler lineaire = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        passe("copie ecran", Pipelines.COPIE, scene, false,
                p -> p.setUniform("InSampler", principale.getColorTextureView(), nearest));
        passe("ecran", Pipelines.ECRAN, principale, false, p -> {
            p.setUniform("InSampler", scene.getColorTextureView(), lineaire);
            // The screen layer shares the world config, following the "same config for the world
            // and the screen" rule on ecrireConfig().
            p.setUniform("FrappeConfig", config.currentBuffer());
        });
    }

    /** Hook bobHurt : secousse de la camera. */
    public static void secousse(PoseStack matrices) {
        // With no effects object available, the camera is left untouched.
        Effets effets = fun.sollevia.frappemod.FrappeModClient.effets();
        if (effets == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        float dt = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The player's screen-effect scale is passed to the shake computation.
        float echelle = (float) (double) minecraft.options.screenEffectScale().get();
        // Angles are in degrees and time is in seconds, computed as (ticks + dt) / 20.
        float[] angles = effets.secousse.angles((effets.ticks() + dt) / 20.0, echelle);
        fun.sollevia.frappemod.EssaiAuto.compter("secousse (mixin bobHurt)");
        // When all three angles are zero, no rotation is applied.
        if (angles[0] == 0f && angles[1] == 0f && angles[2] == 0f) return;
        fun.sollevia.frappemod.EssaiAuto.compter("secousse appliquee");
        // Rotations are applied around Y, then X, then Z, in the order the angles come back from
        // angles().
        matrices.rotateDegrees(Axis.YP, angles[0]);
        matrices.rotateDegrees(Axis.XP, angles[1]);
        matrices.rotateDegrees(Axis.ZP, angles[2]);
    }

    /** Ecrit la config std140 pour le frame (meme config pour le monde et l'ecran). */
    private void ecrireConfig(CameraRenderState cameraRenderState, RenderTarget principale, float dt) {
        Minecraft minecraft = Minecraft.getInstance();
        Effets effets = fun.sollevia.frappemod.FrappeModClient.effets();
        // Created on first use; later writes rotate first so the new frame maps the next buffer of
        // the ring.
        if (config == null) config = new MappableRingBuffer(() -> "frappe_orbitale FrappeConfig", 130, Etat.OCTETS);
        else config.rotate();
        float echelle = (float) (double) minecraft.options.screenEffectScale().get();
        // Fills etat from the camera position, the aspect ratio and the screen-effect scale before
        // serializing it.
        effets.remplir(etat, dt, cameraRenderState.pos.x, cameraRenderState.pos.y,
                cameraRenderState.pos.z, (float) principale.width / Math.max(1, principale.height), echelle);
        org.joml.Matrix4f frustum = new org.joml.Matrix4f(cameraRenderState.viewRotationMatrix).invert();
        try (GpuBufferSlice.MappedView vue = config.currentBuffer().map(false, true)) {
            Std140Builder constructeur = Std140Builder.intoBuffer(vue.data());
            constructeur.putMat4f(frustum);
            // The layout is the mat4 followed by the etat vec4 values; the lumiere, composite and
            // ecran pipelines all read it as FrappeConfig.
            etat.ecrireVec4(v -> constructeur.putVec4(v[0], v[1], v[2], v[3]));
        }
        // Lets ecran() skip a second write in the same frame; ecran() clears the flag in its
        // finally block.
        configEcrite = true;
    }

    /** Ecrit les parametres de chaque passe de flou dans des tranches alignees du buffer commun. */
    private GpuBuffer ecrireInfos(List<float[]> valeurs) {
        // The alignment is read only once, when the ring is first created, and the buffer is sized
        // for MAX_PASSES slots.
        if (infos == null) {
            pasInfo = Math.max(256, RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment());
            infos = new MappableRingBuffer(() -> "frappe_orbitale PasseInfo", 130, pasInfo * MAX_PASSES);
        }
        GpuBuffer buffer = infos.currentBuffer();
        try (GpuBufferSlice.MappedView vue = buffer.map(false, true)) {
            // Each entry goes to its own slot; entries past MAX_PASSES are not written.
            for (int i = 0; i < valeurs.size() && i < MAX_PASSES; i++) {
                float[] v = valeurs.get(i);
                // position() followed by slice() makes the builder start at byte 0 of slot i.
                Std140Builder.intoBuffer(vue.data().position(i * pasInfo).slice())
                        .putVec4(v[0], v[1], v[2], v[3]);
            }
        }
        return buffer;
    }

    /** Passe plein ecran : un triangle unique dessine sur la cible. */
    private void passe(String nom, RenderPipeline pipeline, RenderTarget dest, boolean effacer, Consumer<RenderPass> config) {
        // A pipeline the game has not compiled throws here; the catch blocks in monde() and
        // ecran() turn that into couper().
        CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(pipeline);
        if (compiled == null) throw new IllegalStateException("shader non compile : " + pipeline.getLocation());
        // The pass has only a colour attachment; the target is cleared to opaque black only when
        // effacer is true, and every call in this class passes false.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "frappe_orbitale " + nom,
                dest.getColorTextureView(),
                effacer ? java.util.Optional.of(new Vector4f(0, 0, 0, 1)) : java.util.Optional.empty())) {
            pass.setPipeline(compiled);
            // Binds the game's default uniforms before the pass-specific ones set by config.
            RenderSystem.bindDefaultUniforms(pass);
            config.accept(pass);
            // Three vertices and one instance with no vertex buffer bound here; the pipeline's
            // vertex stage produces the covering triangle.
            pass.draw(3, 1, 0, 0);
        }
    }

    /** (Re)cree scene + pyramide de halo aux dimensions et au rang de qualite courants. */
    private void preparerCibles(int width, int height, Qualite qualite) {
        // Returns early when the size and quality object match the current targets.
        if (scene != null && width == largeur && height == hauteur && qualite == qualiteCibles) return;
        // Destroys the old targets before the new ones are created.
        liberer();
        largeur = width;
        hauteur = height;
        qualiteCibles = qualite;
        scene = new TextureTarget("frappe_orbitale scene", width, height, GpuFormat.RGBA8_UNORM, null);
        // Halo levels start at size / diviseurHalo and halve each time, stopping after niveauxHalo
        // levels or once a side falls below 2. For example, 1920 × 1080 with a divisor of 2 and
        // five levels gives 960×540, 480×270, 240×135, 120×67 and 60×33.
        int w = Math.max(1, width / qualite.diviseurHalo), h = Math.max(1, height / qualite.diviseurHalo);
        for (int niveau = 0; niveau < qualite.niveauxHalo && w >= 2 && h >= 2; niveau++) {
            halo.add(new TextureTarget("frappe_orbitale halo " + niveau, w, h, GpuFormat.RGBA16_FLOAT, null));
            w = Math.max(1, w / 2);
            h = Math.max(1, h / 2);
        }
    }

    private void liberer() {
        if (scene != null) scene.destroyBuffers();
        scene = null;
        // Frees every halo level before clearing the list, so the next preparerCibles() rebuilds
        // from empty.
        for (TextureTarget cible : halo) cible.destroyBuffers();
        halo.clear();
    }

    /** Verifie au premier frame que tous les pipelines sont compiles et note le backend. */
    private void prechauffer() {
        // Set before the checks so that an early return still prevents a second prewarm.
        prets = true;
        long debut = System.nanoTime();
        List<String> noms = new ArrayList<>();
        for (RenderPipeline pipeline : Pipelines.TOUS) {
            // The first pipeline that is not compiled disables the effects, with no Throwable to
            // log, and stops the check.
            if (RenderSystem.getCompiledPipelineNullable(pipeline) == null) {
                couper("compilation de " + pipeline.getLocation(), null);
                return;
            }
            // Collects short pipeline names for the log line.
            noms.add(pipeline.getLocation().getPath().replace("pipeline/", ""));
        }
        try {
            com.mojang.renderpearl.api.device.DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            backend = info.backendName() + " / " + info.name();
        } catch (Throwable s) {
            // optionnel : rien ne doit faire echouer le pre-chauffage des pipelines
        }
        // Logs the checked pipelines, the time in milliseconds with one decimal, and the backend.
        fun.sollevia.frappemod.FrappeModClient.LOG.info("[frappe_orbitale] shaders compiles par le jeu : {} en {} ms (rendu : {})",
                noms, String.format(Locale.ROOT, "%.1f", (System.nanoTime() - debut) / 1e6), backend);
    }

    /** Les passes de post-traitement sont-elles executees. */
    public static boolean passesActives() {
        return PASSES;
    }

    /** Backend GPU du rendu (diagnostic). */
    public String backend() {
        return backend;
    }

    public boolean desactive() {
        return desactive;
    }

    /** Iris a un shaderpack actif. */
    private boolean shaderpackActif() {
        // irisVerifie only resets irisActif on the first call; every call still runs the
        // reflective query below.
        if (!irisVerifie) {
            irisVerifie = true;
            irisActif = false;
        }
        try {
            // Reflection avoids a compile-time dependency; if the class or method is missing, or
            // the call fails, a shader pack counts as inactive.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            irisActif = (Boolean) api.getMethod("isShaderPackInUse").invoke(instance);
        } catch (Throwable s) {
            irisActif = false;
        }
        return irisActif;
    }

    /** Coupe les effets pour le reste de la session, message dans le chat du joueur. */
    private void couper(String ou, Throwable erreur) {
        // Set first, so every later hook returns at its desactive check.
        desactive = true;
        if (erreur != null) fun.sollevia.frappemod.FrappeModClient.LOG.error("[frappe_orbitale] effets coupes ({}) : ", ou, erreur);
        else fun.sollevia.frappemod.FrappeModClient.LOG.error("[frappe_orbitale] effets coupes ({})", ou);
        Minecraft minecraft = Minecraft.getInstance();
        // With no player, for instance outside a world, only the log records the cut.
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal(
                    "Les effets spéciaux du canon orbital ne marchent pas sur cet ordinateur : ils sont coupés, le jeu continue normalement."));
        }
        // Cleanup failures are ignored so that couper(), which is called from catch blocks, cannot
        // throw itself.
        try {
            liberer();
            if (cibleVague != null) cibleVague.destroyBuffers();
            cibleVague = null;
            if (cibleFeu != null) cibleFeu.destroyBuffers();
            cibleFeu = null;
            for (MappableRingBuffer anneau : new MappableRingBuffer[]{config, infos, configVague, configFeu, configFiltre, configLum}) {
                if (anneau != null) anneau.close();
            }
            config = infos = configVague = configFeu = configFiltre = configLum = null;
        } catch (Throwable ignore) {
        }
    }
}
