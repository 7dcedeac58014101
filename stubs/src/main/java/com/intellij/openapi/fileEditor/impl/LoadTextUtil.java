// Stand-in for the host platform's LoadTextUtil: decodes file bytes by the file's charset.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class LoadTextUtil {
  private LoadTextUtil() {
  }

  /**
   * The text of the bytes in the file's charset (UTF-8 when a UTF-8 byte order mark leads), the mark dropped.
   */
  public static @NotNull CharSequence getTextByBinaryPresentation(byte @NotNull [] bytes, @NotNull VirtualFile file) {
    if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
      return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
    }
    return new String(bytes, file.getCharset());
  }

  public static @NotNull CharSequence getTextByBinaryPresentation(byte @NotNull [] bytes, @NotNull java.nio.charset.Charset charset) {
    if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
      return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
    }
    return new String(bytes, charset);
  }

  public static @org.jetbrains.annotations.NotNull CharSequence loadText(@org.jetbrains.annotations.NotNull com.intellij.openapi.vfs.VirtualFile file) {
    try {
      return com.intellij.openapi.vfs.VfsUtilCore.loadText(file);
    }
    catch (java.io.IOException e) {
      return "";
    }
  }
}
