// Stand-in for the C/C++ language engine's OCParser: how the engine parses a file.
package com.jetbrains.cidr.lang.parser;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class OCParser {
  private OCParser() {
  }

  /** Whether the file was parsed in the engine's simplified mode; without the engine no file is. */
  public static boolean isSimplifiedParsingMode(@Nullable PsiFile file) {
    return false;
  }
}
