/*
 * Stand-in for Minecraft's GuiGraphicsExtractor. It draws nothing: it records, in order, the texts
 * and textures it is asked to draw, so that a screen can be read as text.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    public final List<Drawn> drawn = new ArrayList<>();

    /**
     * A text, or a texture as its id and drawn size, at its left edge.
     */
    public record Drawn(String what, int x, int y) {}

    /**
     * What the screen draws in one frame, in order.
     */
    public static List<Drawn> extract(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0);
        return graphics.drawn;
    }

    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add(new Drawn("<" + texture + " " + width + "x" + height + ">", x, y));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        drawn.add(new Drawn(text.getString(), x - font.width(text.getString()) / 2, y));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn(text.getString(), x, y));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}
