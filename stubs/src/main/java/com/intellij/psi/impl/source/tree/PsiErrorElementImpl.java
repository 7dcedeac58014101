// Stand-in for the host platform's PsiErrorElementImpl: the error node a parser's builder makes, whose element is a PsiErrorElement.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.TokenType;
import org.jetbrains.annotations.NotNull;

/**
 * An error node keeping its PsiErrorElement in a lazily made wrapper; the platform's
 * PsiErrorElementImpl is itself that element.
 */
public class PsiErrorElementImpl extends CompositeElement {
  private final String myErrorDescription;
  private PsiElement myPsi;

  public PsiErrorElementImpl(@NotNull String errorDescription) {
    super(TokenType.ERROR_ELEMENT);
    myErrorDescription = errorDescription;
  }

  public @NotNull String getErrorDescription() {
    return myErrorDescription;
  }

  @Override
  public PsiElement getPsi() {
    if (myPsi == null) myPsi = new Element();
    return myPsi;
  }

  private final class Element extends ASTWrapperPsiElement implements PsiErrorElement {
    Element() {
      super(PsiErrorElementImpl.this);
    }

    @Override
    public @NotNull String getErrorDescription() {
      return myErrorDescription;
    }
  }
}
