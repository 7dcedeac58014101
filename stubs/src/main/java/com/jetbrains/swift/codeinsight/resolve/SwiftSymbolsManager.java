// Stand-in for the Swift language engine's SwiftSymbolsManager: the project's Swift symbols and the context they are resolved in.
package com.jetbrains.swift.codeinsight.resolve;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.jetbrains.swift.codeinsight.resolve.recursive.RecursiveResolveContext;
import org.jetbrains.annotations.NotNull;

public final class SwiftSymbolsManager {
  private static final Key<SwiftSymbolsManager> KEY = Key.create("SwiftSymbolsManager");

  private final RecursiveResolveContext myContext = new RecursiveResolveContext();

  public static @NotNull SwiftSymbolsManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      SwiftSymbolsManager manager = project.getUserData(KEY);
      if (manager == null) project.putUserData(KEY, manager = new SwiftSymbolsManager());
      return manager;
    }
  }

  /** The shared resolve context; the engine gives a fresh one for incomplete code, one context serves here. */
  public @NotNull RecursiveResolveContext getResolveContext(boolean incompleteCode) {
    return myContext;
  }

  /** Whether the symbols are built; no engine builds any here, so there is nothing to wait for. */
  public boolean isUpToDate() {
    return true;
  }
}
