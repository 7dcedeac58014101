/*
 * Pairs a line and column range with its replacement text, built from parts or from an lsp4j
 * TextEdit. The range comes in as given, with no validity check.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.eclipse.lsp4j.TextEdit;
import org.jetbrains.annotations.NotNull;

/**
 * One edit clangd proposes: the text that replaces a range.
 */
public final class ClangLineColReplace {
  @NotNull private final ClangLineColRange myRange;
  @NotNull private final String myReplace;

  public ClangLineColReplace(@NotNull ClangLineColRange range, @NotNull String replace) {
    myRange = range;
    myReplace = replace;
  }

  public ClangLineColReplace(@NotNull TextEdit edit) {
    // Converts the edit's range through ClangLineColRange; its new text becomes the replacement
    // string unchanged.
    this(new ClangLineColRange(edit.getRange()), edit.getNewText());
  }

  @NotNull
  public ClangLineColRange getRange() {
    return myRange;
  }

  @NotNull
  public String getReplace() {
    return myReplace;
  }

  @Override
  public String toString() {
    // Prints, for example, "[1:0, 1:3) -> 'foo'"; an empty replacement shows as '', which is a
    // deletion.
    return myRange + " -> '" + myReplace + "'";
  }
}
