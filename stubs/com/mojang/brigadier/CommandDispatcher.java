/*
 * Stand-in for Brigadier's CommandDispatcher: walks the registered literal tree word by word, and a
 * greedy argument takes the rest of the line. A node whose requirement refuses the source is not
 * there for it.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Runs a command line, without its slash, and returns the command's result.
     */
    public int execute(String input, S source) {
        Parse<S> parse = parse(input, source, false);
        if (parse == null || parse.node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return parse.node.getCommand().run(new CommandContext<>(source, parse.arguments));
    }

    /**
     * The suggestions of the argument being typed at the end of the input; none elsewhere.
     */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Parse<S> parse = parse(input, source, true);
        if (parse != null && parse.node instanceof RequiredArgumentBuilder<?> argument && argument.getSuggestionsProvider() != null) {
            return ((RequiredArgumentBuilder<S>) argument).getSuggestionsProvider().getSuggestions(new CommandContext<>(source, parse.arguments), new SuggestionsBuilder(input, parse.start));
        }
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    private record Parse<S>(ArgumentBuilder<S, ?> node, int start, Map<String, String> arguments) {}

    /**
     * The node that the whole input reaches, or null when a word matches nothing. An argument
     * left empty after a space counts only while suggesting.
     */
    private Parse<S> parse(String input, S source, boolean suggesting) {
        Map<String, String> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        int pos = 0;
        while (true) {
            int start = pos;
            int end = input.indexOf(' ', pos);
            String word = end < 0 ? input.substring(pos) : input.substring(pos, end);
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.getRequirement().test(source)) continue;
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next = child;
                    pos = end < 0 ? input.length() + 1 : end + 1;
                    break;
                }
                if (child instanceof RequiredArgumentBuilder<?> argument && (suggesting || pos < input.length())) {
                    arguments.put(argument.getName(), input.substring(pos));
                    next = child;
                    pos = input.length() + 1;
                    break;
                }
            }
            if (next == null) return null;
            if (pos > input.length() || (pos == input.length() && !suggesting)) return new Parse<>(next, start, arguments);
            children = next.getArguments();
        }
    }
}
