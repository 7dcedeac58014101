/*
 * Models an if statement whose parts are located by scanning children in order. The condition
 * child and the else keyword act as markers that split the init statement, the then branch and the
 * else branch. Each setter parses a throwaway if statement from text, takes any missing
 * parentheses, condition or else keyword from it, and inserts them next to anchors that already
 * exist. It then replaces the branch, or adds it when absent, so steps run in the order that makes
 * each later anchor exist.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCCondition;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCDeclarationStatement;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCExpressionStatement;
import com.jetbrains.cidr.lang.psi.OCIfStatement;
import com.jetbrains.cidr.lang.psi.OCStatement;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil;
import com.jetbrains.cidr.lang.util.OCElementFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCIfStatementImpl extends OCElementBase implements OCIfStatement {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.lang.psi.impl.OCIfStatementImpl");

  public OCIfStatementImpl(@NotNull final ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public OCElement getInitStatement() {
    // An init statement must come before the condition, so the scan stops at the condition and
    // never returns a statement that follows it.
    for (PsiElement child = this.getFirstChild(); child != null; child = child.getNextSibling()) {
      ASTNode node = child.getNode();
      assert node != null;
      if (child instanceof OCCondition) {
        return null;
      }
      if (child instanceof OCDeclarationStatement || child instanceof OCExpressionStatement) {
        return (OCElement)child;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public OCCondition getCondition() {
    return (OCCondition) findChildByType(OCElementTypes.CONDITION);
  }

  @Override
  @Nullable
  public OCStatement getThenBranch() {
    // For children such as if ( c ) s1 else s2, the scan marks the condition, skips the right
    // paren, and returns s1 as the first statement after it.
    boolean conditionPassed = false;
    for (PsiElement child = this.getFirstChild(); child != null; child = child.getNextSibling()) {
      ASTNode node = child.getNode();
      assert node != null;
      if (child instanceof OCCondition) {
        conditionPassed = true;
      } else  if (conditionPassed) {
        IElementType elementType = node.getElementType();
        // An else keyword reached before any statement means the then branch is absent, so the
        // else branch is never mistaken for it.
        if (elementType == OCTokenTypes.ELSE_KEYWORD) {
          return null;
        } else if (child instanceof OCStatement) {
          return (OCStatement) child;
        }
      }
    }
    return null;
  }

  @Override
  @Nullable
  public OCStatement getElseBranch() {
    boolean elsePassed = false;
    for (PsiElement child = this.getFirstChild(); child != null; child = child.getNextSibling()) {
      ASTNode node = child.getNode();
      assert node != null;
      IElementType elementType = node.getElementType();
      // The first statement after the else keyword is the else branch; a missing else keyword
      // always yields null.
      if (elementType == OCTokenTypes.ELSE_KEYWORD) {
        elsePassed = true;
      } else if (elsePassed && child instanceof OCStatement) {
        return (OCStatement)child;
      }
    }
    return null;
  }

  @Override
  public void setCondition(@NotNull OCElement newCondition) {
    if (newCondition instanceof OCCondition || newCondition instanceof OCExpression || newCondition instanceof OCDeclaration) {
      ASTNode ifKeyword = getNode().findChildByType(OCTokenTypes.IF_KEYWORD);
      LOG.assertTrue(ifKeyword != null);

      // A declaration needs a template whose condition holds a declaration, so that getDeclaration
      // on the template is non-null at the replacement below.
      String tempIfStatementText = newCondition instanceof OCDeclaration ? "if(int x = 1){}" : "if(true){}";
      OCIfStatement tempIfStatement = (OCIfStatement)OCElementFactory.statementFromText(tempIfStatementText, this);
      if (newCondition instanceof OCCondition) {
        // The new part is first placed into the template, so that a complete condition node can
        // then be copied into this statement.
        OCChangeUtil.replaceHandlingMacros(tempIfStatement.getCondition(), newCondition);
      } else if (newCondition instanceof OCDeclaration) {
        OCChangeUtil.replaceHandlingMacros(tempIfStatement.getCondition().getDeclaration(), newCondition);
      } else {
        OCChangeUtil.replaceHandlingMacros(tempIfStatement.getCondition().getExpression(), newCondition);
      }

      // Add paren if none
      if (getLParenth() == null) {
        // The left paren must exist before the condition is added, because that insertion anchors
        // on getLParenth.
        OCChangeUtil.addAfter(this, tempIfStatement.getLParenth().getPsi(), ifKeyword.getPsi());
      }

      //Add or update condition if none/exist
      if (getCondition() == null) {
        OCChangeUtil.addAfter(this, tempIfStatement.getCondition(), getLParenth().getPsi());
      } else {
        // An existing condition is replaced as a whole by the template's condition, keeping any
        // surrounding parentheses.
        OCChangeUtil.replaceHandlingMacros(getCondition(), tempIfStatement.getCondition());
      }

      // Add right paren if none
      if (getRParenth() == null) {
        // The condition is present by this point, so it serves as the anchor for the right paren.
        OCChangeUtil.addAfter(this, tempIfStatement.getRParenth().getPsi(), getCondition());
      }
    } else {
      throw new IllegalArgumentException("newCondition must be inherited from OCExpression/OCDeclaration/OCCondition");
    }
  }

  @Override
  public void setElse(@NotNull OCStatement newElseStatement) {
    // The template supplies an else keyword, and the node after it, for statements that have no
    // else part yet.
    OCIfStatement tempIfStatement = (OCIfStatement)OCElementFactory.statementFromText("if(true) { } else { }", this);
    if (getElseKeyword() == null) {
      PsiElement elseKeyword = tempIfStatement.getElseKeyword().getPsi();
      // The else keyword is appended at the very end, after the then branch.
      OCChangeUtil.addAfter(this, elseKeyword, getLastChild());
      // The template node that follows the else keyword is appended too, so that it separates the
      // keyword from the branch added later.
      OCChangeUtil.addAfter(this, elseKeyword.getNextSibling(), getLastChild());
    }

    // With the keyword now present, a null result means no statement follows it, so the new one is
    // appended at the end.
    OCStatement elseBranch = getElseBranch();
    if (elseBranch != null) {
      OCChangeUtil.replaceHandlingMacros(elseBranch, newElseStatement);
    } else {
      OCChangeUtil.addAfter(this, newElseStatement, getLastChild());
    }
  }

  @Override
  public void setThen(@NotNull OCStatement newThenStatement) {
    ASTNode ifKeyword = getNode().findChildByType(OCTokenTypes.IF_KEYWORD);
    LOG.assertTrue(ifKeyword != null);
    // An empty template is enough, since only its parentheses are ever copied.
    OCIfStatement tempIfStatement = (OCIfStatement)OCElementFactory.statementFromText("if(){}", this);

    // Add paren if none
    if (getLParenth() == null) {
      OCChangeUtil.addAfter(this, tempIfStatement.getLParenth().getPsi(), ifKeyword.getPsi());
    }

    if (getRParenth() == null) {
      // The right paren goes after the condition when there is one, otherwise straight after the
      // left paren.
      PsiElement anchor = getCondition() == null ? getLParenth().getPsi() : getCondition();
      OCChangeUtil.addAfter(this, tempIfStatement.getRParenth().getPsi(), anchor);
    }

    OCStatement thenBranch = getThenBranch();
    if (thenBranch == null) {
      // A missing then branch is inserted directly after the right paren, which the steps above
      // guarantee exists.
      OCChangeUtil.addAfter(this, newThenStatement, getRParenth().getPsi());
    } else {
      OCChangeUtil.replaceHandlingMacros(thenBranch, newThenStatement);
    }
  }

  @Nullable
  @Override
  public ASTNode getLParenth() {
    // Only the first LPAR among the direct children is returned, so parentheses nested inside the
    // condition are not matched.
    return getNode().findChildByType(OCTokenTypes.LPAR);
  }

  @Nullable
  @Override
  public ASTNode getRParenth() {
    return getNode().findChildByType(OCTokenTypes.RPAR);
  }

  @Nullable
  @Override
  public ASTNode getElseKeyword() {
    return getNode().findChildByType(OCTokenTypes.ELSE_KEYWORD);
  }

  @Override
  public void accept(@NotNull OCVisitor visitor) {
    visitor.visitIfStatement(this);
  }
}
