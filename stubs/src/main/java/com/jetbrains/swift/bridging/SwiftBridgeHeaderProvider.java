// Stand-in for the Swift language engine's SwiftBridgeHeaderProvider: the generated <Module>-Swift.h headers that show
// Swift code to Objective-C.
package com.jetbrains.swift.bridging;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwiftBridgeHeaderProvider {
  private SwiftBridgeHeaderProvider() {
  }

  /** The generated header; the Swift compiler generates them, and none is generated here. */
  public static @Nullable VirtualFile getBridgeHeaderFile(@NotNull String fileName, @Nullable OCResolveConfiguration configuration) {
    return null;
  }
}
