/*
 * Stand-in for Minecraft's ByteBufCodecs. Lengths and counts go out as four-byte ints, strings as
 * their UTF-8 bytes.
 */
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    /**
     * The length goes out as a four-byte int with no size limit; Minecraft writes a VarInt and
     * bounds the length on read.
     */
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((buf, bytes) -> buf.writeInt(bytes.length).writeBytes(bytes), buf -> {
        byte[] bytes = new byte[buf.readInt()];
        buf.readBytes(bytes);
        return bytes;
    });
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, text) -> BYTE_ARRAY.encode(buf, text.getBytes(StandardCharsets.UTF_8)),
            buf -> new String(BYTE_ARRAY.decode(buf), StandardCharsets.UTF_8));

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, map) -> {
            List<Map.Entry<K, V>> entries = List.copyOf(map.entrySet());
            // A fixed four-byte count, where Minecraft writes a VarInt.
            buf.writeInt(entries.size());
            for (Map.Entry<K, V> entry : entries) {
                keyCodec.encode(buf, entry.getKey());
                valueCodec.encode(buf, entry.getValue());
            }
        }, buf -> {
            int size = buf.readInt();
            M map = factory.apply(size);
            for (int i = 0; i < size; i++) {
                map.put(keyCodec.decode(buf), valueCodec.decode(buf));
            }
            return map;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of((buf, list) -> {
            buf.writeInt(list.size());
            list.forEach(value -> codec.encode(buf, value));
        }, buf -> {
            int size = buf.readInt();
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(codec.decode(buf));
            }
            return list;
        });
    }
}
