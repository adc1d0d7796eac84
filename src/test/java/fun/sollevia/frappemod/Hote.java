/*
 * Host example: plays Fabric's part for the mod on the stand-ins in stubs/. It declares the mod
 * from fabric.mod.json, calls the entrypoint, fires CLIENT_STARTED and the command registration, then takes one action a line:
 *   /frappemod ...             run a client command and print its feedback
 *   key <name>                 press the key mapping whose name ends with <name>, then tick once
 *   tick [n]                   n client ticks (END_CLIENT_TICK, then the open screen's tick)
 *   render                     one frame: the three level phases, the HUD elements, the screen
 *   frames <n>                 n ticks, each followed by a frame (stops when the game is told to stop)
 *   join <address> | leave     stand on a stone floor on a server that speaks every channel, or leave
 *   payload <canal> <texte>    deliver a server payload on sollevia:<canal>; hex:<octets> for binary
 *   click <x> <y> [bouton] | press <code> | type <texte>   mouse (left 1, the default, right 3) and
 *                              keyboard on the open screen; with none, Escape opens the pause screen
 *   mixins                     call each mixin handler where the game would (see mixin.Points)
 * After each line it prints what the mod showed: feedback, chat, action bar, toasts, screen and
 * the payloads it sent back; a line it cannot run is printed as an error and the next one is read.
 */
