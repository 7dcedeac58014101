// Stand-in for the host platform's TokenWrapper: a token type that carries the text of one token.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class TokenWrapper extends IElementType {
  public TokenWrapper(@NotNull IElementType delegate, @NotNull CharSequence value) {
    super(delegate.toString());
  }
}
