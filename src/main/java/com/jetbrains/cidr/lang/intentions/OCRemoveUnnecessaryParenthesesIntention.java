/*
 * An editor intention that removes redundant parentheses from an expression. isAvailable looks at
 * the nearest enclosing parenthesized expression and offers the action when the parentheses are
 * nested, wrap another parenthesized or message-send expression, or are not required by the
 * enclosing expression's precedence. invoke collapses the whole chain of nested parentheses,
 * re-adds one pair when precedence demands it, and reformats the parent. An assignment whose
 * expected type is boolean always keeps one pair.
 */
package com.jetbrains.cidr.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression;
import com.jetbrains.cidr.lang.psi.OCBinaryExpression;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCParenthesizedExpression;
import com.jetbrains.cidr.lang.psi.OCSendMessageExpression;
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.types.OCIntType;
import com.jetbrains.cidr.lang.util.OCExpectedTypeUtil;
import com.jetbrains.cidr.lang.util.OCParenthesesUtils;

import org.jetbrains.annotations.NotNull;

public class OCRemoveUnnecessaryParenthesesIntention extends PsiElementBaseIntentionAction {

  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    OCParenthesizedExpression expression = PsiTreeUtil.getParentOfType(element, OCParenthesizedExpression.class);
    if (expression == null)
      return false;

    // A single pair around an assignment used where a boolean is expected is kept, so the action
    // is hidden unless that pair is itself nested in another pair.
    if (isAssignmentInCondition(expression.getOperand()) && !(expression.getParent() instanceof OCParenthesizedExpression))
      return false;

    setText(getFamilyName());

    PsiElement parent = expression.getParent();
    if (parent instanceof OCParenthesizedExpression)
      return true;

    OCExpression child = expression.getOperand();
    if (child instanceof OCParenthesizedExpression)
      return true;
    if (child instanceof OCSendMessageExpression)
      return true;

    if (parent instanceof OCExpression) {
      // The parent is measured as a container (true) and the operand as contained (false). A
      // larger parent value lets the parentheses go, a smaller one keeps them, and on a tie only a
      // right binary operand gets a further check.
      int parentPrecedence = OCParenthesesUtils.getPrecedence((OCExpression)parent, true);
      int destPrecedence = OCParenthesesUtils.getPrecedence(child, false);
      if (parentPrecedence > destPrecedence)
        return true;
      else if (parentPrecedence < destPrecedence)
        return false;
      else if(parent instanceof OCBinaryExpression && expression == ((OCBinaryExpression)parent).getRight()) {
        if (OCParenthesesUtils.isParenthesesNeededInRightArgument((OCBinaryExpression)parent, child))
          return false;
      }

      return true;
    }
    else {
      return true;
    }
  }

  /**
   * True only for an assignment whose expected type, resolved in the context of its own PSI, is a
   * boolean.
   */
  private static boolean isAssignmentInCondition(OCExpression parent) {
    return parent instanceof OCAssignmentExpression && isExpectedBool(parent);
  }

  private static boolean isExpectedBool(@NotNull OCExpression parent) {
    final OCResolveContext context = OCResolveContext.forPsi(parent);
    return OCIntType.isBool(OCExpectedTypeUtil.getExpectedType(parent, context), context);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    // The family name doubles as the action text set in isAvailable.
    return "Remove Unnecessary Parentheses";
  }

  /**
   * invoke repeats the precedence checks itself instead of relying on isAvailable's result.
   */
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    OCExpression expression = PsiTreeUtil.getParentOfType(element, OCParenthesizedExpression.class);
    if (expression == null)
      return;

    // Walks up through directly nested parentheses, so prevParent ends as the outermost pair and
    // parent as the first other ancestor; one replacement then removes the whole chain.
    PsiElement parent = expression;
    OCParenthesizedExpression prevParent = (OCParenthesizedExpression)expression;
    while(parent instanceof OCParenthesizedExpression) {
      prevParent = (OCParenthesizedExpression)parent;
      parent = parent.getParent();
    }
    // Unwraps down to the innermost non-parenthesized operand.
    while(expression instanceof OCParenthesizedExpression)
      expression = ((OCParenthesizedExpression)expression).getOperand();

    // Steps back out one level so the assignment's closest pair survives, e.g. "((x = y))" becomes
    // "(x = y)".
    if (isAssignmentInCondition(expression) && expression.getParent() instanceof OCExpression)
      expression = (OCExpression)expression.getParent();

    if (parent instanceof OCExpression) {
      // need to check that we are not replacing expression with other one with worse precedence
      // e.g. "1 * (2 + 3)" must not be replaced with "1 * 2 + 3"
      // (see OCParenthesesUtils.getPrecedence)
      int parentPrecedence = OCParenthesesUtils.getPrecedence((OCExpression)parent, true);
      int destPrecedence = OCParenthesesUtils.getPrecedence(expression, false);
      // Message sends are substituted bare whatever the precedence. When parentheses are needed, a
      // fresh single pair replaces the chain, e.g. "1 * ((2 + 3))" becomes "1 * (2 + 3)".
      if (parentPrecedence > destPrecedence || expression instanceof OCSendMessageExpression)
        OCChangeUtil.replaceHandlingMacros(prevParent, expression);
      else if (parentPrecedence < destPrecedence)
        OCChangeUtil.replaceHandlingMacros(prevParent, OCParenthesesUtils.appendParentheses(expression));
      else if(parent instanceof OCBinaryExpression && prevParent == ((OCBinaryExpression)parent).getRight()) {
        // On a precedence tie, only the right operand of a binary expression may need parentheses;
        // left operands and other parents drop them.
        if (OCParenthesesUtils.isParenthesesNeededInRightArgument((OCBinaryExpression)parent, expression))
          OCChangeUtil.replaceHandlingMacros(prevParent, OCParenthesesUtils.appendParentheses(expression));
        else
          OCChangeUtil.replaceHandlingMacros(prevParent, expression);
      }
      else
        OCChangeUtil.replaceHandlingMacros(prevParent, expression);
    }
    else
      OCChangeUtil.replaceHandlingMacros(prevParent, expression);

    // Reformats the enclosing element so spacing around the substituted expression follows the
    // code style.
    CodeStyleManager.getInstance(project).reformat(parent);
  }
}