package fun.sollevia.frappemod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class Hote {
    public final Minecraft mc = Minecraft.getInstance();
    private int chatVu, envoisVus, toastsVus, commandesVues;
    private Component barreVue;
    private Screen ecranVu;
    /** The multiplayer list: each server joined, by address, as the game keeps it. */
    private final Map<String, ServerData> serveurs = new LinkedHashMap<>();

    private static Hote lance;

    /** The one loaded mod of this JVM, started on first use (the tests share it). */
    public static synchronized Hote demarre() {
        return lance == null ? lance = new Hote() : lance;
    }

    /** Loads the mod as Fabric would. */
    private Hote() {
        try (var in = Hote.class.getResourceAsStream("/fabric.mod.json")) {
            var mod = com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            FabricLoader.getInstance().mods.put(mod.get("id").getAsString(), new FabricLoader.ModContainer(
                    new FabricLoader.ModMetadata(new FabricLoader.Version(mod.get("version").getAsString()))));
            java.nio.file.Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        new FrappeModClient().onInitializeClient();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommands.getActiveDispatcher(), null);
    }

    public static void main(String[] args) throws Exception {
        Hote hote = demarre();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String ligne; hote.mc.running && (ligne = in.readLine()) != null; ) {
            if (ligne.isBlank() || ligne.startsWith("#")) continue;
            System.out.println("> " + ligne);
            try {
                System.out.print(hote.faire(ligne));
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
        }
    }

    /** Runs one line and returns what the mod showed in answer. */
    public String faire(String ligne) throws Exception {
        String[] m = ligne.trim().split(" ", 3);
        List<String> vu = new ArrayList<>();
        switch (m[0]) {
            case "key" -> {
                KeyMappingHelper.MAPPINGS.stream().filter(k -> k.getName().endsWith(m[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no key " + m[1])).click();
                tick(1);
            }
            case "tick" -> tick(m.length > 1 ? Integer.parseInt(m[1]) : 1);
            case "render" -> image();
            case "frames" -> {
                for (int i = Integer.parseInt(m[1]); i > 0 && mc.running; i--) {
                    tick(1);
                    image();
                }
            }
            case "join" -> {
                mc.gui.setScreen(null);
                mc.currentServer = serveurs.computeIfAbsent(m[1], ip -> new ServerData("serveur", ip));
                ClientConfigurationConnectionEvents.START.invoker().onConfigurationStart(null, mc);
                mc.level = new ClientLevel();
                mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Joueur"), new ClientPacketListener());
                mc.cameraEntity = mc.player;
                // A stone floor under the player, who looks down at it.
                var pierre = new BlockState(new Block("stone"), SoundType.STONE, new MapColor(0x707070), true);
                for (int x = -32; x <= 32; x++)
                    for (int z = -32; z <= 32; z++) mc.level.setBlockAndUpdate(new BlockPos(x, 63, z), pierre);
                mc.level.entities.add(mc.player);
                mc.player.setPos(0, 64, 0);
                mc.player.setXRot(60);
                mc.player.yo = mc.player.getY();
                mc.player.xRotO = 60;
                // The server speaks every channel the mod registered.
                ClientPlayNetworking.SENDABLE.addAll(PayloadTypeRegistry.serverboundPlay().codecs.keySet());
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.player.connection, null, mc);
                ServerboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(mc.player.connection, null, mc,
                        List.copyOf(ClientPlayNetworking.SENDABLE));
            }
            case "leave" -> {
                ClientPlayNetworking.SENDABLE.clear();
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
                mc.player = null;
                mc.level = null;
                mc.currentServer = null;
            }
            case "mixins" -> vu.addAll(fun.sollevia.frappemod.mixin.Points.appeler(mc, serveurs.values()));
            case "payload" -> recevoir(Identifier.parse("sollevia:" + m[1]), m.length > 2 ? m[2] : "");
            case "click" -> {
                String[] c = ligne.trim().split(" ");
                var clic = new MouseButtonEvent(Double.parseDouble(c[1]), Double.parseDouble(c[2]), c.length > 3 ? Integer.parseInt(c[3]) : 1, 0);
                // A press then a release, each to the screen open at the time, as the game sends them.
                if (mc.gui.screen() != null) mc.gui.screen().mouseClicked(clic, false);
                if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(clic);
            }
            case "press" -> {
                var touche = new KeyEvent(Integer.parseInt(m[1]), 0, 0);
                if (mc.gui.screen() != null) mc.gui.screen().keyPressed(touche);
                else if (touche.isEscape()) mc.gui.setScreen(new PauseScreen(true));
            }
            case "type" -> ligne.trim().substring(5).codePoints().filter(c -> mc.gui.screen() != null).forEach(c -> mc.gui.screen().charTyped(new CharacterEvent(c, 0)));
            default -> {
                if (!ligne.startsWith("/")) throw new IllegalArgumentException("unknown action: " + ligne);
                var source = new ClientPacketListener().getSuggestionsProvider();
                try {
                    ClientCommands.getActiveDispatcher().execute(ligne.substring(1), source);
                } catch (CommandSyntaxException e) {
                    vu.add("error: " + e.getMessage());
                }
                source.feedback.forEach(c -> vu.add("feedback: " + c.getString()));
            }
        }
        return compteRendu(vu);
    }

    /** Decodes the bytes with the codec the mod registered for the channel, then hands them on. */
    public void recevoir(Identifier canal, String texte) {
        byte[] octets = texte.startsWith("hex:") ? HexFormat.of().parseHex(texte.substring(4)) : texte.getBytes(StandardCharsets.UTF_8);
        var codec = PayloadTypeRegistry.clientboundPlay().codecs.get(canal);
        if (codec == null) throw new IllegalArgumentException("no payload " + canal);
        CustomPacketPayload p = codec.decode(new RegistryFriendlyByteBuf(octets));
        ClientPlayNetworking.deliver(p, new ClientPlayNetworking.Context(mc));
    }

    private void image() throws ReflectiveOperationException {
        var ctx = new LevelRenderEvents.Context(new LevelRenderState(), new PoseStack(), new SubmitNodeCollector());
        LevelRenderEvents.START_MAIN.invoker().onPhase(ctx);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().onPhase(ctx);
        LevelRenderEvents.END_MAIN.invoker().onPhase(ctx);
        var g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        fun.sollevia.frappemod.mixin.Points.image(mc, () -> {
            if (!mc.options.hideGui) HudElementRegistry.ELEMENTS.values().forEach(e -> e.extractRenderState(g, mc.deltaTracker));
            if (mc.gui.screen() != null) mc.gui.screen().extractRenderState(g, 0, 0, 0f);
        });
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            if (mc.gui.screen() != null) mc.gui.screen().tick();
        }
    }

    private String compteRendu(List<String> vu) {
        mc.runTasks();
        if (mc.player != null) {
            var chat = mc.player.chat;
            for (; chatVu < chat.size(); chatVu++) vu.add("chat: " + chat.get(chatVu).getString());
            var commandes = mc.player.connection.sentCommands;
            for (; commandesVues < commandes.size(); commandesVues++) vu.add("command: /" + commandes.get(commandesVues));
        } else chatVu = commandesVues = 0;
        if (mc.gui.hud.overlayMessage != barreVue) {
            barreVue = mc.gui.hud.overlayMessage;
            if (barreVue != null) vu.add("action bar: " + barreVue.getString());
        }
        var toasts = mc.gui.toastManager().shown;
        for (toastsVus = Math.min(toastsVus, toasts.size()); toastsVus < toasts.size(); toastsVus++)
            vu.add("toast: " + toasts.get(toastsVus).title().getString() + " / " + toasts.get(toastsVus).message().getString());
        if (mc.gui.screen() != ecranVu) {
            ecranVu = mc.gui.screen();
            vu.add("screen: " + (ecranVu == null ? "none" : ecranVu.getClass().getSimpleName()));
        }
        var envois = ClientPlayNetworking.SENT;
        for (; envoisVus < envois.size(); envoisVus++) vu.add("sent: " + envoi(envois.get(envoisVus)));
        StringBuilder out = new StringBuilder();
        vu.forEach(l -> out.append("  ").append(l).append('\n'));
        return out.toString();
    }

    private static String envoi(CustomPacketPayload p) {
        var buf = new RegistryFriendlyByteBuf();
        @SuppressWarnings("unchecked")
        var codec = (net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>)
                PayloadTypeRegistry.serverboundPlay().codecs.get(p.type().id());
        codec.encode(buf, p);
        byte[] b = new byte[buf.readableBytes()];
        buf.readBytes(b);
        boolean texte = true;
        for (byte o : b) texte &= o >= 0x20 || o == '\n' || o < 0;
        return p.type().id() + " " + (texte ? new String(b, StandardCharsets.UTF_8).replace('\n', '|') : "hex:" + HexFormat.of().formatHex(b));
    }
}
