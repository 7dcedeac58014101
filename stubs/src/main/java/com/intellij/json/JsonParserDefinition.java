// Stand-in for the host platform's JsonParserDefinition: the parser definition of JSON; no JSON lexer or parser here.
package com.intellij.json;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public class JsonParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE = new IFileElementType("JSON_FILE", JsonLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    throw new UnsupportedOperationException("No JSON lexer");
  }

  @Override
  public PsiParser createParser(Project project) {
    throw new UnsupportedOperationException("No JSON parser");
  }

  @Override
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    // Empty here; the platform lists JSON's comment and string-literal tokens in these two sets.
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    return new ASTWrapperPsiElement(node);
  }

  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    // The platform returns the JSON file's syntax tree instead of throwing.
    throw new UnsupportedOperationException("No JSON syntax trees");
  }

  protected com.intellij.openapi.fileTypes.FileType getFileType() {
    return JsonFileType.INSTANCE;
  }
}
