// Stand-in for the host platform's ICodeFragmentElementType: the root type of a code fragment, which parses its own text.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.tree.IFileElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ICodeFragmentElementType extends IFileElementType {
  private final Language myLanguage;

  public ICodeFragmentElementType(@NotNull String debugName, @NotNull Language language, @SuppressWarnings("unused") boolean register) {
    super(debugName, language);
    myLanguage = language;
  }

  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  /** The tree of the chameleon's text; a subclass parses it. */
  public @Nullable ASTNode parseContents(@NotNull ASTNode chameleon) {
    return null;
  }
}
