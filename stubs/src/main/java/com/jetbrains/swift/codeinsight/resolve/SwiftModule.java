// Stand-in for the Swift language engine's SwiftModule: a Swift module (a source target, a library or a framework) and its files.
package com.jetbrains.swift.codeinsight.resolve;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SwiftModule {
  /** The module's name, as imported. */
  @NotNull String getName();

  /** The files the module consists of. */
  @NotNull List<VirtualFile> getFiles();

  /** Whether the module is built from the project's sources rather than read from a library. */
  default boolean isSourceModule() {
    return false;
  }

  /** The resolve configuration the module is read or built for. */
  @NotNull OCResolveConfiguration getConfiguration();

  /** The Objective-C headers the module's Swift code sees through its bridging header. */
  default @NotNull List<VirtualFile> getBridgingHeaders() {
    return List.of();
  }

  /** The symbols the bridging headers give the module's Swift code. */
  default @NotNull SwiftGlobalSymbols buildBridgedSymbols() {
    return SwiftGlobalSymbols.EMPTY;
  }
}
