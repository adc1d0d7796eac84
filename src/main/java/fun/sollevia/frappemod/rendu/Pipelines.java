/*
 * Declares the mod's post-processing render pipelines as static constants, all built by one
 * helper. pipeline() starts from the game's post-processing snippet and names the pipeline under
 * the mod namespace. It then takes a vertex shader (the full-screen quad or the mod's world
 * shader), a fragment shader from the mod namespace, a binding layout derived from uniform names,
 * and an output target. Waves and fire come in pairs: one pass writes into an HDR target, and a
 * "pose" pass reads that result through an extra sampler and writes to an RGBA8 target. TOUS
 * gathers every pipeline in one list.
 */
package fun.sollevia.frappemod.rendu;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Les pipelines de post-traitement du mod : shaders, liaisons (bind group layout)
 * et cible couleur (color target state) de chacun.
 */
public final class Pipelines {

    private Pipelines() {}

    public static final String NS = "frappe_orbitale";

    /**
     * Prefixes the path with NS. For example, "post/copie" becomes frappe_orbitale:post/copie.
     */
    public static Identifier id(String chemin) {
        return Identifier.fromNamespaceAndPath(NS, chemin);
    }

    /** Dessin plein écran : copie, réductions, filtres... */
    public static final Identifier SCREENQUAD = Identifier.withDefaultNamespace("core/screenquad");
    /** Shader de sommets du mod pour les pipelines « monde ». */
    public static final Identifier MONDE = id("post/monde");

    // --- Color target states (OÙ ce pipeline écrit) ---
    /** Format d'une cible principale Minecraft. */
    public static final ColorTargetState RGBA8 = ColorTargetState.DEFAULT;
    /** Format d'une cible HDR du mod. */
    public static final ColorTargetState HDR = new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15);
    /** Cible HDR qui AJOUTE au lieu de remplacer. */
    public static final ColorTargetState HDR_ADDITIF = new ColorTargetState(
            Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA16_FLOAT, 15);

    // --- Bind group layouts (CE QUE le pipeline lit) : les noms en « Sampler » sont des textures, les autres des blocs d'uniformes. ---
    public static BindGroupLayout liaisons(String... noms) {
        // The type is chosen only by the name's suffix. "InSampler" or "SceneSampler" becomes a
        // combined image sampler, while "PasseInfo" or "Projection" becomes a uniform buffer.
        // Entries are added in the order the names are given.
        BindGroupLayout.Builder b = BindGroupLayout.builder();
        for (String nom : noms) {
            b.withUniform(nom, nom.endsWith("Sampler")
                    ? UniformType.COMBINED_IMAGE_SAMPLER : UniformType.UNIFORM_BUFFER);
        }
        return b.build();
    }

    /**
     * The location becomes "pipeline/" + nom in the mod namespace, and frag is namespaced the same
     * way. sommets is used as given, so it must already be a full identifier such as SCREENQUAD or
     * MONDE.
     */
    public static RenderPipeline pipeline(String nom, Identifier sommets, String frag, ColorTargetState cible, String... uniformes) {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(Pipelines.id("pipeline/" + nom))
                .withVertexShader(sommets)
                .withFragmentShader(Pipelines.id(frag))
                .withBindGroupLayout(liaisons(uniformes))
                .withColorTargetState(cible)
                .build();
    }

    /**
     * Static fields initialise from top to bottom. The identifiers and color target states above
     * must therefore stay declared before these constants, or pipeline() would receive null for
     * them.
     */
    public static final RenderPipeline COPIE = pipeline("copie", SCREENQUAD, "post/copie", RGBA8, "InSampler");
    public static final RenderPipeline LUMIERE = pipeline("lumiere", MONDE, "post/lumiere", HDR,
            "SceneSampler", "ProfondeurSampler", "FrappeConfig", "Projection");
    /**
     * Writes to HDR and replaces the target's contents. AGRANDIR below uses HDR_ADDITIF instead,
     * so its output is added onto what the target already holds.
     */
    public static final RenderPipeline REDUIRE = pipeline("reduire", SCREENQUAD, "post/reduire", HDR, "InSampler", "PasseInfo");
    public static final RenderPipeline AGRANDIR = pipeline("agrandir", SCREENQUAD, "post/agrandir", HDR_ADDITIF, "InSampler", "PasseInfo");
    public static final RenderPipeline COMPOSITE = pipeline("composite", MONDE, "post/composite", RGBA8,
            "SceneSampler", "ProfondeurSampler", "HaloSampler","FrappeConfig", "Projection");
    public static final RenderPipeline ECRAN = pipeline("ecran", SCREENQUAD, "post/ecran", RGBA8, "InSampler", "FrappeConfig");

    // --- Vagues ------------------------------------------------------------------------------
    public static final RenderPipeline VAGUE = pipeline("vague", MONDE, "post/vague", HDR,
            "SceneSampler", "ProfondeurSampler", "VagueConfig", "Projection");
    /**
     * Reads the wave pass result through VagueSampler, then composes it into an RGBA8 target with
     * the scene and depth.
     */
    public static final RenderPipeline VAGUE_POSE = pipeline("vague_pose", MONDE, "post/vague_composite", RGBA8,
            "SceneSampler", "ProfondeurSampler", "VagueSampler", "VagueConfig", "Projection");
    // --- Feu ---------------------------------------------------------------------------------
    public static final RenderPipeline FEU = pipeline("feu", MONDE, "post/feu", HDR,
            "SceneSampler", "ProfondeurSampler", "FeuConfig", "LumConfig", "Projection");
    /**
     * Same pairing as the waves: FEU writes HDR, and this pass reads it back through FeuSampler.
     */
    public static final RenderPipeline FEU_POSE = pipeline("feu_pose", MONDE, "post/feu_composite", RGBA8,
            "SceneSampler", "ProfondeurSampler", "FeuSampler", "FeuConfig", "Projection");

    // --- Filtre et lumières ------------------------------------------------------------------
    public static final RenderPipeline FILTRE = pipeline("filtre", SCREENQUAD, "post/filtre", RGBA8, "InSampler", "FiltreConfig");
    public static final RenderPipeline LUMIERES = pipeline("lumieres", MONDE, "post/lumieres", RGBA8,
            "SceneSampler", "ProfondeurSampler", "LumConfig", "Projection");

    /** Tous les pipelines du mod en une liste. */
    public static final List<RenderPipeline> TOUS = List.of(COPIE, LUMIERE, REDUIRE, AGRANDIR,
            COMPOSITE, ECRAN, VAGUE, VAGUE_POSE, FEU, FEU_POSE, FILTRE, LUMIERES);
}
