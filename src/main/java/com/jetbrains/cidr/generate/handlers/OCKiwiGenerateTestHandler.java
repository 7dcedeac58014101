/*
 * Generates Kiwi spec blocks inside an Objective-C implementation, and only for a Kiwi test class
 * whose caret sits inside a describe or context block. The action context adds that block check to
 * the inherited validity test. getParentBody finds the block by climbing through the enclosing
 * call expressions. getInsertPos then picks an offset inside that block: after whitespace at the
 * caret, before the enclosing statement, or before the closing token, skipping back over any
 * trailing macro calls.
 */
package com.jetbrains.cidr.generate.handlers;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.testing.OCTestUtil;
import com.jetbrains.cidr.lang.generate.actions.OCObjCActionContext;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCKiwiGenerateTestHandler extends OCObjCGenerateTestHandler
{
  /**
   * Callee names whose block argument can hold new spec blocks; getParentBody matches against
   * them.
   */
  @NotNull private static final Set<@NonNls String> CONTEXT_NAMES = ContainerUtil.newHashSet("describe", "context");
  /**
   * Macro names that count as a statement to insert before, in addition to any call expression;
   * getCurrentContext matches against them.
   */
  @NotNull private static final Set<@NonNls String> MACRO_NAMES = Collections.singleton("pending");

  public OCKiwiGenerateTestHandler(@NotNull @NlsContexts.Command String title, @NotNull @NonNls String name)
  {
    super(title, name);
  }

  @Override
  @NotNull
  protected OCObjCActionContext<OCMethodSymbol> evaluateActionContext(OCClassSymbol parent, @NotNull PsiElement element)
  {
    return new OCObjCTestActionContext(parent, element)
    {
      @Override
      public boolean isValid()
      {
        // Passing the base checks is not enough: without an enclosing describe or context block
        // there is nowhere to insert, so the context is invalid.
        return super.isValid() && getParentBody(element) != null;
      }
    };
  }

  @Override
  protected boolean isTestClass(@NotNull PsiElement context)
  {
    return getFrameworkType(context) == OCTestUtil.FrameworkType.KIWI;
  }

  @Override
  protected int getInsertPos(@NotNull PsiElement element,
                             int caretOffset,
                             @Nullable PsiElement at,
                             @NotNull List<OCMethodSymbol> members,
                             @NotNull OCObjCActionContext<OCMethodSymbol> actionContext)
  {
    OCBlockStatement parentBody = getParentBody(at);
    if (parentBody != null) {
      // Whitespace at the caret that is a direct child of the block is a gap between statements,
      // so the insertion goes right after it.
      if (at instanceof PsiWhiteSpace && parentBody.equals(at.getParent())) {
        return at.getTextRange().getEndOffset();
      }

      OCElement currentStatement = getCurrentContext(at, parentBody);
      if (currentStatement != null) {
        return currentStatement.getTextOffset();
      }

      // Fallback when at is in no statement. If the block's last child is a leaf, such as a
      // closing brace, step back over trailing macro calls and insert after the whitespace that
      // comes before them.
      PsiElement lastChild = parentBody.getLastChild();
      if (lastChild instanceof LeafElement) {
        while (lastChild.getPrevSibling() instanceof OCMacroCall) {
          lastChild = lastChild.getPrevSibling();
        }

        PsiElement insertNode = PsiTreeUtil.getPrevSiblingOfType(lastChild, PsiWhiteSpace.class);
        if (insertNode != null) {
          return insertNode.getTextRange().getEndOffset();
        }
      }
    }

    // -1 means no position inside a spec block was found.
    return -1;
  }

  @Nullable
  private static OCElement getCurrentContext(@NotNull PsiElement at, @NotNull OCBlockStatement parentBody)
  {
    OCElement currentStatement = null;
    Collection<OCElement> psiElements = PsiTreeUtil.findChildrenOfAnyType(parentBody, OCCallExpression.class, OCMacroCall.class);
    for (OCElement cur : psiElements) {
      // Ancestry here is non-strict, so at itself qualifies. Any call expression counts, but a
      // macro call counts only when its name is in MACRO_NAMES.
      if (!PsiTreeUtil.isAncestor(cur, at, false)) {
        continue;
      }

      OCReferenceElement referenceElement = cur instanceof OCMacroCall ? ((OCMacroCall)cur).getMacroReferenceElement() : null;
      if (cur instanceof OCCallExpression || referenceElement != null && MACRO_NAMES.contains(referenceElement.getName())) {
        currentStatement = cur;
        break;
      }
    }
    return currentStatement;
  }

  @Nullable
  private static OCBlockStatement getParentBody(@Nullable PsiElement at)
  {
    if (at == null) return null;

    PsiElement cur = at;
    boolean ok;
    // Example: the caret is inside it(...), which is nested in describe(...). The first pass finds
    // the it call, whose first reference is not a context name, so the loop climbs to the describe
    // call and stops. Only the first reference element found under each call is checked, and the
    // result is the first block statement below the matched call.
    do {
      cur = PsiTreeUtil.getParentOfType(cur, OCCallExpression.class);
      OCReferenceElement referenceElement = PsiTreeUtil.findChildOfType(cur, OCReferenceElement.class);
      ok = referenceElement != null && CONTEXT_NAMES.contains(referenceElement.getName());
    } while (cur != null && !ok);

    if (ok) {
      return PsiTreeUtil.findChildOfType(cur, OCBlockStatement.class);
    }
    else {
      return null;
    }
  }
}
