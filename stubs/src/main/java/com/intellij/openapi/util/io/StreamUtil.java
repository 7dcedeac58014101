// Stand-in for the host platform's StreamUtil: reading whole streams.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class StreamUtil {
  private StreamUtil() {
  }

  public static @NotNull String readText(@NotNull Reader reader) throws IOException {
    StringBuilder result = new StringBuilder();
    char[] buffer = new char[8192];
    int n;
    while ((n = reader.read(buffer)) > 0) {
      result.append(buffer, 0, n);
    }
    return result.toString();
  }

  public static byte @NotNull [] readBytes(@NotNull InputStream stream) throws IOException {
    return stream.readAllBytes();
  }
}
