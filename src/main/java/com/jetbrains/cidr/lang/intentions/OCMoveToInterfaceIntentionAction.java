/*
 * Offers an editor intention that moves the Objective-C method or property under the caret into
 * its class interface, reusing the declare-members handler. The availability check and the parent
 * lookup both find their member through locateCandidate, which works from the caret offset.
 * evaluateActionContext keeps the context the base handler builds and only sets its target to the
 * interface.
 */
package com.jetbrains.cidr.lang.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.generate.handlers.OCDeclareActionContext;
import com.jetbrains.cidr.lang.generate.handlers.OCDeclareMembersHandler;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCMethod;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.util.OCElementUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCMoveToInterfaceIntentionAction
  extends OCDeclareMembersHandler
  implements IntentionAction
{
  @NotNull
  @Override
  public String getText()
  {
    return "Move to interface";
  }

  @NotNull
  @Override
  public String getFamilyName()
  {
    // The family name is the same fixed text that the intention shows.
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file)
  {
    // The intention is offered only when a member is found under the caret, its parent is an
    // interface symbol, it lies in project sources, and the parent's category name equals the
    // empty string.
    final OCMemberSymbol member = locateCandidate(project, editor, file);
    return member != null &&
           member.getParent() instanceof OCInterfaceSymbol &&
           OCSearchScope.isInProjectSources(member, project) &&
           "".equals(member.getParent().getCategoryName());
  }

  @NotNull
  @Override
  protected OCDeclareActionContext evaluateActionContext(final OCClassSymbol parent,
                                                         @NotNull final PsiElement element)
  {
    // The base handler builds the context, and only its target is overwritten here.
    final OCDeclareActionContext result = super.evaluateActionContext(parent, element);
    result.setTarget(OCDeclareActionContext.Target.INTERFACE);
    return result;
  }

  @Override
  protected boolean enableChooseDialog(final Collection<OCMemberSymbol> candidates)
  {
    // Returns false whatever candidates are passed, so this action never asks for the chooser
    // dialog.
    return false;
  }

  @Nullable
  @Override
  protected OCMemberSymbol locateCandidate(@NotNull final Project project,
                                           final Editor editor,
                                           final PsiFile file)
  {
    final PsiElement elt = file.findElementAt(editor.getCaretModel().getOffset());
    // With strict set to false, the element at the caret can itself be the method. The upward
    // search stops at a block statement, so a caret inside a method body finds no method here.
    final OCMethod method = PsiTreeUtil.getParentOfType(elt, OCMethod.class, false, OCBlockStatement.class);
    if (method != null) {
      return method.getSymbol();
    } else {
      // Only property symbols are returned from a declarator; any other symbol falls through to
      // null.
      final OCDeclarator declarator = OCElementUtil.getAdjacentParentOfType(elt, OCDeclarator.class);
      if (declarator != null) {
        final OCSymbol symbol = declarator.getSymbol();
        if (symbol instanceof OCPropertySymbol) return (OCPropertySymbol)symbol;
      }
    }
    return null;
  }

  @Override
  protected OCClassSymbol getParent(@NotNull final Project project,
                                    @Nullable final Editor editor,
                                    @NotNull final PsiFile file)
  {
    // The candidate is found again from the current caret on each call rather than stored.
    final OCMemberSymbol candidate = locateCandidate(project, editor, file);
    return candidate != null ? candidate.getParent() : null;
  }
}
