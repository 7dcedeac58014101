// Stand-in for the C/C++ language engine's OCLightParser: builds the root node over all tokens, with no inner structure.
package com.jetbrains.cidr.lang.light.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class OCLightParser implements PsiParser {
  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    while (!builder.eof()) {
      builder.advanceLexer();
    }
    marker.done(root);
    return builder.getTreeBuilt();
  }
}
