/*
 * Binds Java to the native compression library through JNA direct mapping, exposing buffer encode
 * and decode calls that take an algorithm code from the nested constants.
 */
package com.jetbrains.cidr.documentation.db;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class libcompression {
  static {
    // Registers the native methods below when the class is first initialized; if the library
    // cannot be loaded, initialization fails.
    Native.register("compression");
  }


  static native int compression_encode_buffer(byte[] dest_buffer, int dest_size,
                               byte[] src_buffer, int src_size,
                               Pointer aux_buffer, int algorithm);

  static native int compression_decode_buffer(byte[] dest_buffer, int dest_size,
                               byte[] src_buffer, int src_size,
                               Pointer aux_buffer, int algorithm);

  /**
   * Algorithm codes passed as the last argument of both native calls.
   */
  interface compression_algorithm {
    int COMPRESSION_LZ4 = 0x100;
    int COMPRESSION_ZLIB = 0x205;
    int COMPRESSION_LZMA = 0x306;
    int COMPRESSION_LZ4_RAW = 0x101;
    int COMPRESSION_LZFSE = 0x801;
  }
}
