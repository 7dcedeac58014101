// Stand-in for the C/C++ language engine's OCVisitor: the visitor of the C-family syntax tree; it visits nothing by itself.
package com.jetbrains.cidr.lang.psi.visitors;

import com.intellij.psi.PsiElementVisitor;

public class OCVisitor extends PsiElementVisitor {
  public void visitOCElement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCElement element) {
    visitElement(element);
  }

  public void visitExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCExpression expression) {
    visitOCElement(expression);
  }

  public void visitStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCStatement statement) {
    visitOCElement(statement);
  }

  public void visitComment(@org.jetbrains.annotations.NotNull com.intellij.psi.PsiComment comment) {
    visitElement(comment);
  }

  public void visitArrayLiteral(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCNSArrayLiteral e) {
    visitExpression(e);
  }

  public void visitArraySelectionExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCArraySelectionExpression e) {
    visitExpression(e);
  }

  public void visitAssignmentExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCAssignmentExpression e) {
    visitExpression(e);
  }

  public void visitBinaryExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCBinaryExpression e) {
    visitExpression(e);
  }

  public void visitBlockExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCBlockExpression e) {
    visitExpression(e);
  }

  public void visitBlockStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCBlockStatement e) {
    visitStatement(e);
  }

  public void visitBreakStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCBreakStatement e) {
    visitStatement(e);
  }

  public void visitCallExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCCallExpression e) {
    visitExpression(e);
  }

  public void visitCaseStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCCaseStatement e) {
    visitStatement(e);
  }

  public void visitCastExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCCastExpression e) {
    visitExpression(e);
  }

  public void visitCatchSection(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCCatchSection e) {
    visitOCElement(e);
  }

  public void visitCompoundInitializer(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCCompoundInitializer e) {
    visitExpression(e);
  }

  public void visitConditionalExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCConditionalExpression e) {
    visitExpression(e);
  }

  public void visitContinueStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCContinueStatement e) {
    visitStatement(e);
  }

  public void visitDeclaration(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCDeclaration e) {
    visitOCElement(e);
  }

  public void visitDeclarationStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCDeclarationStatement e) {
    visitStatement(e);
  }

  public void visitDeclarator(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCDeclarator e) {
    visitOCElement(e);
  }

  public void visitDefineDirective(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.impl.OCDefineDirectiveImpl e) {
    visitOCElement(e);
  }

  public void visitDictionaryLiteral(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCNSDictionaryLiteral e) {
    visitExpression(e);
  }

  public void visitDoWhileStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCDoWhileStatement e) {
    visitStatement(e);
  }

  public void visitEnum(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCEnum e) {
    visitOCElement(e);
  }

  public void visitExpressionStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCExpressionStatement e) {
    visitStatement(e);
  }

  public void visitFinallySection(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCFinallySection e) {
    visitOCElement(e);
  }

  public void visitForStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCForStatement e) {
    visitStatement(e);
  }

  public void visitForeachStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCForeachStatement e) {
    visitStatement(e);
  }

  public void visitFunctionDeclaration(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCFunctionDeclaration e) {
    visitOCElement(e);
  }

  public void visitFunctionDefinition(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCFunctionDefinition e) {
    visitFunctionDeclaration(e);
  }

  public void visitClassDeclaration(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCClassDeclaration<?> e) {
    visitOCElement(e);
  }

  public void visitGotoStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCGotoStatement e) {
    visitStatement(e);
  }

  public void visitIfStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCIfStatement e) {
    visitStatement(e);
  }

  public void visitImplementation(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCImplementation e) {
    visitOCElement(e);
  }

  public void visitImportDirective(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCIncludeDirective e) {
    visitOCElement(e);
  }

  public void visitInterface(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCInterface e) {
    visitOCElement(e);
  }

  public void visitLiteralExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCLiteralExpression e) {
    visitExpression(e);
  }

  public void visitMacroCall(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCMacroCall e) {
    visitOCElement(e);
  }

  public void visitMacroCallArgument(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCMacroCallArgument e) {
    visitOCElement(e);
  }

  public void visitMethod(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCMethod e) {
    visitOCElement(e);
  }

  public void visitParenthesizedExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCParenthesizedExpression e) {
    visitExpression(e);
  }

  public void visitPostfixExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCPostfixExpression e) {
    visitExpression(e);
  }

  public void visitPrefixExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCPrefixExpression e) {
    visitExpression(e);
  }

  public void visitProperty(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCProperty e) {
    visitOCElement(e);
  }

  public void visitProtocol(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCProtocol e) {
    visitOCElement(e);
  }

  public void visitQualifiedExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCQualifiedExpression e) {
    visitExpression(e);
  }

  public void visitReferenceExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCReferenceExpression e) {
    visitExpression(e);
  }

  public void visitReturnStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCReturnStatement e) {
    visitStatement(e);
  }

  public void visitSendMessageExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCSendMessageExpression e) {
    visitExpression(e);
  }

  public void visitSizeofExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCSizeofExpression e) {
    visitExpression(e);
  }

  public void visitStatementExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCStatementExpression e) {
    visitExpression(e);
  }

  public void visitStruct(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCStruct e) {
    visitOCElement(e);
  }

  public void visitSwitchStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCSwitchStatement e) {
    visitStatement(e);
  }

  public void visitThrowExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCThrowExpression e) {
    visitExpression(e);
  }

  public void visitTryStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCTryStatement e) {
    visitStatement(e);
  }

  public void visitUnaryExpression(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCUnaryExpression e) {
    visitExpression(e);
  }

  public void visitWhileStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCWhileStatement e) {
    visitStatement(e);
  }
  public void visitNamespace(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCCppNamespace e) {
    visitOCElement(e);
  }

  public void visitStructLike(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCStructLike e) {
    visitOCElement(e);
  }

  public void visitUsingStatement(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCCppUsingStatement e) {
    visitOCElement(e);
  }
}
