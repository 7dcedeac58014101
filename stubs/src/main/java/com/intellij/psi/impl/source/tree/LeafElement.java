// Stand-in for the host platform's LeafElement: a syntax tree node holding the text of one token.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class LeafElement extends TreeElement {
  private String myText;

  public LeafElement(@NotNull IElementType type, @NotNull CharSequence text) {
    super(type);
    myText = text.toString();
  }

  @Override
  public @NotNull String getText() {
    return myText;
  }

  public @NotNull LeafElement replaceWithText(@NotNull String newText) {
    myText = newText;
    return this;
  }
}
