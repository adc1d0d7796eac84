/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

// A tiny dispatcher: a typed line is split on spaces and matched word by word against the
// registered literal / argument trees.
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public List<ArgumentBuilder<S, ?>> getRoots() {
        return roots;
    }

    /**
     * Every failure to reach a command gives this one message, where Brigadier reports the precise
     * parse error.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = mots(input);
        Integer result = parcourir(roots, words, 0, new LinkedHashMap<>(), source);
        if (result == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return result;
    }

    // Host helper: the completions offered for the last (possibly empty) word of a partial line.
    public List<String> getCompletionSuggestions(String input, S source) {
        String ligne = input.startsWith("/") ? input.substring(1) : input;
        String[] parties = ligne.split(" ", -1);
        String debut = parties[parties.length - 1];
        List<String> resultat = new ArrayList<>();
        proposer(roots, parties, 0, new LinkedHashMap<>(), source, debut, resultat);
        return resultat;
    }

    private static String[] mots(String input) {
        String ligne = input.strip();
        if (ligne.startsWith("/")) ligne = ligne.substring(1);
        // Drops a leading slash and treats runs of spaces as one separator; Brigadier itself takes
        // no slash and rejects a doubled space.
        return ligne.isEmpty() ? new String[0] : ligne.split(" +");
    }

    private Integer parcourir(List<ArgumentBuilder<S, ?>> noeuds, String[] words, int i,
                              Map<String, Object> args, S source) {
        if (i == words.length) return null;
        // Children are tried in registration order with backtracking to the next one on failure;
        // Brigadier prefers a matching literal over argument nodes.
        for (ArgumentBuilder<S, ?> noeud : noeuds) {
            Map<String, Object> suite = accepter(noeud, words[i], args);
            if (suite == null) continue;
            if (i + 1 == words.length) {
                if (noeud.getCommand() != null)
                    return noeud.getCommand().run(new CommandContext<>(source, suite));
                continue;
            }
            Integer r = parcourir(noeud.getArguments(), words, i + 1, suite, source);
            if (r != null) return r;
        }
        return null;
    }

    private void proposer(List<ArgumentBuilder<S, ?>> noeuds, String[] parties, int i,
                          Map<String, Object> args, S source, String debut, List<String> resultat) {
        for (ArgumentBuilder<S, ?> noeud : noeuds) {
            if (i == parties.length - 1) {
                if (noeud instanceof LiteralArgumentBuilder<?> l) {
                    if (l.getLiteral().startsWith(debut)) resultat.add(l.getLiteral());
                } else if (noeud instanceof RequiredArgumentBuilder<?, ?> r && r.getSuggestionsProvider() != null) {
                    @SuppressWarnings("unchecked")
                    SuggestionProvider<S> fournisseur = (SuggestionProvider<S>) r.getSuggestionsProvider();
                    for (String s : fournisseur
                            .getSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder()).join().list())
                        if (s.startsWith(debut)) resultat.add(s);
                }
            } else {
                Map<String, Object> suite = accepter(noeud, parties[i], args);
                if (suite != null) proposer(noeud.getArguments(), parties, i + 1, suite, source, debut, resultat);
            }
        }
    }

    // The arguments after this node has read the word, or null when the word does not fit it.
    private Map<String, Object> accepter(ArgumentBuilder<S, ?> noeud, String word, Map<String, Object> args) {
        if (noeud instanceof LiteralArgumentBuilder<?> l) {
            return l.getLiteral().equals(word) ? args : null;
        }
        if (noeud instanceof RequiredArgumentBuilder<?, ?> r) {
            try {
                Map<String, Object> suite = new LinkedHashMap<>(args);
                suite.put(r.getName(), r.getType().parse(word));
                return suite;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
