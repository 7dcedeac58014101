/*
 * Supplies the IDE platform with the pieces for building a light syntax tree: a lexer, the
 * OCLightParser, the OC_LIGHT_FILE root type, and the token sets it treats as whitespace, comments
 * and strings. Nodes become generic wrapper elements and the root becomes an OCLightFile.
 */
package com.jetbrains.cidr.lang.light.parser;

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
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.lexer.OCLexerSettings;
import com.jetbrains.cidr.lang.light.lexer.OCLightLexer;
import com.jetbrains.cidr.lang.light.psi.OCLightFile;
import com.jetbrains.cidr.lang.parser.OCElementType;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OCLightParserDefinition implements ParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    // A new lexer is built on each call, using the preprocessor-mode lexer settings.
    return new OCLightLexer(OCLexerSettings.forPreprocessor().build());
  }

  @Override
  public PsiParser createParser(Project project) {
    return new OCLightParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return OCTokenTypes.OC_LIGHT_FILE;
  }

  @NotNull
  @Override
  public TokenSet getWhitespaceTokens() {
    return OCTokenTypes.WHITESPACES;
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return OCTokenTypes.LIGHT_COMMENTS;
  }

  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    return OCTokenTypes.ALL_STRINGS;
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode psi) {
    // Every non-file node gets the same generic wrapper, so the light tree has no node-specific
    // element classes.
    return new ASTWrapperPsiElement(psi);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new OCLightFile(viewProvider);
  }

  /**
   * Maps every {@link OCElementType} in the given set to its light counterpart.
   */
  @NotNull
  public static TokenSet toLight(@NotNull TokenSet set) {
    // The cast fails with ClassCastException if the set holds any type that is not an
    // OCElementType; an empty set yields an empty set.
    final List<IElementType> lightTypes = ContainerUtil.map(set.getTypes(), type -> ((OCElementType)type).getLightType());
    return TokenSet.create(lightTypes.toArray(IElementType.EMPTY_ARRAY));
  }
}
