/*
 * Defines the custom payloads exchanged during configuration. They cover the server's offer of
 * file hashes, either over the game connection or with an external download session, plus the
 * client's answer, file data in chunks, a per-file error and an empty final marker. Each record
 * pairs a namespaced type id with a StreamCodec that writes its fields in the listed order. Writer
 * and reader must therefore keep the same field order and types.
 */
package com.ixrolio.easymodsync.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.NonNull;

public class SyncPackets {

    /**
     * Offers the tracked files as a map from a path relative to the game directory to its hash
     * string. It is sent when files travel over the game connection.
     */
    public record PromptPayload(Map<String, String> fileHashes) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PromptPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("easymodsync", "prompt"));

        /**
         * The map goes out as an entry count followed by UTF-8 key and value pairs, and is read
         * back into a HashMap, so entry order is not preserved.
         */
        public static final StreamCodec<FriendlyByteBuf, PromptPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8),
                PromptPayload::fileHashes,
                PromptPayload::new
        );
        @Override public @NonNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Offer used for the external HTTP transfer. It adds the session id and AES key that
     * ExternalFileServer checks and encrypts with, and the port that server listens on.
     */
    public record ExternalPromptPayload(String sessionId, byte[] aesKey, int port, Map<String, String> fileHashes) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ExternalPromptPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("easymodsync", "external_prompt"));
        /**
         * Encoding order is the session id, then the key bytes with a length prefix, then the port
         * as a fixed four-byte int, then the hash map. The constructor reference receives the
         * fields in that same order.
         */
        public static final StreamCodec<FriendlyByteBuf, ExternalPromptPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ExternalPromptPayload::sessionId,
                ByteBufCodecs.BYTE_ARRAY, ExternalPromptPayload::aesKey,
                ByteBufCodecs.INT, ExternalPromptPayload::port,
                ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8), ExternalPromptPayload::fileHashes,
                ExternalPromptPayload::new
        );
        @Override public @NonNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The client's answer: whether it accepted the offer and which of the offered paths it wants.
     */
    public record ResponsePayload(boolean accepted, List<String> requestedFiles) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ResponsePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("easymodsync", "response"));
        /**
         * list() wraps the string codec, so the paths are written as a count followed by each
         * string.
         */
        public static final StreamCodec<FriendlyByteBuf, ResponsePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ResponsePayload::accepted,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ResponsePayload::requestedFiles,
                ResponsePayload::new
        );
        @Override public @NonNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One piece of a file sent over the game connection. currentChunk and totalChunks let the
     * receiver tell when every piece of filePath has arrived.
     */
    public record FileChunkPayload(String filePath, byte[] data, int currentChunk, int totalChunks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FileChunkPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("easymodsync", "file_chunk"));
        public static final StreamCodec<FriendlyByteBuf, FileChunkPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, FileChunkPayload::filePath,
                ByteBufCodecs.BYTE_ARRAY, FileChunkPayload::data,
                ByteBufCodecs.INT, FileChunkPayload::currentChunk,
                ByteBufCodecs.INT, FileChunkPayload::totalChunks,
                FileChunkPayload::new
        );
        @Override public @NonNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Names a single file that could not be delivered, with no further detail.
     */
    public record FileErrorPayload(String filePath) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FileErrorPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("easymodsync", "file_error"));
        public static final StreamCodec<FriendlyByteBuf, FileErrorPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, FileErrorPayload::filePath,
                FileErrorPayload::new
        );
        @Override public @NonNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Has no fields. StreamCodec.unit writes no bytes and always decodes to that one instance, so
     * only the type id carries meaning.
     */
    public record FinalizePayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FinalizePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("easymodsync", "finalize"));
        public static final StreamCodec<FriendlyByteBuf, FinalizePayload> CODEC = StreamCodec.unit(new FinalizePayload());
        @Override public @NonNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
