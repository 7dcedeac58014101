package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes property lists. The static readers tell the format (XML, binary "bplist00" or
 * the old ASCII/OpenStep form) from the content.
 */
public interface PlistDriver {
  @NotNull
  Plist read(@NotNull InputStream stream) throws IOException, InvalidSpecException;

  void write(@NotNull Plist plist, @NotNull OutputStream stream) throws IOException;

  @NotNull
  static Plist readAnyFormat(@NotNull File file) throws IOException, InvalidSpecException {
    return readAnyFormat(java.nio.file.Files.readAllBytes(file.toPath()));
  }

  @NotNull
  static Plist readAnyFormat(@NotNull InputStream stream) throws IOException, InvalidSpecException {
    return readAnyFormat(stream.readAllBytes());
  }

  @NotNull
  static Plist readAnyFormat(byte @NotNull [] bytes) throws IOException, InvalidSpecException {
    return forContent(bytes).read(new ByteArrayInputStream(bytes));
  }

  /**
   * The plist of the file, or null (logged) when it cannot be read or parsed.
   */
  @Nullable
  static Plist readAnyFormatSafe(@NotNull File file) {
    try {
      return readAnyFormat(file);
    }
    catch (IOException | RuntimeException e) {
      XCLog.LOG.warn("Cannot read plist " + file + ": " + e.getMessage());
      return null;
    }
  }

  @Nullable
  static Plist readAnyFormatSafe(@NotNull InputStream stream) {
    try {
      return readAnyFormat(stream);
    }
    catch (IOException | RuntimeException e) {
      XCLog.LOG.warn("Cannot read plist: " + e.getMessage());
      return null;
    }
  }

  /**
   * The driver for the format of the content: binary when it starts with "bplist", XML when its
   * first non-blank character is '<', else ASCII.
   */
  @NotNull
  static PlistDriver forContent(byte @NotNull [] bytes) {
    if (BinaryPlistDriver.isBinaryPlist(bytes)) return new BinaryPlistDriver();
    String head = new String(bytes, 0, Math.min(bytes.length, 256), StandardCharsets.UTF_8);
    for (int i = 0; i < head.length(); i++) {
      char c = head.charAt(i);
      if (c == '\uFEFF' || Character.isWhitespace(c)) continue;
      return c == '<' ? new XMLPlistDriver() : new AsciiPlistDriver();
    }
    return new XMLPlistDriver();
  }
}
