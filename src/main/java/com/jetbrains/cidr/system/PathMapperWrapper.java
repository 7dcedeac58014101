package com.jetbrains.cidr.system;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.PathMapper;
import org.jetbrains.annotations.NotNull;

/**
 * A path mapper for a Windows machine: local paths are given to the original mapper with forward slashes, since its
 * mappings hold them so, and the local paths it gives back get the system's separators.
 */
public final class PathMapperWrapper implements PathMapper {
  private final @NotNull PathMapper myOriginal;

  public PathMapperWrapper(@NotNull PathMapper original) {
    myOriginal = original;
  }

  /** The mapper wrapped when this machine runs Windows; else the mapper itself. */
  public static @NotNull PathMapper wrapOnWindows(@NotNull PathMapper mapper) {
    return SystemInfo.isWindows && !(mapper instanceof PathMapperWrapper) ? new PathMapperWrapper(mapper) : mapper;
  }

  public @NotNull PathMapper getOriginal() {
    return myOriginal;
  }

  @Override
  public boolean isEmpty() {
    return myOriginal.isEmpty();
  }

  @Override
  public boolean canReplaceLocal(@NotNull String localPath) {
    return myOriginal.canReplaceLocal(FileUtil.toSystemIndependentName(localPath));
  }

  @Override
  public @NotNull String convertToLocal(@NotNull String remotePath) {
    return FileUtil.toSystemDependentName(myOriginal.convertToLocal(remotePath));
  }

  @Override
  public boolean canReplaceRemote(@NotNull String remotePath) {
    return myOriginal.canReplaceRemote(remotePath);
  }

  @Override
  public @NotNull String convertToRemote(@NotNull String localPath) {
    return myOriginal.convertToRemote(FileUtil.toSystemIndependentName(localPath));
  }
}
