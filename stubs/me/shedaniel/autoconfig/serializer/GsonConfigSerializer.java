/*
 * Stand-in for Cloth Config's GsonConfigSerializer: reads config/<name>.json with Gson, and writes
 * the class's defaults there when the file is missing.
 */
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import net.fabricmc.loader.api.FabricLoader;

public class GsonConfigSerializer<T extends ConfigData> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path path;
    private final Class<T> configClass;

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.path = FabricLoader.getInstance().getConfigDir().resolve(definition.name() + ".json");
        this.configClass = configClass;
    }

    public T deserialize() {
        try {
            if (Files.exists(path)) return GSON.fromJson(Files.readString(path), configClass);
            T defaults = configClass.getDeclaredConstructor().newInstance();
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(defaults));
            return defaults;
        } catch (IOException | ReflectiveOperationException e) {
            // Failures surface as unchecked IllegalStateException; Cloth Config's serializer
            // throws its checked SerializationException.
            throw new IllegalStateException("Could not read " + path, e);
        }
    }
}
