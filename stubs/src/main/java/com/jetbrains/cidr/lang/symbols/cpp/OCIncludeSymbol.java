// Stand-in for the C/C++ language engine's OCIncludeSymbol: the symbol of an #include directive; here its include path and the file it resolves to.
package com.jetbrains.cidr.lang.symbols.cpp;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCIncludeSymbol {
  private final VirtualFile myTargetFile;

  private OCIncludeSymbol() {
    this(null);
  }

  public OCIncludeSymbol(@Nullable VirtualFile targetFile) {
    myTargetFile = targetFile;
  }

  /** The file the directive includes; null when it resolves to none. */
  public @Nullable VirtualFile getTargetFile() {
    return myTargetFile;
  }

  /** The path written in an include directive, and whether it stands in angle brackets. */
  public static final class IncludePath {
    private final String myPath;
    private final boolean myAngleBrackets;

    public IncludePath(@NotNull String path, boolean angleBrackets) {
      myPath = path;
      myAngleBrackets = angleBrackets;
    }
  }
}
