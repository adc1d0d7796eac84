/*
 * Runs per-frame post-processing passes over the game's render target: sky and fog, reflections,
 * blur, a glow chain of shrinking offscreen targets, and a final composite that samples two colour
 * lookup textures. debutImage must be called first each frame: it clears the per-frame flags,
 * picks which passes run, rebuilds the offscreen targets if needed and writes the shared
 * SceneConfig uniform buffer, stamping imageConfig with the frame number. avant, apres and image
 * then return early unless that stamp matches the current frame. Each pass that reads the target
 * first copies it into copie, then draws into the target. Any exception goes through couper, which
 * sets desactive (nothing here clears it), frees the targets and tells the player.
 */
package fun.sollevia.frappemod.scene;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.rendu.MesureCarte;
import fun.sollevia.frappemod.rendu.Pipelines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Orchestrateur du rendu de scène. Les passes qui lisent la cible la
 * recopient d'abord dans {@link #copie}, puis écrivent leur résultat dans
 * la cible.
 *
 * {@link #debutImage} prépare la configuration de l'image,
 * {@link #avant} applique ciel et reflets, {@link #apres} flous et lueur,
 * {@link #image} compose l'image finale.
 */
public final class Scene {

	/**
	 * Single shared instance; the constructor is private.
	 */
	public static final Scene INSTANCE = new Scene();

	/** État des effets (état pur, sans GPU). */
	public final EtatScene etat = new EtatScene();

	/**
	 * The three world pipelines sample the scene copy and the depth texture; the two screen-quad
	 * ones sample only colour inputs.
	 */
	static final RenderPipeline ATMOS = Pipelines.pipeline("scene_atmos", Pipelines.MONDE, "post/scene_atmos",
			Pipelines.RGBA8, "SceneSampler", "ProfondeurSampler", "SceneConfig", "Projection");
	static final RenderPipeline REFLETS = Pipelines.pipeline("scene_reflets", Pipelines.MONDE, "post/scene_reflets",
			Pipelines.RGBA8, "SceneSampler", "ProfondeurSampler", "SceneConfig", "Projection");
	static final RenderPipeline FLOU = Pipelines.pipeline("scene_flou", Pipelines.MONDE, "post/scene_flou",
			Pipelines.RGBA8, "SceneSampler", "ProfondeurSampler", "SceneConfig", "Projection");
	/**
	 * Writes the HDR format, matching the RGBA16_FLOAT glow targets it renders into.
	 */
	static final RenderPipeline SEUIL = Pipelines.pipeline("scene_seuil", Pipelines.SCREENQUAD, "post/scene_seuil",
			Pipelines.HDR, "InSampler", "SceneConfig");
	static final RenderPipeline IMAGE = Pipelines.pipeline("scene_image", Pipelines.SCREENQUAD, "post/scene_image",
			Pipelines.RGBA8, "InSampler", "LueurSampler", "LutASampler", "LutBSampler", "SceneConfig");
	/**
	 * Every pipeline in this list must compile, or prechauffer shuts the scene down.
	 */
	public static final List<RenderPipeline> TOUS = List.of(ATMOS, REFLETS, FLOU, SEUIL, IMAGE);

	/** Taille du tampon SceneConfig, en octets. */
	static final int OCTETS = 960;
	/** Nombre maximal d'infos de passe dans le tampon tournant. */
	private static final int MAX_PASSES = 16;

	/**
	 * Created on the first ecrireConfig call with OCTETS bytes per buffer and rotated once per
	 * configured frame after that.
	 */
	private MappableRingBuffer config;
	private MappableRingBuffer infos;
	/**
	 * Byte stride between pass infos; replaced on first use by max(256, the device's minimum
	 * uniform offset alignment) so every slice offset is aligned.
	 */
	private int pasInfo = 256;
	/**
	 * Full-size RGBA8 copy of the target, read by a pass while that pass writes to the target.
	 */
	private TextureTarget copie;
	/**
	 * Glow chain: index 0 is the largest level, and each later level is half the size of the one
	 * before it.
	 */
	private final List<TextureTarget> lueur = new ArrayList<>();

	private Scene() {
	}

	/** Un tick de logique. */
	public void tick() {
		etat.tick();
	}

	/** Remise à zéro complète. */
	public void raz() {
		// Clearing avantValide stops the next config from reprojecting with a camera position
		// saved before the reset.
		etat.raz();
		packsRecharges();
		avantValide = false;
		Compat.raz();
		Materiel.raz();
	}

	/**
	 * Début d'image.
	 *
	 * @return vrai si les passes de scène s'appliquent à cette image.
	 */
	public boolean debutImage(CameraRenderState camera, RenderTarget cible, float progression) {
		// The frame number moves before any early return, so imageConfig no longer matches and
		// avant, apres and image skip this frame unless configuration succeeds.
		numeroImage++;
		fImage = false;
		fLueur = false;
		fFlou = false;
		fReflets = false;
		fAtmos = false;
		// Cleared every frame and set again only when the sky pass will run.
		masquerNuagesDuJeu = false;
		if (desactive) {
			return false;
		}
		boolean active = etat.demande(progression);
		niveau = Reglages.effectif();
		// Passes need the level to allow them, the state to ask for them and Compat to permit
		// them; Materiel is told the result either way.
		boolean passes = niveau.passes() && active && Compat.passesPermises(true);
		Materiel.image(passes);
		if (active) {
			Compat.verifierConflits();
		}
		if (!passes) {
			// A frame without passes breaks continuity, so the next config uses the current matrix
			// instead of reprojecting.
			avantValide = false;
			return false;
		}
		try {
			// prechauffer runs once; it can call couper, which is why desactive is checked again
			// right after.
			if (!prets) {
				prechauffer();
			}
			if (desactive) {
				return false;
			}
			// Both colour and depth views are needed, because the world passes sample depth.
			if (cible.getColorTextureView() == null || cible.getDepthTextureView() == null) {
				return false;
			}
			float[] a = etat.imageA(progression);
			// Atmosphere also runs when image value 16 exceeds 0.0005, even with the sky level
			// off.
			fAtmos = (niveau.ciel() && etat.cielActif(progression)) || a[16] > 0.0005f;
			masquerNuagesDuJeu = niveau.ciel() && etat.cielA(progression)[0] > 0.5f;
			fReflets = niveau.reflets() && etat.refletsActifs();
			fFlou = niveau.flous() && etat.flousActifs(progression);
			fLueur = niveau.lueur() && a[0] > 0.002f;
			fImage = etat.imageActive(progression);
			// With no pass enabled, the frame is not configured and avantValide is dropped.
			if (!(fAtmos || fReflets || fFlou || fLueur || fImage)) {
				avantValide = false;
				return false;
			}
			// Targets and config come after the flags because ecrireConfig reads fLueur and
			// fReflets.
			preparerCibles(cible.width, cible.height);
			ecrireConfig(camera, cible, progression);
			return true;
		} catch (Throwable t) {
			couper("preparation de la scene", t);
			return false;
		}
	}

	/** Ciel et reflets. */
	public void avant(RenderTarget cible) {
		// Runs only on a frame that debutImage configured.
		if (desactive || imageConfig != numeroImage) {
			return;
		}
		try {
			// fin is linear and net is nearest; both clamp to the edge.
			GpuSampler fin = lineaire();
			GpuSampler net = proche();
			if (fAtmos) {
				mesurer("ciel et brouillard", true);
				// The copy comes first because the atmosphere pass writes to cible while it
				// samples the scene through copie.
				passe("copie", Pipelines.COPIE, copie,
						p -> p.setUniform("InSampler", cible.getColorTextureView(), net));
				passe("atmosphere", ATMOS, cible, p -> {
					p.setUniform("SceneSampler", copie.getColorTextureView(), net);
					p.setUniform("ProfondeurSampler", cible.getDepthTextureView(), net);
					p.setUniform("SceneConfig", config.currentBuffer());
				});
				mesurer("ciel et brouillard", false);
			}
			if (fReflets) {
				mesurer("reflets", true);
				passe("copie", Pipelines.COPIE, copie,
						p -> p.setUniform("InSampler", cible.getColorTextureView(), net));
				// Unlike the atmosphere pass, reflections sample the copy with linear filtering;
				// depth stays nearest.
				passe("reflets", REFLETS, cible, p -> {
					p.setUniform("SceneSampler", copie.getColorTextureView(), fin);
					p.setUniform("ProfondeurSampler", cible.getDepthTextureView(), net);
					p.setUniform("SceneConfig", config.currentBuffer());
				});
				mesurer("reflets", false);
			}
		} catch (Throwable t) {
			couper("ciel et reflets", t);
		}
	}

	/** Flous et lueur. */
	public void apres(RenderTarget cible) {
		// Same frame-stamp guard as avant.
		if (desactive || imageConfig != numeroImage) {
			return;
		}
		try {
			GpuSampler fin = lineaire();
			GpuSampler net = proche();
			if (fFlou) {
				mesurer("flous", true);
				passe("copie", Pipelines.COPIE, copie,
						p -> p.setUniform("InSampler", cible.getColorTextureView(), net));
				passe("flous", FLOU, cible, p -> {
					p.setUniform("SceneSampler", copie.getColorTextureView(), fin);
					p.setUniform("ProfondeurSampler", cible.getDepthTextureView(), net);
					p.setUniform("SceneConfig", config.currentBuffer());
				});
				mesurer("flous", false);
			}
			// The chain can be empty when the target divided by the glow divisor is under 2 pixels
			// on a side.
			if (fLueur && !lueur.isEmpty()) {
				mesurer("lueur", true);
				// seuillage → mip 0 de la chaîne
				passe("seuil", SEUIL, lueur.get(0), p -> {
					p.setUniform("InSampler", cible.getColorTextureView(), fin);
					p.setUniform("SceneConfig", config.currentBuffer());
				});
				// Infos de passe : une par réduction, puis une par
				// agrandissement (taille de texel de la source, options du filtre).
				List<float[]> infos = new ArrayList<>();
				// Rank 3 or higher gives 2, rank 2 gives 1, lower gives 0; reductions get min(1,
				// value), and only the first reduction gets the extra flag at 2.
				int courbureLueur = niveau.rang >= 3 ? 2 : (niveau.rang >= 2 ? 1 : 0);
				// Each downsample entry holds the texel size of its larger source, for example
				// 1/960 and 1/540 for a 960×540 level.
				for (int k = 1; k < lueur.size(); k++) {
					TextureTarget amont = lueur.get(k - 1);
					infos.add(new float[] { 1f / amont.width, 1f / amont.height,
							Math.min(1, courbureLueur), k == 1 && courbureLueur >= 2 ? 1f : 0f });
				}
				// Each upsample entry holds the texel size of its smaller source, with both
				// options set to 1.
				for (int k = lueur.size() - 1; k >= 1; k--) {
					TextureTarget reduit = lueur.get(k);
					infos.add(new float[] { 1f / reduit.width, 1f / reduit.height, 1f, 1f });
				}
				// Each level past the first adds two entries, and ecrireInfos writes only the
				// first MAX_PASSES of them.
				GpuBuffer tamponInfos = ecrireInfos(infos);
				// etape runs on across both loops, so the k-th pass reads the k-th entry; the
				// loops must keep the same order as the list above.
				int etape = 0;
				for (int k = 1; k < lueur.size(); k++, etape++) {
					TextureTarget src = lueur.get(k - 1);
					// One vec4 of 16 bytes at etape × pasInfo; with a 256-byte stride, step 3
					// reads from offset 768.
					GpuBufferSlice slice = new GpuBufferSlice(tamponInfos, (long) etape * pasInfo, 16L);
					passe("lueur reduire", Pipelines.REDUIRE, lueur.get(k), p -> {
						p.setUniform("InSampler", src.getColorTextureView(), fin);
						p.setUniform("PasseInfo", slice);
					});
				}
				// Upsampling climbs back from the smallest level and ends in lueur[0], which the
				// composite samples.
				for (int k = lueur.size() - 1; k >= 1; k--, etape++) {
					TextureTarget src = lueur.get(k);
					GpuBufferSlice slice = new GpuBufferSlice(tamponInfos, (long) etape * pasInfo, 16L);
					passe("lueur agrandir", Pipelines.AGRANDIR, lueur.get(k - 1), p -> {
						p.setUniform("InSampler", src.getColorTextureView(), fin);
						p.setUniform("PasseInfo", slice);
					});
				}
				// Rotated after every pass has been recorded, so the next frame maps a different
				// buffer.
				this.infos.rotate();
				// Tells image that lueur[0] holds this frame's glow.
				imageLueur = numeroImage;
				mesurer("lueur", false);
			}
		} catch (Throwable t) {
			couper("flous et lueur", t);
		}
	}

	/** Composition finale vers la cible. */
	public void image(RenderTarget cible, float progression) {
		// Composites when the frame is configured and either the image pass is enabled or glow was
		// produced this frame.
		if (desactive || imageConfig != numeroImage || (!fImage && imageLueur != numeroImage)) {
			return;
		}
		try {
			if (copie == null || cible.getColorTextureView() == null) {
				return;
			}
			GpuSampler fin = lineaire();
			GpuSampler net = proche();
			// A LUT can come back null; the copy's view is then bound in its slot.
			GpuTextureView lutA = lut(etat.lutDe());
			GpuTextureView lutB = lut(etat.lutVers());
			// Les texture views des LUT appartiennent au gestionnaire de
			// textures : pas de close().
			GpuTextureView vueCopie = copie.getColorTextureView();
			GpuTextureView scene = vueCopie;
			// Without glow this frame, the scene copy is bound instead; the glow strength in the
			// config is then 0 when fLueur is false.
			GpuTextureView lueurSrc = imageLueur == numeroImage && !lueur.isEmpty()
					? lueur.get(0).getColorTextureView() : scene;
			mesurer("image finale", true);
			// Copy first, since the composite reads copie while writing cible.
			passe("copie", Pipelines.COPIE, copie,
					p -> p.setUniform("InSampler", cible.getColorTextureView(), net));
			passe("image", IMAGE, cible, p -> {
				p.setUniform("InSampler", copie.getColorTextureView(), fin);
				p.setUniform("LueurSampler", lueurSrc, fin);
				p.setUniform("LutASampler", lutA != null ? lutA : vueCopie, fin);
				p.setUniform("LutBSampler", lutB != null ? lutB : vueCopie, fin);
				p.setUniform("SceneConfig", config.currentBuffer());
			});
			mesurer("image finale", false);
		} catch (Throwable t) {
			couper("image finale", t);
		}
	}

	// === Configuration ===

	private void ecrireConfig(CameraRenderState camera, RenderTarget cible, float progression) {
		Minecraft client = Minecraft.getInstance();
		// The first buffer is used without rotation; every later configured frame advances the
		// ring.
		if (config == null) {
			config = new MappableRingBuffer(() -> "sollevia SceneConfig", 130, OCTETS);
		} else {
			config.rotate();
		}
		// This stamp is what avant, apres and image compare with numeroImage.
		imageConfig = numeroImage;
		float[] img = etat.imageA(progression);
		float[] ciel = etat.cielA(progression);
		float[] forces = etat.forcesLut(progression);
		double cx = camera.pos.x;
		double cy = camera.pos.y;
		double cz = camera.pos.z;
		// Both matrices use only the view rotation, so positions are relative to the camera.
		Matrix4f invCam = new Matrix4f(camera.viewRotationMatrix).invert();
		Matrix4f vp = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix);
		// Matrice VP de l'image précédente, décalée du déplacement de la
		// caméra (reprojection) ; au-delà de 8 blocs, la matrice courante.
		double mv = Math.sqrt((cx - cxAvant) * (cx - cxAvant) + (cy - cyAvant) * (cy - cyAvant)
				+ (cz - czAvant) * (cz - czAvant));
		Matrix4f vpAvantFrame;
		if (avantValide && mv < 8.0) {
			vpAvantFrame = new Matrix4f(vpAvant).translate((float) (cx - cxAvant),
					(float) (cy - cyAvant), (float) (cz - czAvant));
		} else {
			vpAvantFrame = new Matrix4f(vp);
		}
		// Saved for the next frame's reprojection.
		vpAvant.set(vp);
		cxAvant = cx;
		cyAvant = cy;
		czAvant = cz;
		avantValide = true;
		SkyRenderState sky = client.gameRenderer.gameRenderState().levelRenderState.skyRenderState;
		// direction du soleil : angles du préréglage, sinon position réelle
		// du soleil
		Vector3f soleil;
		// A NaN elevation means no preset angles, so the game's sun angle is used; with angles,
		// azimuth 0 and elevation 0 give (0, 0, -1), and azimuth 90 gives (1, 0, 0).
		if (Float.isNaN(ciel[11])) {
			soleil = new Matrix4f().rotateY(-(float) Math.PI / 2).rotateX(sky.sunAngle)
					.transformDirection(new Vector3f(0f, 1f, 0f));
		} else {
			double azimut = Math.toRadians(ciel[10]);
			double elevation = Math.toRadians(ciel[11]);
			soleil = new Vector3f((float) (Math.sin(azimut) * Math.cos(elevation)),
					(float) Math.sin(elevation), (float) (-Math.cos(azimut) * Math.cos(elevation)));
		}
		soleil.normalize();
		// Smoothstep weights: at sun height 0.02, x = 0.08 / 0.16 = 0.5, so both day and night
		// weights are 0.5; the night weight uses the opposite direction.
		float cieuxLeves = lisse(-0.06f, 0.10f, soleil.y);
		float cieuxNocturnes = lisse(-0.06f, 0.10f, -soleil.y);
		float nuit = 1f - lisse(-0.15f, 0.08f, soleil.y);
		FogData brume = camera.fogData;
		// Falls back to the fog colour scaled by 0.7 and 0.8 on red and green.
		float[] zenith = sky.skyColor != null
				? new float[] { sky.skyColor.x(), sky.skyColor.y(), sky.skyColor.z() }
				: new float[] { brume.color.x() * 0.7f, brume.color.y() * 0.8f, brume.color.z() };
		// 0 with clouds off, 2 at rank 3 or higher, otherwise 1.
		int outilNuages = !niveau.nuages() ? 0 : (niveau.rang >= 3 ? 2 : 1);
		float netAuSujet = Vue.distanceSujet();
		// Zones are gathered only for reflections, so their count is 0 otherwise.
		List<EtatScene.Zone> zones = fReflets ? etat.zones(cx, cy, cz) : List.of();
		double maintenant = etat.maintenant(progression);
		// Layout must match the shader's SceneConfig block: 3 mat4 (192 bytes), 24 vec4 (384
		// bytes) and 24 zone vec4 (384 bytes) make exactly OCTETS = 960.
		try (GpuBufferSlice.MappedView vue = config.currentBuffer().map(false, true)) {
			Std140Builder t = Std140Builder.intoBuffer(vue.data());
			t.putMat4f(invCam);
			t.putMat4f(vp);
			t.putMat4f(vpAvantFrame);
			// Aspect ratio divides by max(1, height), so a zero height cannot divide by zero.
			t.putVec4((float) (maintenant / 20.0), niveau.rang,
					(float) cible.width / Math.max(1, cible.height), netAuSujet);
			// position de la caméra, x et z ramenés modulo 8192
			t.putVec4((float) (cx % 8192.0), (float) cy, (float) (cz % 8192.0), 0f);
			t.putVec4(niveau.ciel() ? ciel[0] : 0f, ciel[20], niveau.aurore() ? ciel[21] : 0f, ciel[28]);
			// Stores the cosine of half an angle in degrees: 30 gives cos 15° ≈ 0.966.
			t.putVec4(ciel[1], ciel[2], ciel[3], (float) Math.cos(Math.toRadians(ciel[15] * 0.5)));
			t.putVec4(ciel[4], ciel[5], ciel[6], (float) Math.cos(Math.toRadians(ciel[19] * 0.5)));
			t.putVec4(ciel[7], ciel[8], ciel[9], ciel[33]);
			t.putVec4(soleil.x, soleil.y, soleil.z, cieuxLeves);
			t.putVec4(ciel[12], ciel[13], ciel[14], ciel[29]);
			t.putVec4(-soleil.x, -soleil.y, -soleil.z, cieuxNocturnes);
			t.putVec4(ciel[16], ciel[17], ciel[18], nuit);
			t.putVec4(ciel[22], ciel[23], ciel[24], 0f);
			t.putVec4(ciel[25], ciel[26], ciel[27], 0f);
			t.putVec4(ciel[30], ciel[31], ciel[32], outilNuages);
			t.putVec4(zenith[0], zenith[1], zenith[2], 0f);
			t.putVec4(img[13], img[14], img[15], img[16]);
			t.putVec4(img[17], img[18], img[19], 0f);
			t.putVec4(brume.environmentalStart, brume.environmentalEnd,
					brume.renderDistanceStart, brume.renderDistanceEnd);
			t.putVec4(brume.color.x(), brume.color.y(), brume.color.z(), brume.color.w());
			t.putVec4(fLueur ? img[0] : 0f, img[1], 0f, 0f);
			t.putVec4(img[3], img[4], img[5], 0f);
			t.putVec4(forces[0], forces[1], 0f, 0f);
			t.putVec4(img[6], niveau.grain() ? img[7] : 0f, niveau.grain() ? img[8] : 0f,
					niveau.rang >= 1 ? img[20] : 0f);
			boolean flous = niveau.flous();
			t.putVec4(flous ? img[9] : 0f, flous ? img[10] : 0f, niveau.profondeur() ? img[11] : 0f, img[12]);
			t.putVec4(zones.size(), niveau.pasReflets(), niveau.rang >= 3 ? 1f : 0f, 0f);
			// Eight fixed zone slots; unused ones stay zero, and zone index k must stay below 8.
			float[][] debut = new float[8][4];
			float[][] fin = new float[8][4];
			float[][] vert = new float[8][4];
			for (int k = 0; k < zones.size(); k++) {
				EtatScene.Zone z = zones.get(k);
				float niveauZone = z.niveau(maintenant);
				// A zone covering everywhere gets a ±1e6 box; others get corners relative to the
				// camera.
				if (z.partout) {
					debut[k] = new float[] { -1e6f, -1e6f, -1e6f, niveauZone };
					fin[k] = new float[] { 1e6f, 1e6f, 1e6f, z.flaques };
				} else {
					debut[k] = new float[] { (float) (z.x1 - cx), (float) (z.y1 - cy),
							(float) (z.z1 - cz), niveauZone };
					fin[k] = new float[] { (float) (z.x2 - cx), (float) (z.y2 - cy),
							(float) (z.z2 - cz), z.flaques };
				}
				vert[k] = new float[] { z.r, z.g, z.b, z.rugosite };
			}
			// Written grouped: all eight starts, then all ends, then all colours.
			for (float[][] groupe : new float[][][] { debut, fin, vert }) {
				for (float[] v : groupe) {
					t.putVec4(v[0], v[1], v[2], v[3]);
				}
			}
		}
	}

	/**
	 * Clamped smoothstep between a and b; a must differ from b.
	 */
	private static float lisse(float a, float b, float v) {
		float x = Math.max(0f, Math.min(1f, (v - a) / (b - a)));
		return x * x * (3f - 2f * x);
	}

	// === Lut ===

	/**
	 * LUT déjà résolues. Nom nu →
	 * {@code frappe_orbitale:textures/sollevia/lut/<nom>.png} ; avec namespace →
	 * {@code <ns>:textures/lut/<chemin>.png}. Une ressource absente renvoie
	 * null (image inchangée) ; la recherche est retentée après 5 s ou après
	 * un rechargement de packs.
	 */
	private final java.util.Map<String, net.minecraft.resources.Identifier> luts = new HashMap<>();
	/** Noms déjà cherchés et absents → instant du dernier essai (ms). */
	private final java.util.Map<String, Long> lutsAbsentes = new HashMap<>();
	/**
	 * Set by debutImage when the sky pass covers the world's clouds, and cleared at the start of
	 * each frame.
	 */
	public static volatile boolean masquerNuagesDuJeu;

	/**
	 * Returns null for an empty name, a recent miss or an unreadable texture; the composite then
	 * keeps its fallback binding.
	 */
	private GpuTextureView lut(String nom) {
		if (nom == null || nom.isEmpty()) {
			return null;
		}
		// Absence mise en cache 5 s, puis nouvel essai.
		Long dernier = lutsAbsentes.get(nom);
		// A name that was not found is retried only after 5000 ms have passed.
		if (dernier != null && System.currentTimeMillis() - dernier < 5000L) {
			return null;
		}
		net.minecraft.resources.Identifier id = luts.get(nom);
		net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
		if (id == null) {
			try {
				// "foo" becomes frappe_orbitale:textures/sollevia/lut/foo.png; "pack:a/b" becomes
				// pack:textures/lut/a/b.png.
				int deux = nom.indexOf(':');
				id = deux < 0
						? net.minecraft.resources.Identifier.fromNamespaceAndPath("frappe_orbitale",
								"textures/sollevia/lut/" + nom + ".png")
						: net.minecraft.resources.Identifier.fromNamespaceAndPath(nom.substring(0, deux),
								"textures/lut/" + nom.substring(deux + 1) + ".png");
			} catch (Throwable invalide) {
				// nom invalide : jamais retenté avant un rechargement de packs
				lutsAbsentes.put(nom, Long.MAX_VALUE / 2);
				// Long.MAX_VALUE / 2 keeps the subtraction above from overflowing while making it
				// negative, so the name stays skipped until packsRecharges.
				return null;
			}
			// présence vérifiée avant tout appel à getTexture
			if (client.getResourceManager().getResource(id).isEmpty()) {
				lutsAbsentes.put(nom, System.currentTimeMillis());
				FrappeModClient.LOG.info(
						"[sollevia-rendu] table de couleurs « {} » absente ({})", nom, id);
				return null;
			}
			// The resolved id is cached, and any earlier miss is forgotten.
			luts.put(nom, id);
			lutsAbsentes.remove(nom);
		}
		try {
			// The view is fetched on every call; a failure evicts the id and starts the 5 s wait.
			return client.getTextureManager().getTexture(id).getTextureView();
		} catch (Throwable t) {
			// LUT illisible : repli neutre, nouvel essai plus tard
			luts.remove(nom);
			lutsAbsentes.put(nom, System.currentTimeMillis());
			return null;
		}
	}

	/** Appelé au rechargement des ressources. */
	public void packsRecharges() {
		// Clearing both maps also lifts the permanent skip on invalid names.
		luts.clear();
		lutsAbsentes.clear();
	}

	// === Ressources ===

	private static GpuSampler lineaire() {
		// Both samplers come from the shared cache and clamp to the edge.
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}

	private static GpuSampler proche() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
	}

	/** Écrit les infos de passe, une par pas d'alignement, dans le tampon tournant. */
	private GpuBuffer ecrireInfos(List<float[]> infos) {
		// Created once, sized for MAX_PASSES entries of one stride each.
		if (this.infos == null) {
			pasInfo = Math.max(256, RenderSystem.getDevice().getDeviceInfo().limits()
					.minUniformOffsetAlignment());
			this.infos = new MappableRingBuffer(() -> "sollevia ScenePasseInfo", 130, pasInfo * MAX_PASSES);
		}
		GpuBuffer tampon = this.infos.currentBuffer();
		try (GpuBufferSlice.MappedView vue = tampon.map(false, true)) {
			for (int k = 0; k < infos.size() && k < MAX_PASSES; k++) {
				float[] v = infos.get(k);
				// Each entry starts its own std140 builder at k × pasInfo.
				Std140Builder.intoBuffer(vue.data().position(k * pasInfo).slice())
						.putVec4(v[0], v[1], v[2], v[3]);
			}
		}
		return tampon;
	}

	private void passe(String nom, RenderPipeline pipeline, RenderTarget cible,
			Consumer<RenderPass> uniformes) {
		// Throws if the pipeline is not compiled; the callers' catch then calls couper.
		CompiledRenderPipeline compile = RenderSystem.getCompiledPipelineNullable(pipeline);
		if (compile == null) {
			throw new IllegalStateException("shader non compile : " + pipeline.getLocation());
		}
		// Colour attachment only; depth is sampled where needed, never attached.
		try (RenderPass passe = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(() -> "sollevia scene " + nom, cible.getColorTextureView(),
						Optional.empty())) {
			passe.setPipeline(compile);
			// Default uniforms are bound before the pass's own bindings.
			RenderSystem.bindDefaultUniforms(passe);
			uniformes.accept(passe);
			// Draws three vertices, one instance.
			passe.draw(3, 1, 0, 0);
		}
	}

	// === Cibles offscreen ===

	private int largeur = -1;
	/**
	 * Starts at -1, and together with a null copie this forces the first build.
	 */
	private int hauteur = -1;
	private int divLueur = -1;
	private int nivLueur = -1;

	/**
	 * Example: 1920×1080 with divisor 2 and 5 levels gives 960×540, 480×270, 240×135, 120×67 and
	 * 60×33; the loop stops early once a side drops under 2.
	 */
	private void preparerCibles(int largeurFenetre, int hauteurFenetre) {
		int div = niveau.diviseurLueur();
		int niv = niveau.niveauxLueur();
		if (copie != null && largeurFenetre == largeur && hauteurFenetre == hauteur
				&& div == divLueur && niv == nivLueur) {
			return;
		}
		// Anything that changes frees and rebuilds every target.
		liberer();
		largeur = largeurFenetre;
		hauteur = hauteurFenetre;
		divLueur = div;
		nivLueur = niv;
		copie = new TextureTarget("sollevia scene copie", largeurFenetre, hauteurFenetre,
				GpuFormat.RGBA8_UNORM, null);
		int w = Math.max(1, largeurFenetre / div);
		int h = Math.max(1, hauteurFenetre / div);
		for (int k = 0; k < niv && w >= 2 && h >= 2; k++) {
			lueur.add(new TextureTarget("sollevia scene lueur " + k, w, h, GpuFormat.RGBA16_FLOAT, null));
			w = Math.max(1, w / 2);
			h = Math.max(1, h / 2);
		}
	}

	/**
	 * Also used by couper, so it must cope with targets that were never created.
	 */
	private void liberer() {
		// destroyBuffers : les cibles sont recréées à chaque changement de
		// taille ou de niveau
		if (copie != null) {
			copie.destroyBuffers();
		}
		copie = null;
		for (TextureTarget t : lueur) {
			t.destroyBuffers();
		}
		lueur.clear();
	}

	// === Préchauffage et état ===

	private boolean prets;
	/**
	 * Once true, every public entry point returns early.
	 */
	private boolean desactive;
	private long numeroImage;
	/**
	 * -1 matches no frame, so nothing runs before the first config.
	 */
	private long imageConfig = -1;
	private long imageLueur = -1;
	private boolean fAtmos;
	private boolean fReflets;
	private boolean fFlou;
	private boolean fLueur;
	private boolean fImage;
	/**
	 * Replaced each frame by Reglages.effectif() before any pass uses it.
	 */
	private NiveauRendu niveau = NiveauRendu.BAS;
	private final Matrix4f vpAvant = new Matrix4f();
	private double cxAvant;
	private double cyAvant;
	private double czAvant;
	private boolean avantValide;

	private void prechauffer() {
		// Set first, so compilation is checked only once even when it fails.
		prets = true;
		long debut = System.nanoTime();
		for (RenderPipeline pipeline : TOUS) {
			if (RenderSystem.getCompiledPipelineNullable(pipeline) == null) {
				couper("compilation de " + pipeline.getLocation(), null);
				return;
			}
		}
		FrappeModClient.LOG.info(
				"[sollevia-rendu] shaders de scene compiles en {} ms",
				java.lang.String.format(java.util.Locale.ROOT, "%.1f", (System.nanoTime() - debut) / 1_000_000d));
	}

	/**
	 * Errors from liberer are swallowed because the scene is already being shut down.
	 */
	private void couper(String motif, Throwable t) {
		desactive = true;
		if (t != null) {
			FrappeModClient.LOG.error(
					"[sollevia-rendu] scene coupee ({}) : ", motif, t);
		} else {
			FrappeModClient.LOG.error("[sollevia-rendu] scene coupee ({})", motif);
		}
		net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
		// The player is told only when one exists, so a failure outside a world only logs.
		if (client.player != null) {
			client.player.sendSystemMessage(Component.literal("Sollevia : le rendu de scène (ciel, lueur, reflets) "
					+ "ne marche pas sur cet ordinateur. Il est coupé, le jeu continue normalement."));
		}
		try {
			liberer();
		} catch (Throwable ignore) {
		}
	}

	/** Vrai une fois le rendu de scène coupé. */
	public boolean desactive() {
		return desactive;
	}

	/** Passes réellement appliquées à la dernière image. */
	public String passesDeLImage() {
		List<String> noms = new ArrayList<>();
		if (fAtmos) {
			noms.add("ciel/brouillard");
		}
		if (fReflets) {
			noms.add("reflets");
		}
		if (fFlou) {
			noms.add("flous");
		}
		if (fLueur) {
			noms.add("lueur");
		}
		if (fImage) {
			noms.add("image");
		}
		return noms.isEmpty() ? "aucune" : String.join(", ", noms);
	}

	// === Mesure (-Dsollevia.rendu.mesure=1) ===

	public static boolean mesure = "1".equals(System.getProperty("sollevia.rendu.mesure"));

	/**
	 * Insertion order keeps the passes in the same order in the log line.
	 */
	private final Map<String, MesureCarte> cartes = new LinkedHashMap<>();
	private final Map<String, double[]> sommes = new LinkedHashMap<>();
	private final List<Double> imagesMs = new ArrayList<>();
	private long derniereImageNs;
	private long dernierBilan;

	private void mesurer(String passe, boolean debut) {
		if (!mesure) {
			return;
		}
		// One timer per pass name; its callback adds the milliseconds and a count to sommes.
		MesureCarte carte = cartes.computeIfAbsent(passe, p -> new MesureCarte(ns -> {
			double[] somme = sommes.computeIfAbsent(p, k -> new double[2]);
			somme[0] += ns / 1e6;
			somme[1]++;
		}));
		if (debut) {
			carte.debut();
		} else {
			carte.fin();
		}
	}

	/** Fin d'image : ligne de bilan toutes les 5 s dans le journal. */
	public void finImage() {
		if (!mesure) {
			return;
		}
		long maintenant = System.nanoTime();
		// The first frame only records its timestamp, because a frame time needs two frames.
		if (derniereImageNs != 0) {
			imagesMs.add((maintenant - derniereImageNs) / 1e6);
		}
		derniereImageNs = maintenant;
		if (dernierBilan == 0) {
			dernierBilan = maintenant;
		}
		// No summary until 5 s have passed since the last one and at least one frame time exists.
		if (maintenant - dernierBilan < 5_000_000_000L || imagesMs.isEmpty()) {
			return;
		}
		dernierBilan = maintenant;
		List<Double> lues = new ArrayList<>(imagesMs);
		lues.sort(Double::compare);
		double somme = 0;
		for (double v : lues) {
			somme += v;
		}
		double moyenne = somme / lues.size();
		// With 300 frames, index 285 picks the 95th-percentile frame time, so ips_p95 is the rate
		// of the slower frames.
		double centile95 = lues.get(Math.min(lues.size() - 1, (int) (lues.size() * 0.95)));
		StringBuilder ligne = new StringBuilder();
		// Average milliseconds per pass, skipping passes with no samples.
		for (var e : sommes.entrySet()) {
			if (e.getValue()[1] > 0) {
				ligne.append(' ').append(e.getKey().replace(' ', '_')).append('=')
						.append(java.lang.String.format(java.util.Locale.ROOT, "%.3f",
								e.getValue()[0] / e.getValue()[1]));
			}
		}
		FrappeModClient.LOG.info(
				"[sollevia-mesure] niveau={} ips={} ips_p95={} images={} passes=[{}] carte_ms:{}",
				Reglages.effectif().cle,
				java.lang.String.format(java.util.Locale.ROOT, "%.1f", 1000d / moyenne),
				java.lang.String.format(java.util.Locale.ROOT, "%.1f", 1000d / centile95),
				lues.size(), passesDeLImage(), ligne);
		// Both collections restart, so each line covers only the last 5 s.
		imagesMs.clear();
		sommes.clear();
	}
}
