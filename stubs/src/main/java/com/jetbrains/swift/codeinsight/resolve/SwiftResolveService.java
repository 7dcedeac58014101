// Stand-in for the Swift language engine's SwiftResolveService: the project's Swift modules as the resolver sees them; the
// modules are built by the engine, so no module has symbols here.
package com.jetbrains.swift.codeinsight.resolve;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwiftResolveService {
  private static final SwiftResolveService INSTANCE = new SwiftResolveService();

  public static @NotNull SwiftResolveService getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** The top-level symbols of the named module in the configuration. */
  public @NotNull SwiftGlobalSymbols getGlobalSymbolsForModule(@Nullable OCResolveConfiguration configuration, @NotNull String moduleName) {
    return SwiftGlobalSymbols.EMPTY;
  }

  /** The configuration the file is resolved in: the file's active one. */
  public @Nullable OCResolveConfiguration getConfiguration(@NotNull com.intellij.psi.PsiFile file) {
    return com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil.getActiveConfiguration(file);
  }
}
