/*
 * Supplies the parsing pieces for clang files through one shared instance: an OC lexer, a
 * ClangParser, the CLANG_FILE root type, comment and string token sets, and ClangPsiFile roots.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.language

import com.intellij.cidr.cpp.lexer.OCLexer
import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.lexer.OCLexerSettings
import com.jetbrains.cidr.lang.parser.OCLexerTokenTypes

class ClangParserDefinition private constructor() : ParserDefinition{
  companion object {
    val INSTANCE = ClangParserDefinition()
  }

  /**
   * Each call builds a fresh lexer from settings for CLanguageKind.maxLanguage(); the cast fails
   * at runtime if that value isn't an OCLanguageKind.
   */
  override fun createLexer(project: Project?): Lexer = OCLexer(OCLexerSettings.forLanguage(CLanguageKind.maxLanguage() as OCLanguageKind).build())

  override fun createParser(project: Project?): PsiParser = ClangParser()

  override fun getFileNodeType(): IFileElementType = CLANG_FILE

  override fun getCommentTokens(): TokenSet = OCLexerTokenTypes.LIGHT_COMMENTS

  override fun getStringLiteralElements(): TokenSet = OCLexerTokenTypes.ALL_STRINGS

  /**
   * Every node gets the same generic wrapper, so no node type has its own PSI class.
   */
  override fun createElement(node: ASTNode): PsiElement = ASTWrapperPsiElement(node)

  override fun createFile(viewProvider: FileViewProvider): PsiFile =
      ClangPsiFile(viewProvider)
}
