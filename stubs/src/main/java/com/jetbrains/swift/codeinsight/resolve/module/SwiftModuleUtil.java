// Stand-in for the Swift language engine's SwiftModuleUtil: without the Swift engine no file is a generated module interface.
package com.jetbrains.swift.codeinsight.resolve.module;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class SwiftModuleUtil {
  private SwiftModuleUtil() {
  }

  public static boolean isModuleFile(@NotNull VirtualFile file) {
    return false;
  }

  /** The name of the module a generated module file belongs to. */
  public static @NotNull String getModuleName(@NotNull VirtualFile file) {
    return file.getName();
  }

  /** The SDK a generated module file was read for; none is generated here. */
  public static @org.jetbrains.annotations.Nullable SdkInfo getSdkInfo(@NotNull VirtualFile file) {
    return null;
  }

  public static @NotNull String getModulePresentableText(@NotNull VirtualFile file) {
    return file.getName();
  }
}
