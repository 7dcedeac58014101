// Stand-in for the host platform's XMLParserDefinition: the parser definition of XML; no XML lexer or parser here.
package com.intellij.lang.xml;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public class XMLParserDefinition implements ParserDefinition {
  private static final IFileElementType XML_FILE = new IFileElementType("XML_FILE", new Language("XML") { });

  @Override
  public @NotNull Lexer createLexer(Project project) {
    // Throws here, unlike the platform's XML parser definition, which returns an XML lexer.
    throw new UnsupportedOperationException("No XML lexer");
  }

  @Override
  public PsiParser createParser(Project project) {
    // Throws too, where the platform returns an XML parser.
    throw new UnsupportedOperationException("No XML parser");
  }

  @Override
  public IFileElementType getFileNodeType() {
    return XML_FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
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
    return new XmlFileImpl(viewProvider, XML_FILE);
  }
}
