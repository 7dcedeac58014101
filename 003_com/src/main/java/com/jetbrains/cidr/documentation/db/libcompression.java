/*
 * Binds the native "compression" library through JNA, exposing one-shot buffer encode and decode
 * calls and a set of algorithm constants. INSTANCE uses direct mapping, with native methods
 * registered on libcompressionDirect, when JnaLoader reports support, and otherwise an interface
 * proxy from Native.load. Callers pass one of the constants as the last argument of either call.
 */
package com.jetbrains.cidr.documentation.db;

import com.intellij.jna.JnaLoader;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface libcompression extends Library {
    interface compression_algorithm {
        int COMPRESSION_LZ4 = 0x100;
        int COMPRESSION_ZLIB = 0x205;
        int COMPRESSION_LZMA = 0x306;
        int COMPRESSION_LZ4_RAW = 0x101;
        int COMPRESSION_LZFSE = 0x801;
    }

    /**
     * Chosen once, when the interface is initialized; the direct branch depends on the
     * registration done in libcompressionDirect's static block.
     */
    libcompression INSTANCE = JnaLoader.supportsDirectMapping ? new libcompressionDirect() :
        (libcompression) Native.load("compression", libcompression.class);

    int compression_decode_buffer(byte[] destBuffer, int destSize, byte[] srcBuffer, int srcSize, Pointer scratchSize, int algorithm);
    int compression_encode_buffer(byte[] destBuffer, int destSize, byte[] srcBuffer, int srcSize, Pointer scratchSize, int algorithm);

    final class libcompressionDirect implements libcompression {
        static {
            // Runs on first use of the class and links each native method here to the library
            // symbol with the same name.
            Native.register(libcompressionDirect.class, "compression");
        }

        @Override
        public native int compression_decode_buffer(byte[] destBuffer, int destSize, byte[] srcBuffer, int srcSize, Pointer scratchSize, int algorithm);

        @Override
        public native int compression_encode_buffer(byte[] destBuffer, int destSize, byte[] srcBuffer, int srcSize, Pointer scratchSize, int algorithm);
    }
}
