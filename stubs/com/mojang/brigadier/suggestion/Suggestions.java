/*
 * Stand-in for Brigadier's Suggestions: each suggestion with the position it replaces from, each
 * text once, in order.
 */
package com.mojang.brigadier.suggestion;

import java.util.Comparator;
import java.util.List;

public record Suggestions(List<Suggestion> list) {
    public Suggestions {
        list = list.stream().distinct().sorted(Comparator.comparing(Suggestion::text)).toList();
    }

    public List<Suggestion> getList() {
        return list;
    }

    public record Suggestion(int start, String text) {
        /**
         * The input with this suggestion in place of what follows its start.
         */
        public String apply(String input) {
            return input.substring(0, start) + text;
        }
    }
}
