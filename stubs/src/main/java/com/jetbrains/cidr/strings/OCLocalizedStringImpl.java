// Stand-in for the C/C++ language engine's PSI of one ".strings" entry: with no tree built it has no key or value.
package com.jetbrains.cidr.strings;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.OCLocalizedString;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCLocalizedStringImpl extends ASTWrapperPsiElement implements OCLocalizedString {
  public OCLocalizedStringImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable String getName() {
    return getKey();
  }

  @Override
  public @Nullable String getKey() {
    return null;
  }

  @Override
  public @Nullable String getValue() {
    return null;
  }
}
