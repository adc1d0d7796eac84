/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen() { super(Component.translatable("chat_screen.title")); }
}
