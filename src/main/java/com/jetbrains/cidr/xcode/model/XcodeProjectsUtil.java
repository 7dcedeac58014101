package com.jetbrains.cidr.xcode.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

/**
 * The names Xcode gives the folders of a project in its derived data.
 */
public final class XcodeProjectsUtil {
  private XcodeProjectsUtil() {
  }

  /**
   * The project name as a folder name: spaces become underscores.
   */
  @NotNull
  public static String getEscapedProjectName(@NotNull String projectName) {
    return projectName.replace(' ', '_');
  }

  /**
   * The 28 letters that tell apart projects of one name at different paths: the two halves of the MD5
   * digest of the path, each read as an unsigned big-endian number and written with 14 letters a-z.
   */
  @NotNull
  public static String getUniqueProjectHash(@NotNull String path) {
    byte[] digest;
    try {
      digest = MessageDigest.getInstance("MD5").digest(path.getBytes(StandardCharsets.UTF_8));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    return toLetters(digest, 0) + toLetters(digest, 8);
  }

  @NotNull
  private static String toLetters(byte @NotNull [] digest, int offset) {
    long value = 0;
    for (int i = offset; i < offset + 8; i++) {
      value = (value << 8) | (digest[i] & 0xFF);
    }
    char[] result = new char[14];
    for (int i = 13; i >= 0; i--) {
      result[i] = (char)('a' + Long.remainderUnsigned(value, 26));
      value = Long.divideUnsigned(value, 26);
    }
    return new String(result);
  }
}
