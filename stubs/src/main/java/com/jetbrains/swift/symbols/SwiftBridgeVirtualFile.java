// Stand-in for the Swift language engine's SwiftBridgeVirtualFile: the generated header that shows Swift declarations to Objective-C.
package com.jetbrains.swift.symbols;

import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;

public class SwiftBridgeVirtualFile extends LightVirtualFile {
  public SwiftBridgeVirtualFile(@NotNull String name, @NotNull CharSequence text) {
    super(name, (com.intellij.openapi.fileTypes.FileType)null, text);
  }
}
