/*
 * Client-side cosmetics layer. It registers one payload type in both directions and decodes
 * incoming messages on the client thread into per-entity wearer state keyed by entity id. Each
 * client tick it advances the loaded wearers, works out their neighbours and places up to two
 * night lights. During level rendering it culls and sorts wearers by camera distance so that only
 * the nearest get full detail, then submits the collected effects. The shared static state is
 * reset on join, on disconnect and on level change, and everything except the public helpers is
 * reached through the callbacks that installer registers.
 */
package fun.sollevia.frappemod.cosmetiques;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.monde.Lumieres;
import fun.sollevia.frappemod.scene.Reglages;
import fun.sollevia.vfx.ProtocoleCosmetiques;
import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class Cosmetiques {
	public static final int VERSION = 88;
	/**
	 * Wearers by entity id. The network receiver hops onto the client thread with execute before
	 * touching this map, and tick, rendering and commands read or change it.
	 */
	private static final Map<Integer, Porteur> PORTEURS = new HashMap<>();
	private static final Fx FX = new Fx();
	private static final Vue VUE = new Vue();
	/**
	 * Set once the hello message has been sent, so presenter sends at most one per connection
	 * until join or disconnect clears it.
	 */
	private static boolean presente;
	/**
	 * Latch so a drawing failure is logged only the first time; nothing clears it.
	 */
	private static boolean erreur;
	/**
	 * Bit n enables family n as numbered by famille(). 0x7E sets bits 1 to 6, which enables all
	 * six families, and leaves bit 0 clear because unknown ids map to family 0.
	 */
	static int familles = 0x7E;
	/**
	 * 1 turns off lights and sets vue.discret, and 2 forces kart drawing for everyone. The server
	 * sets it through Contexte and join resets it to 0.
	 */
	static int mode = ProtocoleCosmetiques.C_LIBRE;
	/**
	 * Last level seen by tick, compared by identity to detect a world change.
	 */
	private static Object monde;
	/**
	 * When true, dessiner draws nothing.
	 */
	public static boolean masque;
	/**
	 * Duration of the last drawing pass in nanoseconds, shown by etat().
	 */
	static long nsDernier;
	/**
	 * Suggestion list for the porter command; these are the same names that famille and creer
	 * recognise.
	 */
	static final String[] IDS = {"diademe", "voilure", "lumen", "maree", "constellation", "prisme"};
	/**
	 * Accumulated drawing time and frame and wearer counters, averaged and reset by mesure().
	 */
	static long nsPrepa;
	static long images;
	static long porteursDessines;
	static long porteursComplets;
	static long horsChamp;

	private Cosmetiques() {
	}

	public static void installer() {
		// The same type is used to send the hello and to receive messages, so it is registered for
		// both directions.
		PayloadTypeRegistry.clientboundPlay().register(CosmPayload.TYPE, CosmPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(CosmPayload.TYPE, CosmPayload.CODEC);
		ClientPlayNetworking.registerGlobalReceiver(CosmPayload.TYPE, (payload, context) -> {
			byte[] donnees = payload.donnees();
			// Decoding and applying happen on the client thread, and a message that lire cannot
			// read yields an empty Optional and is ignored.
			context.client().execute(() -> ProtocoleCosmetiques.lire(donnees).ifPresent(Cosmetiques::recevoir));
		});
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// presenter can fail here if the server has not announced the channel yet; the
			// REGISTER handler below retries once it does.
			PORTEURS.clear();
			familles = 0x7E;
			mode = ProtocoleCosmetiques.C_LIBRE;
			presente = false;
			presenter();
		});
		ServerboundPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
			if (channels.stream().anyMatch(channel -> channel.equals(CosmPayload.TYPE.id()))) {
				client.execute(Cosmetiques::presenter);
			}
		});
		// familles and mode are left as they are here; the next join resets them.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
			PORTEURS.clear();
			presente = false;
		}));
		ClientTickEvents.END_CLIENT_TICK.register(Cosmetiques::tick);
		// Throwable is caught so a cosmetics fault cannot break level rendering; timing counters
		// are updated only for passes that finish.
		LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
			try {
				long debut = System.nanoTime();
				dessiner(context.submitNodeCollector(), context.poseStack(), context.levelState().cameraRenderState);
				nsDernier = System.nanoTime() - debut;
				nsPrepa += nsDernier;
				images++;
			} catch (Throwable e) {
				if (!erreur) {
					FrappeModClient.LOG.error("[cosmetiques] dessin : ", e);
				}
				erreur = true;
			}
		});
		// Commandes LOCALES, aucune donnée envoyée au serveur.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
				ClientCommands.literal("minaxcosm")
						.then(ClientCommands.literal("porter")
								.then(ClientCommands.argument("id", StringArgumentType.word())
										.suggests((ctx, b) -> {
											for (String id : IDS) {
												b.suggest(id);
											}
											return b.buildFuture();
										}).executes(ctx -> local(ctx.getSource().getClient(),
												StringArgumentType.getString(ctx, "id"), 3, -1))
										.then(ClientCommands.argument("niveau", IntegerArgumentType.integer(1, 4))
												.executes(ctx -> local(ctx.getSource().getClient(),
														StringArgumentType.getString(ctx, "id"),
														IntegerArgumentType.getInteger(ctx, "niveau"), -1))
												.then(ClientCommands.argument("edition", StringArgumentType.word())
														.suggests((ctx, b) -> {
															// Edition names are converted by palette() into the
															// number passed to local; without niveau, local gets
															// level 3 and edition -1, and niveau is limited to 1
															// to 4.
															for (String nom : ProtocoleCosmetiques.PALETTES) {
																b.suggest(nom);
															}
															return b.buildFuture();
														}).executes(ctx -> local(ctx.getSource().getClient(),
																StringArgumentType.getString(ctx, "id"),
																IntegerArgumentType.getInteger(ctx, "niveau"),
																ProtocoleCosmetiques.palette(StringArgumentType.getString(ctx, "edition"))))))))
						.then(ClientCommands.literal("retirer").executes(ctx -> {
							Minecraft client = ctx.getSource().getClient();
							if (client.player != null) {
								// Removes only the local player's entry, whatever the server sent
								// before.
								PORTEURS.remove(client.player.getId());
							}
							return 1;
						}))
						.then(ClientCommands.literal("evenement")
								.then(ClientCommands.argument("genre", StringArgumentType.word())
										.suggests((ctx, b) -> {
											// victoire sends genre 1, arrivee 2, turbo 4, and
											// palier 5 with the first family key the map yields (0
											// if none); salut or any other word sends genre 3 with
											// value 1.
											for (String nom : new String[]{"victoire", "arrivee", "salut", "palier", "turbo"}) {
												b.suggest(nom);
											}
											return b.buildFuture();
										}).executes(ctx -> {
											Minecraft client = ctx.getSource().getClient();
											// Events only play if the local player already wears
											// something.
											Porteur porteur = client.player == null ? null : PORTEURS.get(client.player.getId());
											if (porteur != null) {
												switch (StringArgumentType.getString(ctx, "genre")) {
													case "victoire" -> porteur.evenement(ProtocoleCosmetiques.E_VICTOIRE, 0);
													case "arrivee" -> porteur.evenement(ProtocoleCosmetiques.E_ARRIVEE, 0);
													case "turbo" -> porteur.evenement(ProtocoleCosmetiques.E_TURBO, 0);
													case "palier" ->
															porteur.evenement(ProtocoleCosmetiques.E_PALIER, porteur.objets.keySet().stream().findFirst().orElse(0));
													default -> porteur.evenement(ProtocoleCosmetiques.E_EMOTE, ProtocoleCosmetiques.EMOTE_SALUT);
												}
											}
											return 1;
										})))
						.then(ClientCommands.literal("hud")
								.then(ClientCommands.argument("etat", StringArgumentType.word()).executes(ctx -> {
									Minecraft client = ctx.getSource().getClient();
									boolean off = StringArgumentType.getString(ctx, "etat").equals("off");
									// Toggles only when the current state differs; any word other
									// than off shows the HUD.
									if (client.gui.hud.isHidden() != off) {
										client.gui.hud.toggle();
									}
									return 1;
								})))
						.then(ClientCommands.literal("mesure").executes(ctx -> {
							// mesure resets the counters, so each call reports averages since the
							// previous one.
							String ligne = mesure();
							FrappeModClient.LOG.info("[cosm-mesure] " + ligne);
							ctx.getSource().sendFeedback(Component.literal(ligne));
							return 1;
						}))
						.then(ClientCommands.literal("etat").executes(ctx -> {
							ctx.getSource().sendFeedback(Component.literal(etat()));
							return 1;
						}))));
	}

	/**
	 * Family numbers double as bit indexes into familles; 0 marks an unknown id and makes local
	 * refuse it.
	 */
	static int famille(String id) {
		return switch (id) {
			case "diademe" -> 1;
			case "voilure" -> 2;
			case "lumen" -> 5;
			case "maree" -> 3;
			case "constellation" -> 4;
			case "prisme" -> 6;
			default -> 0;
		};
	}

	/**
	 * Returns null for an unknown id.
	 */
	static Etat creer(ProtocoleCosmetiques.Objet objet) {
		return switch (objet.id()) {
			case "diademe" -> new Diademe(objet);
			case "voilure" -> new Voilure(objet);
			case "lumen" -> new Lumen(objet);
			case "maree" -> new Maree(objet);
			case "constellation" -> new Constellation(objet);
			case "prisme" -> new Prisme(objet);
			default -> null;
		};
	}

	/**
	 * Moyennes par image depuis la dernière mesure, puis remise à zéro des
	 * compteurs : {@code /minaxcosm mesure}.
	 */
	public static String mesure() {
		// Clamped to 1 so that with no frames drawn the division is by one instead of zero.
		long n = Math.max(1, images);
		// Nanoseconds to milliseconds per frame: 30,000,000 ns over 60 frames gives 0.5 ms.
		double prepa = nsPrepa / 1e6 / n;
		double pieces = Pieces.nsPieces / 1e6 / n;
		double lueurs = Pieces.nsLueurs / 1e6 / n;
		double fx = Fx.nsFx / 1e6 / n;
		// Average wearers drawn per frame; the per-wearer cost divides the total by it and reports
		// 0 when it is zero.
		double porteurs = (double) porteursDessines / n;
		String ligne = String.format(Locale.ROOT,
				"images=%d porteurs=%.1f complets=%.1f hors_champ=%.1f total_ms=%.3f prepa_ms=%.3f pieces_ms=%.3f " +
						"lueurs_pieces_ms=%.3f carres_ms=%.3f par_porteur_ms=%.3f tris_pieces=%.0f tris_lueur=%.0f " +
						"carres=%.0f envois=%.0f",
				images, porteurs, porteursComplets / (double) n, horsChamp / (double) n,
				prepa + pieces + lueurs + fx, prepa, pieces, lueurs, fx,
				porteurs > 0 ? (prepa + pieces + lueurs + fx) / porteurs : 0,
				Pieces.trisPieces / (double) n, Pieces.trisLueurs / (double) n, Fx.carresFx / (double) n,
				Pieces.envois / (double) n);
		images = porteursDessines = porteursComplets = horsChamp = nsPrepa = 0;
		Pieces.nsPieces = Pieces.nsLueurs = Pieces.trisPieces = Pieces.trisLueurs = Pieces.envois = 0;
		Fx.nsFx = Fx.carresFx = 0;
		return ligne;
	}

	/** État lisible : porteurs, lueurs, dernier temps de dessin, compatibilité du serveur. */
	public static String etat() {
		return "Cosmétiques : " + PORTEURS.size() + " porteurs, " + FX.nombre() + " lueurs, dessin " +
				String.format(Locale.ROOT, "%.2f", nsDernier / 1e6) + " ms processeur, serveur " +
				(presente ? "compatible" : "sans cosmétiques");
	}

	private static int local(Minecraft minecraft, String nom, int niveau, int edition) {
		// Returning 0 reports failure for an unknown name or when there is no player.
		if (minecraft.player == null || famille(nom) == 0) {
			return 0;
		}
		// Remplace l'objet de la même famille, garde les autres.
		Porteur porteur = PORTEURS.computeIfAbsent(minecraft.player.getId(), Porteur::new);
		// Keeps items of other families and appends the new one. Wearing diademe (1) and voilure
		// (2) then porter lumen keeps both and adds family 5, while porter diademe again replaces
		// family 1. The current options are reused.
		List<ProtocoleCosmetiques.Objet> objets = new ArrayList<>();
		for (Etat existant : porteur.objets.values()) {
			if (existant.objet.famille() != famille(nom)) {
				objets.add(existant.objet);
			}
		}
		objets.add(new ProtocoleCosmetiques.Objet(famille(nom), nom, niveau, edition, minecraft.player.getId()));
		porteur.porter(porteur.options, objets);
		return 1;
	}

	private static void presenter() {
		// canSend is false until the server registers the channel, and presente stays false so a
		// later call can still send.
		if (!presente && ClientPlayNetworking.canSend(CosmPayload.TYPE)) {
			presente = true;
			ClientPlayNetworking.send(new CosmPayload(ProtocoleCosmetiques.ecrire(
					new ProtocoleCosmetiques.Bonjour(VERSION, 1))));
		}
	}

	static void recevoir(ProtocoleCosmetiques.Message message) {
		switch (message) {
			case ProtocoleCosmetiques.Porte porte -> {
				// An empty item list removes the wearer; otherwise the wearer is created if needed
				// and given the new options and items.
				if (porte.objets().isEmpty()) {
					PORTEURS.remove(porte.entite());
				} else {
					PORTEURS.computeIfAbsent(porte.entite(), Porteur::new).porter(porte.options(), porte.objets());
				}
			}
			case ProtocoleCosmetiques.Evenement evt -> {
				// Events for entities without a wearer entry are dropped.
				Porteur porteur = PORTEURS.get(evt.entite());
				if (porteur != null) {
					porteur.evenement(evt.genre(), evt.valeur());
				}
			}
			case ProtocoleCosmetiques.Raz ignored -> PORTEURS.clear();
			case ProtocoleCosmetiques.Contexte ctx -> {
				familles = ctx.familles();
				mode = ctx.mode();
			}
			// Other message kinds are ignored.
			default -> {
			}
		}
	}

	private static void tick(Minecraft minecraft) {
		// Without a level every wearer is forgotten.
		if (minecraft.level == null) {
			PORTEURS.clear();
			return;
		}
		if (monde != minecraft.level) {
			monde = minecraft.level;
			// On a level change only the local player's entry survives, and none does if there is
			// no player.
			PORTEURS.values().removeIf(p -> minecraft.player == null || p.entite != minecraft.player.getId());
		}
		// Paused or empty means no ticking, no neighbour update and no lights.
		if (minecraft.isPaused() || PORTEURS.isEmpty()) {
			return;
		}
		List<Porteur> proches = new ArrayList<>();
		for (Porteur porteur : PORTEURS.values()) {
			// Wearers whose entity is not loaded are kept but neither ticked nor considered as
			// neighbours.
			Entity entity = minecraft.level.getEntity(porteur.entite);
			if (entity != null && !entity.isRemoved()) {
				porteur.tick(entity);
				proches.add(porteur);
			}
		}
		// Voisins à moins de huit blocs à l'horizontale et quatre en hauteur,
		// vitrines exclues ; recalculés au tick, pas dans le rendu.
		for (Porteur porteur : proches) {
			porteur.proches.clear();
			for (Porteur autre : proches) {
				// Squared horizontal distance must be below 64: dx 6 and dz 5 give 61 and count,
				// dx 6 and dz 6 give 72 and do not. Showcases neither have nor are neighbours.
				if (autre != porteur && !autre.vitrine() && !porteur.vitrine()
						&& (porteur.x - autre.x) * (porteur.x - autre.x)
						+ (porteur.z - autre.z) * (porteur.z - autre.z) < 8 * 8
						&& Math.abs(porteur.y - autre.y) < 4) {
					porteur.proches.add(autre);
				}
			}
		}
		lumieres(minecraft, proches);
	}

	private static void lumieres(Minecraft minecraft, List<Porteur> proches) {
		// Lights require a player, a mode other than 1, a detail ordinal of at least 3, and night.
		if (minecraft.player == null || mode == ProtocoleCosmetiques.C_DISCRET
				|| Reglages.effectif().ordinal() < 3
				|| !Porteur.nuit(minecraft)) {
			return;
		}
		// Deux lueurs au plus, pour les porteurs les plus proches du joueur,
		// la nuit seulement.
		proches.sort((a, b) -> Double.compare(minecraft.player.distanceToSqr(a.x, a.y, a.z),
				minecraft.player.distanceToSqr(b.x, b.y, b.z)));
		// slot offsets the fixed light id, so at most two ids are used. Sorting closest first
		// means the nearest wearers' lit items fill both slots.
		int slot = 0;
		for (Porteur porteur : proches) {
			for (Etat etat : porteur.objets.values()) {
				// Shift binds tighter than &, so this tests one bit: with familles 0x7E, family 3
				// gives 8 & 0x7E = 8, which is enabled.
				if ((familles & 1 << etat.objet.famille()) == 0) {
					continue;
				}
				int couleur = etat.lumiere(porteur);
				if (couleur != 0 && slot < 2) {
					double[] pos = etat.lumierePos(porteur);
					Lumieres.INSTANCE.poser(new ProtocoleVfx.Lumiere(2085683200 + slot,
							pos[0], pos[1], pos[2], couleur, 4.5f, 0.9f, 0,
							0, 0, 3, 0));
					slot++;
				}
			}
		}
	}

	private static void dessiner(SubmitNodeCollector c, PoseStack pose, CameraRenderState cam) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || PORTEURS.isEmpty() || masque) {
			return;
		}
		float partiel = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vue vue = VUE;
		vue.c = c;
		vue.pose = pose;
		vue.fx = FX;
		vue.partiel = partiel;
		// Seconds of game time wrapped every 240,000 ticks to keep float precision: game time
		// 240,005 with partial 0.5 gives 5.5 / 20 = 0.275 s.
		vue.t = (minecraft.level.getGameTime() % 240_000L + partiel) / 20f;
		vue.cx = cam.pos.x;
		vue.cy = cam.pos.y;
		vue.cz = cam.pos.z;
		vue.detail = Reglages.effectif().ordinal();
		vue.nuit = Porteur.nuit(minecraft);
		// FX is emptied each frame, filled by the items as they draw, and submitted once at the
		// end.
		FX.vider();
		FX.orientation.set(cam.orientation);
		// Deux boucles : on classe d'abord les porteurs dessinés par distance,
		// puis seuls les plus proches reçoivent le rendu complet.
		List<Object[]> visibles = new ArrayList<>();
		Frustum frustum = cam.cullFrustum;
		for (Porteur porteur : PORTEURS.values()) {
			Entity entity = minecraft.level.getEntity(porteur.entite);
			// Spectators are skipped, and invisible entities too unless they are showcases.
			if (entity == null || entity.isRemoved() || entity.isSpectator()
					|| entity.isInvisible() && !porteur.vitrine()) {
				continue;
			}
			double dist = entity.distanceToSqr(vue.cx, vue.cy, vue.cz);
			// Beyond 64 blocks, which is 4096 in squared distance.
			if (dist > 64 * 64) {
				continue;
			}
			// Tests a box 7 blocks wide from half a block below the feet to 3.6 above; a null
			// frustum disables culling.
			if (frustum != null && !frustum.isVisible(new AABB(entity.getX() - 3.5, entity.getY() - 0.5,
					entity.getZ() - 3.5, entity.getX() + 3.5, entity.getY() + 3.6, entity.getZ() + 3.5))) {
				horsChamp++;
				continue;
			}
			visibles.add(new Object[]{porteur, entity, dist});
		}
		// Full-detail budget by detail level: 3 or more gives 8, 2 gives 4, 1 gives 2, 0 gives
		// none.
		int complets = vue.detail >= 3 ? 8
				: vue.detail == 2 ? 4
				: vue.detail == 1 ? 2 : 0;
		// Ascending squared distance, so the first complets wearers in this order are drawn in
		// full.
		visibles.sort((a, b) -> Double.compare((double) a[2], (double) b[2]));
		int rang = 0;
		for (Object[] paire : visibles) {
			Porteur porteur = (Porteur) paire[0];
			Entity entity = (Entity) paire[1];
			vue.e = entity;
			// Position interpolated between the previous and current tick by the partial tick.
			vue.ex = entity.xo + (entity.getX() - entity.xo) * partiel;
			vue.ey = entity.yo + (entity.getY() - entity.yo) * partiel;
			vue.ez = entity.zo + (entity.getZ() - entity.zo) * partiel;
			vue.distance = (float) Math.sqrt((double) paire[2]);
			vue.complet = rang++ < complets;
			porteursDessines++;
			if (vue.complet) {
				porteursComplets++;
			}
			vue.vitrine = porteur.vitrine();
			// Static flag read while this wearer's items draw: far when not a showcase and either
			// not in the full budget or beyond 12 blocks.
			Pieces.loin = !vue.vitrine && (!vue.complet || vue.distance > 12);
			if (vue.vitrine) {
				// La vitrine tourne lentement sur elle-même.
				vue.corpsYaw = vue.teteYaw = (vue.t * 24f + porteur.entite * 37f) % 360f;
				vue.tetePitch = 0;
				vue.accroupi = false;
				vue.echelle = 1f;
			} else if (entity instanceof LivingEntity living) {
				vue.corpsYaw = living.yBodyRotO + (living.yBodyRot - living.yBodyRotO) * partiel;
				vue.teteYaw = living.yHeadRotO + (living.yHeadRot - living.yHeadRotO) * partiel;
				vue.tetePitch = entity.getXRot(partiel);
				vue.accroupi = entity.isCrouching();
				vue.echelle = living.getScale();
			} else {
				vue.corpsYaw = vue.teteYaw = entity.getYRot(partiel);
				vue.tetePitch = 0;
				vue.accroupi = false;
				vue.echelle = 1f;
			}
			vue.premierePersonne = cam.isFirstPerson && entity == minecraft.getCameraEntity();
			// Light sampled 1.6 blocks above the feet.
			vue.lumiere = LightCoordsUtil.getLightCoords(minecraft.level,
					BlockPos.containing(vue.ex, vue.ey + 1.6, vue.ez));
			// Block light is raised to at least 4 + 7 * loin while sky light is kept: loin 0.5
			// gives 7.
			if (vue.loin() > 0) {
				int bloc = LightCoordsUtil.block(vue.lumiere);
				vue.lumiere = LightCoordsUtil.pack(
						Math.max(bloc, (int) (4 + 7 * vue.loin())), LightCoordsUtil.sky(vue.lumiere));
			}
			vue.discret = mode == ProtocoleCosmetiques.C_DISCRET;
			vue.kart = mode == ProtocoleCosmetiques.C_KART || porteur.vehicule;
			for (Etat etat : porteur.objets.values()) {
				// Items without a model or whose family bit is clear are skipped.
				if (etat.modele == null || (familles & 1 << etat.objet.famille()) == 0) {
					continue;
				}
				etat.dessiner(vue, porteur);
				// The level-up effect follows the item of palierFamille while the counter is
				// positive and detail is above 0.
				if (porteur.palier > 0 && etat.objet.famille() == porteur.palierFamille && vue.detail > 0) {
					palier(vue, porteur, etat.palette(vue.t, 0));
				}
			}
		}
		FX.soumettre(c, pose);
	}

	/**
	 * Effet de palier : anneau qui s'élève, onde au sol, flammes et
	 * étincelles autour du porteur.
	 */
	private static void palier(Vue vue, Porteur porteur, Palette palette) {
		// Progress va runs from 0 to 1 as palier falls from 60 to 0. eclat is 0 at the start,
		// peaks near va 0.385 and is 0 again from va 0.77: palier 30 gives va 0.5 and eclat about
		// 0.89.
		float va = 1f - (float) porteur.palier / 60f;
		float eclat = (float) Math.sin(Math.PI * Math.min(1f, va * 1.3f));
		// Positions are relative to the camera.
		float x = (float) (vue.ex - vue.cx);
		float y = (float) (vue.ey - vue.cy);
		float z = (float) (vue.ez - vue.cz);
		// The ring rises 1.9 blocks and reaches the top at va 0.8, fading as monte squared grows.
		float monte = Math.min(1f, va * 1.25f);
		vue.fx.plat(x, y + 0.05f + 1.9f * monte, z, 1.3f + 0.5f * va, Fx.ANNEAU,
				Palette.fois(palette.lueur, 0.9f * eclat * (1 - monte * monte)), vue.t);
		// The ground wave widens to 3.5 and brightens as va nears 1.
		vue.fx.plat(x, y + 0.03f, z, 3.5f * va, Fx.ONDE,
				Palette.fois(palette.milieu, 0.7f * (1 - va)), 0);
		// Two flames a quarter turn apart, turning with time.
		for (int i = 0; i < 2; i++) {
			vue.fx.debout(x, y + 0.55f, z, 1.1f, 1.3f, Fx.FLAMME,
					Palette.fois(palette.pointe, 0.3f * eclat), (float) (i * Math.PI / 2 + vue.t * 0.5f));
		}
		for (int i = 0; i < 16; i++) {
			// Sixteen sparks with phases stepped by 0.618 and angles by 2.4 radians. Each rises
			// 2.1 blocks and spreads from 0.4 to 1.4 as its phase wraps, fading with the square of
			// what remains.
			float s = (i * 0.618f + va) % 1f;
			float angle = i * 2.4f + vue.t;
			float rayon = 0.4f + s;
			vue.fx.carre(x + rayon * (float) Math.cos(angle), y + 0.2f + 2.1f * s, z + rayon * (float) Math.sin(angle),
					0.12f, Fx.ETINCELLE, Palette.fois(palette.pointe, eclat * (1 - s) * (1 - s)), angle);
		}
	}

	/** Vrai quand ce joueur porte des cosmétiques. */
	public static boolean porte(Player player) {
		// True whenever an entry exists for the entity id, even if every family is disabled.
		return PORTEURS.containsKey(player.getId());
	}
}
