// Stand-in for the Swift language engine's SwiftBridgingUtil: the names of the Objective-C interface header and the module a configuration's Swift code makes; the engine computes them, none here.
package com.jetbrains.swift.bridging;

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwiftBridgingUtil {
  private SwiftBridgingUtil() {
  }

  public static @Nullable String getSwiftInterfaceHeaderName(@NotNull OCResolveConfiguration configuration) {
    return null;
  }

  public static @Nullable String getProductModuleName(@NotNull OCResolveConfiguration configuration) {
    return null;
  }
}
