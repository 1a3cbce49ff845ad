/* Stand-in for Cloth Config's AutoConfig: loads each registered config class once through its serializer. */
package me.shedaniel.autoconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new ConcurrentHashMap<>();

    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, BiFunction<Config, Class<T>, GsonConfigSerializer<T>> serializerFactory) {
        GsonConfigSerializer<T> serializer = serializerFactory.apply(configClass.getAnnotation(Config.class), configClass);
        ConfigHolder<T> holder = new ConfigHolder<>(serializer.deserialize());
        // Re-registering replaces the holder; AutoConfig throws.
        HOLDERS.put(configClass, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        // An unregistered class gives null here; Cloth Config's AutoConfig throws.
        return (ConfigHolder<T>) HOLDERS.get(configClass);
    }
}
