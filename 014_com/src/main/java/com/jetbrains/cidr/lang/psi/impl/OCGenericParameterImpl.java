/*
 * Represents a generic parameter in the syntax tree. Its name is read from, and renamed through,
 * its IDENTIFIER child token. Its symbol is rebuilt on every request by a builder driver made for
 * this node and its containing file. The declaration context given to that driver uses the
 * generic-parameter kind and is scoped to the nearest enclosing class declaration.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCGenericParameter;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;
import com.jetbrains.cidr.lang.symbols.BuilderDriverBase;
import com.jetbrains.cidr.lang.symbols.OCBuilderDriver;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.objc.OCGenericParameterSymbol;
import com.jetbrains.cidr.lang.util.OCElementUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCGenericParameterImpl extends OCElementBase implements OCGenericParameter {
  public OCGenericParameterImpl(@NotNull final ASTNode node) {
    super(node);
  }

  @Override
  public PsiElement getNameIdentifier() {
    // Returns the first IDENTIFIER child, or null when the parameter has none; getName then also
    // yields null.
    return findChildByType(OCTokenTypes.IDENTIFIER);
  }

  @Override
  public void accept(@NotNull OCVisitor visitor) {
    visitor.visitGenericParameter(this);
  }

  @Override
  public String getName() {
    PsiElement nameIdentifier = getNameIdentifier();
    return nameIdentifier == null ? null : nameIdentifier.getText();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    // Swaps the current identifier token for one built from the new name, then returns this same
    // element.
    OCElementUtil.replaceWithIdentifier(getNameIdentifier(), name, this);
    return this;
  }

  @Override
  public OCGenericParameterSymbol getSymbol() {
    // Nothing is cached here, so each call builds a fresh symbol through getLocalSymbol.
    return getLocalSymbol();
  }

  @Override
  @Nullable
  public OCGenericParameterSymbol getLocalSymbol() {
    // The driver is bound to this node and its containing file, and the same node is then passed
    // back in for processing.
    OCBuilderDriver<ASTNode> builderDriver = OCBuilderDriver.createForASTNode(getNode(), getContainingOCFile());
    return builderDriver.processGenericParameter(this.getNode(), getDeclarationContext());
  }

  @NotNull
  private BuilderDriverBase.DeclarationContext getDeclarationContext() {
    // The scope is the nearest enclosing class declaration context, which may be null at the
    // outermost level.
    PsiElement scope = PsiTreeUtil.getContextOfType(this, OCClassDeclaration.class);

    // Besides the kind and scope, this element is passed as the declaring element, with the final
    // flag set to false.
    return new BuilderDriverBase.DeclarationContext<>(OCSymbolKind.GENERIC_PARAMETER, scope, null, null, this, false);
  }
}
