/* Stand-in for Minecraft's permission levels: the server console is the owner, level 4. */
package net.minecraft.server.permissions;

public record Permissions(int level) {
    public static final Permissions COMMANDS_OWNER = new Permissions(4);

    public boolean hasPermission(Permissions required) {
        return level >= required.level;
    }
}
