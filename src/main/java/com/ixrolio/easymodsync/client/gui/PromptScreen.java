/*
 * Asks the player to accept server-supplied files before joining and shows a warning about
 * trusting them. Download only runs the confirm callback and leaves any screen change to it.
 * Disconnect runs the decline callback, then returns to the parent screen. Esc is disabled, so the
 * player must pick one of the two buttons.
 */
package com.ixrolio.easymodsync.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.NonNull;

public class PromptScreen extends Screen {

    private final Screen parent;
    private final Runnable onConfirm;
    private final Runnable onDecline;
    private final List<String> missingFiles;
    
    private static final Identifier SYNC_ALLAY_TEXTURE =
            Identifier.fromNamespaceAndPath("easymodsync", "textures/gui/sync_allay.png");

    public PromptScreen(Screen parent, List<String> missingFiles, Runnable onConfirm, Runnable onDecline) {
        super(Component.literal("Required Server Files"));
        this.parent = parent;
        this.missingFiles = missingFiles;
        this.onConfirm = onConfirm;
        this.onDecline = onDecline;
    }

    @Override
    protected void init() {
        int midX = this.width / 2;
        int midY = this.height / 2;

        // No screen change happens here; whatever onConfirm does decides what is shown next.
        this.addRenderableWidget(Button.builder(
                Component.literal("Download"),
                (button) -> onConfirm.run()
        ).bounds(midX - 105, midY + 25, 100, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("Disconnect"),
                (button) -> {
                    onDecline.run();
                    // The decline callback runs before the parent screen is restored.
                    this.minecraft.gui.setScreen(parent);
                }
        ).bounds(midX + 5, midY + 25, 100, 20).build());
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        
        int midX = this.width / 2;
        int midY = this.height / 2;
        
        // Uses the same icon position as the progress screen, 80px above centre.
        graphics.blit(RenderPipelines.GUI_TEXTURED, SYNC_ALLAY_TEXTURE, midX - 29 / 2, midY - 80, 0, 0, 29, 23, 29, 23);
        
        // The three lines sit at fixed offsets above the buttons, which start at midY + 25.
        graphics.centeredText(this.font, Component.literal("This server requires additional files to join, press Download to proceed."), midX, midY - 30, 0xFFFFFFFF);
        graphics.centeredText(this.font, Component.literal("WARNING: The files sent by a server are solely their responsibility"), midX, midY - 15, 0xFFFFAA00);
        graphics.centeredText(this.font, Component.literal("and these files may have nefarious functions, make sure you trust the source!"), midX, midY - 5, 0xFFFFAA00);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
