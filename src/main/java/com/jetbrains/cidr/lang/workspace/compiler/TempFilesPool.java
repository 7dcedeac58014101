package com.jetbrains.cidr.lang.workspace.compiler;

import com.jetbrains.cidr.system.HostMachine;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Gives compilers the temporary files they feed their probes with, and takes them back.
 */
public interface TempFilesPool {
  TempFilesPool INSTANCE = new BaseTempFilesPool();

  @NotNull Path writeToTempFile(@NotNull HostMachine host,
                                @NotNull String fileText,
                                @NotNull Path tmpDir,
                                @NotNull String prefix,
                                @NotNull String suffix) throws IOException;

  void delete(@NotNull Path file);

  void clean();
}
