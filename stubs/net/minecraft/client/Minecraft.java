/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** The client singleton: the world, the player and the managers the mod reaches through it. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Entity cameraEntity;
    public ServerData currentServer;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public File gameDirectory = new File(".");
    public Window window = new Window(854, 480, 2);
    public final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer(20.0f, System.currentTimeMillis());
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    /** Tasks handed to execute() from other threads; runTasks() runs them on the game thread. */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    public int fps;
    public boolean paused;
    public boolean running = true;
    /** Reason given to the last disconnectFromWorld. */
    public Component disconnectReason;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs the task now on the game thread, otherwise queues it for runTasks(). */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /**
     * When no camera entity was set, this stub falls back to the player, while the game's getter
     * returns the field as it is.
     */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public int getFps() {
        return fps;
    }

    public boolean isPaused() {
        return paused;
    }

    public void stop() {
        running = false;
    }

    /**
     * This stub only stores the reason and clears the player, level and server fields, while the
     * game's version also closes the connection, unloads the world and opens a screen.
     */
    public void disconnectFromWorld(Component reason) {
        disconnectReason = reason;
        player = null;
        level = null;
        currentServer = null;
    }
}
