/*
 * Inverts an `if` condition and rearranges the branches so the statement still behaves the same.
 * `isAvailable` offers the action from the condition or the `if`/`else` keyword. `invoke` first
 * builds a control flow graph of the enclosing callable and takes the `if` node's two jump
 * targets. It then negates the condition, with simplification and De Morgan. `invertBranches`
 * rewrites the branches from what the false path reaches, and `reformat` fixes the layout. Without
 * an `else`, the false path picks the new then branch: `return;`, `continue;`, a copied jump
 * statement, the statements that follow the `if`, or an empty block.
 */
package com.jetbrains.cidr.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.text.TextRangeUtil;
import com.jetbrains.cidr.lang.dfa.OCControlFlowGraph;
import com.jetbrains.cidr.lang.dfa.OCNode;
import com.jetbrains.cidr.lang.inspections.OCSimplifyInspection;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCBreakStatement;
import com.jetbrains.cidr.lang.psi.OCCallable;
import com.jetbrains.cidr.lang.psi.OCCaseStatement;
import com.jetbrains.cidr.lang.psi.OCCondition;
import com.jetbrains.cidr.lang.psi.OCContinueStatement;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCExpressionStatement;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCGotoStatement;
import com.jetbrains.cidr.lang.psi.OCIfStatement;
import com.jetbrains.cidr.lang.psi.OCLoopStatement;
import com.jetbrains.cidr.lang.psi.OCReturnStatement;
import com.jetbrains.cidr.lang.psi.OCStatement;
import com.jetbrains.cidr.lang.psi.OCThrowExpression;
import com.jetbrains.cidr.lang.psi.OCUnaryExpression;
import com.jetbrains.cidr.lang.refactoring.OCNameSuggester;
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.util.OCCallableUtil;
import com.jetbrains.cidr.lang.util.OCCodeInsightUtil;
import com.jetbrains.cidr.lang.util.OCControlFlowUtil;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.util.OCParenthesesUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCInvertIfConditionIntentionAction extends PsiElementBaseIntentionAction {
  /**
   * Used only for `assertTrue` checks on invariants that `isAvailable` is expected to have
   * established.
   */
  private static final Logger LOG = Logger.getInstance(OCInvertIfConditionIntentionAction.class);

  @NotNull
  @Override
  public String getText() {
    return getFamilyName();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return "Invert 'if' condition";
  }

  /**
   * The search is non-strict, so the element itself may be the `if` statement; both the condition
   * and the then branch must exist.
   */
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    OCIfStatement ifStatement = PsiTreeUtil.getParentOfType(element, OCIfStatement.class, false);
    if (ifStatement == null) {
      return false;
    }

    if (ifStatement.getCondition() == null || ifStatement.getThenBranch() == null) {
      return false;
    }

    // A caret outside the condition is accepted only when the element under it is the `if` or
    // `else` keyword.
    int offset = editor.getCaretModel().getOffset();
    if (!ifStatement.getCondition().getTextRange().contains(offset)) {
      IElementType elementType = element.getNode().getElementType();
      if (elementType != OCTokenTypes.IF_KEYWORD && elementType != OCTokenTypes.ELSE_KEYWORD) {
        return false;
      }
    }
    // The control flow check only needs an enclosing callable, because `invoke` builds its graph
    // from that callable.
    return canInvertCondition(ifStatement.getCondition()) && canBuildControlFlow(ifStatement);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    OCIfStatement ifStatement = PsiTreeUtil.getParentOfType(element, OCIfStatement.class);
    LOG.assertTrue(ifStatement != null);

    OCCallable callable = PsiTreeUtil.getParentOfType(ifStatement, OCCallable.class);
    LOG.assertTrue(callable != null);

    // The graph is built before any edit, so its nodes describe the original code.
    OCControlFlowGraph controlFlowGraph = OCControlFlowUtil.buildControlFlowGraph(callable);

    OCNode ifNode = OCControlFlowUtil.findNodeForElement(controlFlowGraph, ifStatement);
    LOG.assertTrue(ifNode != null);

    List<OCNode> jumpTargets = ifNode.getJumpTargets();
    // An `if` node has exactly two targets: the then branch, and the `else` branch or whatever
    // follows the statement.
    LOG.assertTrue(jumpTargets != null && jumpTargets.size() == 2);

    // order of the jump targets corresponds to order of the statements according to OCControlFlowUtil.buildControlFlowGraph()
    OCNode thenNode = jumpTargets.get(0);
    // Only the false-path target goes through `getSignificantNode`; the then target is used as
    // returned.
    OCNode elseNode = OCControlFlowUtil.getSignificantNode(jumpTargets.get(1));

    // The condition is negated first; `invertBranches` may return a different `if` instance, so
    // the result must be reassigned before it is reformatted.
    invertCondition(project, editor, ifStatement);
    ifStatement = invertBranches(callable, ifStatement, thenNode, elseNode);
    reformat(project, editor.getDocument(), ifStatement);
  }

  /**
   * Returns the `if` statement that now holds the inverted logic, which may be a new element when
   * the then branch was moved after it.
   */
  @NotNull
  private static OCIfStatement invertBranches(@NotNull OCCallable callable,
                                              @NotNull OCIfStatement ifStatement,
                                              @NotNull OCNode thenNode,
                                              @NotNull OCNode elseNode) {
    OCCondition condition = ifStatement.getCondition();
    LOG.assertTrue(condition != null);

    OCStatement thenBranch = ifStatement.getThenBranch();
    LOG.assertTrue(thenBranch != null);

    OCStatement elseBranch = ifStatement.getElseBranch();
    boolean hasElseBranch = elseBranch != null;

    // With an `else`, the branches are just swapped; the `else` branch is copied first because
    // `setElse` replaces the original element.
    if (hasElseBranch) {
      OCStatement elseBranchCopy = OCChangeUtil.copyHandlingMacros(elseBranch);
      ifStatement.setElse(surroundByBracesOptional(thenBranch));
      ifStatement.setThen(surroundByBracesOptional(elseBranchCopy));
      return ifStatement;
    }

    // A null element means the false path reaches no statement, for example the end of the
    // callable.
    PsiElement elementToJump = OCControlFlowUtil.getFirstPsiElement(elseNode);
    if (elementToJump == null) {
      OCResolveContext resolveContext = OCResolveContext.forPsi(callable);
      //noinspection ConstantConditions
      if (OCCallableUtil.hasVoidReturnType(callable, resolveContext)) {
        // Declarations from the then branch will sit after the `if` in the enclosing block, so
        // names that clash with other declarators in the callable are renamed first.
        renameNestedDeclaratorsWithCollisions(ifStatement, callable);

        // `addAfterWithinBlockStatement` puts the then branch's contents after the `if` and
        // returns the `if` element to keep working on.
        ifStatement = (OCIfStatement)OCChangeUtil.addAfterWithinBlockStatement(thenBranch, ifStatement);
        ifStatement.setThen(OCElementFactory.statementFromText("return;", ifStatement));
        optimizeRedundantStatements(ifStatement, null, callable);
        return ifStatement;
      }
    }
    else {
      // When the false path jumps back to a loop that encloses the `if`, leaving that iteration
      // early is written as `continue;`.
      if (backwardJumpToLoop(elementToJump, ifStatement)) {
        renameNestedDeclaratorsWithCollisions(ifStatement, callable);

        ifStatement = (OCIfStatement)OCChangeUtil.addAfterWithinBlockStatement(thenBranch, ifStatement);
        ifStatement.setThen(OCElementFactory.statementFromText("continue;", ifStatement));
        optimizeRedundantStatements(ifStatement, null, callable);
        return ifStatement;
      }
      else if (isControlFlowStatement(elementToJump)) {
        renameNestedDeclaratorsWithCollisions(ifStatement, callable);
        ifStatement = (OCIfStatement)OCChangeUtil.addAfterWithinBlockStatement(thenBranch, ifStatement);
        ifStatement.setThen(OCChangeUtil.copyHandlingMacros(((OCStatement)elementToJump)));
        optimizeRedundantStatements(ifStatement, elementToJump, callable);
        return ifStatement;
      }

      // Following statements are moved only when this reachability check between the then node and
      // the false node fails; otherwise the code after the `if` stays where it is.
      if (!OCControlFlowUtil.isNodeReachableFrom(thenNode, elseNode, false)) {
        // Inside a case label the `if` may be the last child of the case statement, so the next
        // sibling is looked for at the parent level as well.
        PsiElement firstSibling = ifStatement.getParent() instanceof OCCaseStatement
                                  ? OCElementUtil.getNextSiblingOrParentSibling(ifStatement)
                                  : ifStatement.getNextSibling();
        if (firstSibling != null) {
          PsiElement lastSibling = firstSibling;
          // The run of statements ends before a closing brace or the next case label, so only the
          // rest of the current block or case is moved.
          for (PsiElement nextSibling = lastSibling.getNextSibling();
               nextSibling != null && nextSibling.getNode().getElementType() != OCTokenTypes.RBRACE && !(nextSibling instanceof OCCaseStatement);
               nextSibling = nextSibling.getNextSibling()) {
            lastSibling = nextSibling;
          }

          OCBlockStatement blockStatement = (OCBlockStatement)OCElementFactory.statementFromText("{}", ifStatement);
          // The range is copied into a fresh `{}` block and only then deleted from its old place,
          // so the original elements are still valid while they are copied.
          blockStatement.addRangeAfter(firstSibling, lastSibling, blockStatement.getOpeningBrace());

          firstSibling.getParent().deleteChildRange(firstSibling, lastSibling);

          ifStatement.setElse(surroundByBracesOptional(thenBranch));
          ifStatement.setThen(blockStatement);
          // When the `if` ends its loop or callable, a trailing `continue` or empty `return` in
          // the new `else` is no longer needed.
          optimizeElseBranch(ifStatement);
          return ifStatement;
        }
      }
    }

    // Fallback: the then branch becomes an empty block and the old then branch becomes the `else`,
    // giving `if (!c) {} else { ... }`.
    ifStatement.setElse(surroundByBracesOptional(thenBranch));
    ifStatement.setThen(OCElementFactory.statementFromText("{}", ifStatement));
    return ifStatement;
  }

  /**
   * Expression statements and jump statements stay bare; anything else, such as a nested `if`, is
   * wrapped in braces so it cannot bind to the wrong `else`.
   */
  private static OCStatement surroundByBracesOptional(@NotNull OCStatement element) {
    return element instanceof OCExpressionStatement || isControlFlowStatement(element) ? element : OCElementFactory.surroundByBraces(element);
  }

  private static void renameNestedDeclaratorsWithCollisions(@NotNull OCIfStatement ifStatement, @NotNull OCCallable callable) {
    Set<PsiNamedElement> nestedDeclarators = OCCodeInsightUtil.collectDeclarators(ifStatement);
    Set<PsiNamedElement> declarators = OCCodeInsightUtil.collectDeclarators(callable);
    // The `if`'s own declarators are removed from the callable-wide set so that they do not count
    // as colliding with themselves.
    declarators.removeAll(nestedDeclarators);
    Set<String> declaratorNames = declarators.stream().map(declarator -> declarator.getName()).collect(Collectors.toSet());

    for (PsiNamedElement nestedDeclarator : nestedDeclarators) {
      if (!declaratorNames.contains(nestedDeclarator.getName())) {
        continue;
      }

      // Usages are collected before the rename, while references still resolve to the old name.
      OCSymbol nestedDeclaratorSymbol = ((OCDeclarator)nestedDeclarator).getSymbol();
      List<PsiElement> nestedDeclaratorUsages = OCCodeInsightUtil.getReferences(nestedDeclarator);

      String newNestedDeclaratorName = OCNameSuggester.suggestUniqueName(nestedDeclaratorSymbol, ifStatement, callable.getProject());
      OCCodeInsightUtil.renameDeclaratorAndUsages(nestedDeclarator, newNestedDeclaratorName, nestedDeclaratorUsages);
    }
  }

  /**
   * A throw counts only as an expression statement whose expression is a throw expression.
   */
  private static boolean isControlFlowStatement(@NotNull PsiElement element) {
    if (element instanceof OCExpressionStatement) {
      OCExpression expression = ((OCExpressionStatement)element).getExpression();
      return expression instanceof OCThrowExpression;
    }

    return element instanceof OCReturnStatement || element instanceof OCContinueStatement
           || element instanceof OCBreakStatement || element instanceof OCGotoStatement;
  }

  /**
   * True when the false path leads to a loop that encloses the `if` (strict ancestor). The target
   * can be the loop statement itself, or an element inside the loop's parenthesized header, such
   * as a `for` condition or increment.
   */
  private static boolean backwardJumpToLoop(@NotNull PsiElement elementToJump, @NotNull OCIfStatement ifStatement) {
    final OCLoopStatement loopStatement;

    if (elementToJump instanceof OCLoopStatement) {
      loopStatement = (OCLoopStatement)elementToJump;
    }
    else {
      loopStatement = PsiTreeUtil.getParentOfType(elementToJump, OCLoopStatement.class);
      if (loopStatement == null) {
        return false;
      }

      ASTNode leftParenth = loopStatement.getLParenth();
      ASTNode rightParenth = loopStatement.getRParenth();

      if (leftParenth == null || rightParenth == null) {
        return false;
      }

      // The header range spans from the `(` through the `)`, so any element whose offset falls
      // inside it belongs to the loop header.
      TextRange loopConditionTextRange = TextRangeUtil.getEnclosingTextRange(Arrays.asList(leftParenth.getTextRange(),
                                                                                           rightParenth.getTextRange()));
      if (!loopConditionTextRange.contains(elementToJump.getTextOffset())) {
        return false;
      }
    }

    return PsiTreeUtil.isAncestor(loopStatement, ifStatement, true);
  }

  /**
   * Range markers are used because the offsets shift as postponed formatting and reformatting
   * change the document.
   */
  private static void reformat(@NotNull Project project, @NotNull Document document, @NotNull OCIfStatement ifStatement) {
    RangeMarker adjustRange = null;
    if (ifStatement.getElseBranch() != null) {
      // When an `else` exists, indentation is adjusted from the `if` through the end of its
      // parent, so the code around the rewritten branches lines up too.
      adjustRange = document.createRangeMarker(ifStatement.getTextRange().getStartOffset(),
                                               ifStatement.getParent().getTextRange().getEndOffset());
    }
    RangeMarker formatRange = document.createRangeMarker(ifStatement.getTextRange().getStartOffset(), ifStatement.getTextRange().getEndOffset());
    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
    OCFile file = ifStatement.getContainingOCFile();
    // Postponed formatting is processed before the reformat, and each marker is checked for
    // validity because those edits can invalidate it.
    OCChangeUtil.processPostponedFormatIfNeed(file);

    if (formatRange.isValid()) {
      codeStyleManager.reformatText(file, formatRange.getStartOffset(), formatRange.getEndOffset());

      if (adjustRange != null && adjustRange.isValid()) {
        codeStyleManager.adjustLineIndent(file, TextRange.create(adjustRange));
      }
    }
  }

  /**
   * The condition expression is wrapped in parentheses when its precedence value exceeds 3, then
   * negated with `!` and simplified by `OCSimplifyInspection`.
   */
  private static void invertCondition(@NotNull Project project, @NotNull Editor editor, @NotNull OCIfStatement ifStatement) {
    OCCondition condition = ifStatement.getCondition();
    LOG.assertTrue(condition != null && condition.getExpression() != null);
    OCExpression conditionExpression = condition.getExpression();
    OCExpression expressionToInvert =
      OCParenthesesUtils.getPrecedence(conditionExpression, false) > 3 ? OCParenthesesUtils.appendParentheses(conditionExpression)
                                                                       : conditionExpression;
    ifStatement.setCondition(OCElementFactory
                               .unaryExpression(expressionToInvert, OCTokenTypes.EXCL));
    OCSimplifyInspection.simplify(ifStatement.getCondition());

    // A simplification that removed the unary negation leaves nothing more to do.
    if (!(ifStatement.getCondition().getExpression() instanceof OCUnaryExpression)) {
      return;
    }

    // If the result is still `!(...)`, the De Morgan intention is tried on the unparenthesized
    // operand, so a negated logical expression can be distributed.
    OCExpression operand =
      OCParenthesesUtils.diveIntoParentheses(((OCUnaryExpression)ifStatement.getCondition().getExpression()).getOperand());
    OCDeMorganIntentionAction deMorganIntentionAction = new OCDeMorganIntentionAction();
    if (operand != null && deMorganIntentionAction.isAvailable(project, editor, operand)) {
      deMorganIntentionAction.invoke(project, editor, operand);
    }
  }

  /**
   * Conditions that declare a variable cannot be inverted, and a condition must have an
   * expression.
   */
  private static boolean canInvertCondition(@NotNull OCCondition condition) {
    return condition.getDeclaration() == null && condition.getExpression() != null;
  }

  /**
   * Tidies up after a jump was inserted as the new then branch. A copied jump statement is deleted
   * once a local graph shows it is unreachable. Then a trailing `continue` is removed from the
   * innermost loop body, and a trailing empty `return` from the callable body, but only when that
   * body lists the `if` among its statements.
   */
  private static void optimizeRedundantStatements(@NotNull OCIfStatement ifStatement, @Nullable PsiElement elementToJump, @NotNull OCCallable callable) {
    if (elementToJump != null) {
      OCControlFlowGraph controlFlowGraph = buildLocalControlFlowGraph(elementToJump, callable);
      if (OCControlFlowUtil.isUnreachable(controlFlowGraph, elementToJump)) {
        OCChangeUtil.delete(elementToJump);
      }
    }

    OCLoopStatement loopStatement = PsiTreeUtil.getParentOfType(ifStatement, OCLoopStatement.class);
    if (loopStatement != null && loopStatement.getBody() instanceof OCBlockStatement) {
      List<OCStatement> statements = ((OCBlockStatement)loopStatement.getBody()).getStatements();

      if (!statements.isEmpty()) {
        OCStatement lastStatement = statements.get(statements.size() - 1);
        if (statements.contains(ifStatement) && lastStatement instanceof OCContinueStatement) {
          OCChangeUtil.delete(lastStatement);
        }
      }
    }

    if (callable.getBody() != null) {
      List<OCStatement> statements = callable.getBody().getStatements();

      if (!statements.isEmpty()) {
        OCStatement lastStatement = statements.get(statements.size() - 1);
        if (statements.contains(ifStatement) && isEmptyReturn(lastStatement)) {
          OCChangeUtil.delete(lastStatement);
        }
      }
    }
  }

  /**
   * Removes a final `continue` (inside a loop) or empty `return` (outside one) from the `else`
   * branch when the `if` is the last statement on its way up to the loop or callable.
   */
  private static void optimizeElseBranch(@NotNull OCIfStatement ifStatement) {
    OCStatement elseBranch = ifStatement.getElseBranch();

    if (elseBranch == null) {
      return;
    }

    if (!isLastStatement(ifStatement)) {
      return;
    }

    List<OCStatement> elseStatements = elseBranch instanceof OCBlockStatement
                                       ? ((OCBlockStatement)elseBranch).getStatements()
                                       : Collections.singletonList(elseBranch);
    if (elseStatements.isEmpty()) {
      return;
    }

    OCStatement lastElseStatement = elseStatements.get(elseStatements.size() - 1);
    boolean canOptimize = false;
    if (PsiTreeUtil.getParentOfType(ifStatement, OCLoopStatement.class) != null) {
      if (lastElseStatement instanceof OCContinueStatement) {
        canOptimize = true;
      }
    }
    else if (isEmptyReturn(lastElseStatement)) {
      canOptimize = true;
    }

    if (!canOptimize) {
      return;
    }

    // When that jump is the only statement, the whole `else` is removed; `removeRange` excludes
    // its end node, so it runs up to the node after the branch.
    if (elseStatements.size() == 1) {
      ASTNode ifStatementNode = ifStatement.getNode();
      ifStatementNode.removeRange(ifStatement.getElseKeyword(), elseBranch.getNode().getTreeNext());
    }
    else {
      OCChangeUtil.delete(lastElseStatement);
    }
  }

  private static boolean isEmptyReturn(@NotNull PsiElement element) {
    return element instanceof OCReturnStatement && ((OCReturnStatement)element).getExpression() == null;
  }

  /**
   * Walks up the parents until a loop or callable is reached. At each block on the way, the
   * statement must lie within that block's last statement; empty blocks do not stop the walk.
   */
  private static boolean isLastStatement(@NotNull OCStatement statement) {
    PsiElement parentStatement = statement.getParent();

    while (!(parentStatement instanceof OCLoopStatement) && !(parentStatement instanceof OCCallable)) {
      if (parentStatement instanceof OCBlockStatement) {
        List<OCStatement> statements = ((OCBlockStatement)parentStatement).getStatements();

        if (!statements.isEmpty() && !PsiTreeUtil.isAncestor(statements.get(statements.size() - 1), statement, false)) {
          return false;
        }
      }

      parentStatement = parentStatement.getParent();
    }

    return true;
  }

  private static boolean canBuildControlFlow(@NotNull OCIfStatement ifStatement) {
    return PsiTreeUtil.getParentOfType(ifStatement, OCCallable.class) != null;
  }

  /**
   * The graph is limited to the nearest enclosing block of the element, or to the whole callable
   * when there is none.
   */
  @NotNull
  private static OCControlFlowGraph buildLocalControlFlowGraph(@NotNull PsiElement element, @NotNull OCCallable callable) {
    PsiElement scopeElement = PsiTreeUtil.getParentOfType(element, OCBlockStatement.class);
    if (scopeElement == null) {
      scopeElement = callable;
    }

    return OCControlFlowUtil.buildControlFlowGraph(scopeElement, callable);
  }
}
