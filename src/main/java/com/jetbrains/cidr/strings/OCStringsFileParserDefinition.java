/*
 * Connects the strings language to the platform's parsing by supplying the lexer, the parser and
 * the root node type. It also names the whitespace, comment and string-literal token sets, and
 * turns finished nodes into PSI elements and files. The builder skips the whitespace and comment
 * tokens named here, so the parser only sees keys, =, values and semicolons.
 */
package com.jetbrains.cidr.strings;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.cidr.lang.lexer.OCStringsLexer;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;

import org.jetbrains.annotations.NotNull;

public class OCStringsFileParserDefinition implements ParserDefinition {
  @Override
  @NotNull
  public Lexer createLexer(final Project project) {
    return new OCStringsLexer();
  }

  @Override
  public PsiParser createParser(final Project project) {
    return new OCStringsFileParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return OCStringsFileElementTypes.STRINGS_FILE;
  }

  @Override
  @NotNull
  public TokenSet getWhitespaceTokens() {
    TokenSet whitespaces = OCTokenTypes.WHITESPACES;
    return whitespaces;
  }

  @Override
  @NotNull
  public TokenSet getCommentTokens() {
    TokenSet comments = OCTokenTypes.COMMENTS;
    return comments;
  }

  @Override
  @NotNull
  public TokenSet getStringLiteralElements() {
    TokenSet elements = TokenSet.create(OCTokenTypes.STRING_LITERAL);
    return elements;
  }

  @Override
  @NotNull
  public PsiElement createElement(final ASTNode node) {
    final IElementType elementType = node.getElementType();

    // Only entry nodes get their own class; the root and every other node fall back to a generic
    // wrapper.
    if (elementType == OCStringsFileElementTypes.LOCALIZED_STRING) {
      return new OCLocalizedStringImpl(node);
    }

    return new ASTWrapperPsiElement(node);
  }

  @Override
  public PsiFile createFile(final FileViewProvider viewProvider) {
    return new OCStringsFileImpl(viewProvider);
  }

  @Override
  public SpaceRequirements spaceExistenceTypeBetweenTokens(final ASTNode left,
                                                           final ASTNode right) {
    // MAY lets two adjacent tokens appear with or without a space between them.
    return SpaceRequirements.MAY;
  }
}
