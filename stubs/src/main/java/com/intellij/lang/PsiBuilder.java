// Stand-in for the host platform's PsiBuilder: the token stream a parser reads and marks up into a tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiBuilder {
  @NotNull Marker mark();

  boolean eof();

  @Nullable IElementType getTokenType();

  /** The text of the current token; null at the end, or where a builder keeps no texts. */
  default @Nullable String getTokenText() {
    return null;
  }

  void advanceLexer();

  void error(@NotNull String messageText);

  @NotNull ASTNode getTreeBuilt();

  interface Marker {
    void done(@NotNull IElementType type);

    void drop();
  }
}
