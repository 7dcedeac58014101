// Stand-in for the host platform's IoTestUtil: file system helpers for tests.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class IoTestUtil {
  private IoTestUtil() {
  }

  public static @NotNull File createSymLink(@NotNull String target, @NotNull String link) {
    try {
      return Files.createSymbolicLink(Paths.get(link), Paths.get(target)).toFile();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
