/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<String> suggested = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) {
        suggested.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(suggested)));
    }
}
