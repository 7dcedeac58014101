// Stand-in for the C/C++ language engine's OCIncludeHelpers: include resolution of the preprocessor and the completion choice of include helpers.
package com.jetbrains.cidr.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfiguration;
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCIncludeHelpers {
  private OCIncludeHelpers() {
  }

  public enum ShowInCompletion { DEFAULT, DON_NOT_SHOW }

  /** The header an include path resolves to; without the preprocessor engine none is found. */
  public static @Nullable VirtualFile resolveIncludedFile(@NotNull OCResolveRootAndConfiguration rootAndConfiguration,
                                                          @Nullable VirtualFile targetFile,
                                                          @NotNull OCIncludeSymbol.IncludePath path,
                                                          @NotNull Project project) {
    return null;
  }
}
