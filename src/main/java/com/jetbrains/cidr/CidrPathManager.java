package com.jetbrains.cidr;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.system.CpuArch;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the tools and documents that ship with the IDE lie: under its home (the idea.home.path
 * property), in bin/ and docs/, per platform in &lt;os&gt;/&lt;arch&gt; directories.
 */
public final class CidrPathManager {
  private CidrPathManager() {
  }

  public static @NotNull Path getHomePath() {
    return Path.of(System.getProperty("idea.home.path", "."));
  }

  private static @NotNull String platformDir() {
    String os = SystemInfo.isWindows ? "win" : SystemInfo.isMac ? "mac" : "linux";
    String arch = CpuArch.CURRENT == CpuArch.ARM64 ? "aarch64" : "x64";
    return os + "/" + arch;
  }

  /** "&lt;os&gt;/&lt;arch&gt;/name", with .exe on Windows unless the name is a directory. */
  public static @NotNull String getPlatformRelativePath(@NotNull String name, boolean isDirectory) {
    return platformDir() + "/" + name + (SystemInfo.isWindows && !isDirectory ? ".exe" : "");
  }

  public static @NotNull String getPlatformRelativePath(@NotNull String name) {
    return getPlatformRelativePath(name, false);
  }

  /**
   * The shipped binary at bin/relativePath under the home; when it is not there, the alternative
   * path (when given) under bin.
   */
  public static @NotNull Path getBinPath(@NotNull Class<?> requestor, @NotNull String devRelativePath, @NotNull String relativePath,
                                         @Nullable String alternativePath) {
    Path path = getHomePath().resolve("bin").resolve(relativePath);
    if (!Files.exists(path) && alternativePath != null) {
      Path alternative = getHomePath().resolve("bin").resolve(alternativePath);
      if (Files.exists(alternative)) return alternative;
    }
    return path;
  }

  public static @NotNull Path getDocsPath(@NotNull Class<?> requestor, @NotNull String devRelativePath, @NotNull String relativePath) {
    return getHomePath().resolve("docs").resolve(relativePath);
  }

  /** The platform relative path of name inside the directory subDir: "&lt;os&gt;/&lt;arch&gt;/subDir/name". */
  public static @NotNull String getPlatformRelativePath(@NotNull String subDir, @NotNull String name) {
    return getPlatformRelativePath(subDir + "/" + name);
  }

  /** The root of the source tree the test data lies in: the home path in a development layout. */
  public static @NotNull String getCidrSourcesRoot() {
    return getHomePath().toString();
  }

  public static @NotNull java.io.File getBinFile(@NotNull Class<?> requestor, @NotNull String devRelativePath, @NotNull String relativePath,
                                                 @Nullable String alternativePath) {
    return getBinPath(requestor, devRelativePath, relativePath, alternativePath).toFile();
  }
}
