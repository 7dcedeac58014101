// Stand-in for the C/C++ language engine's ClangParser: the light parser; it puts every token flat under the file node.
package com.jetbrains.cidr.lang.daemon.clang.clangd.language;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class ClangParser implements PsiParser {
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
