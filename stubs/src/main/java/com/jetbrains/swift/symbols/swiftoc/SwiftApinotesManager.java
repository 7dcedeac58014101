// Stand-in for the Swift language engine's SwiftApinotesManager: the Objective-C types Swift types are bridged to, read from
// the SDK's API notes; no API notes are read here, so no type has a bridge.
package com.jetbrains.swift.symbols.swiftoc;

import com.intellij.openapi.project.Project;
import com.jetbrains.swift.symbols.SwiftTypeSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwiftApinotesManager {
  private static final SwiftApinotesManager INSTANCE = new SwiftApinotesManager();

  public static @NotNull SwiftApinotesManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @Nullable OCSwiftTranslateResult getObjcBridge(@NotNull SwiftTypeSymbol typeSymbol) {
    return null;
  }
}
