// Stand-in for the C/C++ language engine's OCIncludeSymbol: the symbol of an #include directive; here only its include path.
package com.jetbrains.cidr.lang.symbols.cpp;

import org.jetbrains.annotations.NotNull;

public final class OCIncludeSymbol {
  private OCIncludeSymbol() {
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
