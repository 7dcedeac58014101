/*
 * writeToTempFile ignores the host and delegates to the static createTempFile, so each request
 * gets its own file on the local file system. Because the pool keeps no files, clean has nothing
 * to do.
 */
package com.jetbrains.cidr.lang.workspace.compiler;

import com.jetbrains.cidr.system.HostMachine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

// Pool that writes a new temp file for every request and deletes it when it is handed back.
public class BaseTempFilesPool implements TempFilesPool {
  @Override
  public @NotNull Path writeToTempFile(@NotNull HostMachine host,
                                       @NotNull String fileText,
                                       @NotNull Path tmpDir,
                                       @NotNull String prefix,
                                       @NotNull String suffix) throws IOException {
    return createTempFile(fileText, tmpDir, prefix, suffix);
  }

  @Override
  public void delete(@NotNull Path file) {
    try {
      // A file that is already gone is not an error, and other I/O failures are dropped so callers
      // never see them.
      Files.deleteIfExists(file);
    }
    catch (IOException ignored) {
    }
  }

  @Override
  public void clean() {
  }

  public static @NotNull Path createTempFile(@NotNull String fileText,
                                             @NotNull Path tmpDir,
                                             @NotNull String prefix,
                                             @NotNull String suffix) throws IOException {
    // Creates tmpDir and its parents when absent, since Files.createTempFile fails on a missing
    // directory.
    Files.createDirectories(tmpDir);
    // The name is the prefix, a generated unique part, then the suffix.
    Path file = Files.createTempFile(tmpDir, prefix, suffix);
    // Written as UTF-8 whatever the platform default charset.
    Files.writeString(file, fileText, StandardCharsets.UTF_8);
    return file;
  }
}
