/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.brigadier.exceptions;

/** A typed line that no command takes, as the dispatcher reports it to the one who typed it. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
