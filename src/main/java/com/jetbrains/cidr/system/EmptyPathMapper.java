package com.jetbrains.cidr.system;

import com.intellij.util.PathMapper;
import org.jetbrains.annotations.NotNull;

/**
 * The path mapper of a host whose paths are the local ones: every path stays as it is.
 */
public final class EmptyPathMapper implements PathMapper {
  public static final EmptyPathMapper INSTANCE = new EmptyPathMapper();

  private EmptyPathMapper() {
  }

  @Override
  public boolean isEmpty() {
    return true;
  }

  @Override
  public boolean canReplaceLocal(@NotNull String localPath) {
    return false;
  }

  @Override
  public @NotNull String convertToLocal(@NotNull String remotePath) {
    return remotePath;
  }

  @Override
  public boolean canReplaceRemote(@NotNull String remotePath) {
    return false;
  }

  @Override
  public @NotNull String convertToRemote(@NotNull String localPath) {
    return localPath;
  }
}
