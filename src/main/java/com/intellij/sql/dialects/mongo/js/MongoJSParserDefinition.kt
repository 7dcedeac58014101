/*
 * Connects the MongoJS language to the platform's parsing pipeline. The lexer is _MongoJSLexer
 * wrapped in JSFlexAdapter, the parser delegates to MongoJSParser.parseJS for the root type, and
 * the file node becomes a MongoJSFile. The comment and string token sets come from JSElementTypes.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.sql.dialects.mongo.js.JSElementTypes.COMMENTS
import com.intellij.sql.dialects.mongo.js.JSElementTypes.MONGO_JS_FILE
import com.intellij.sql.dialects.mongo.js.JSElementTypes.STRING_LITERALS

class MongoJSParserDefinition : ParserDefinition {
  override fun createParser(project: Project?): PsiParser = object : PsiParser {
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
      // parseJS must have built the whole tree under root, because treeBuilt is read as soon as it
      // returns.
      MongoJSParser(builder).parseJS(root)
      return builder.treeBuilt
    }
  }

  override fun getFileNodeType() = MONGO_JS_FILE
  override fun getCommentTokens() = COMMENTS
  override fun getStringLiteralElements(): TokenSet = STRING_LITERALS
  /**
   * This always throws, and the message holds the node's element type, or null when there is no
   * node. Any element type that reaches this definition is therefore treated as an error.
   */
  override fun createElement(node: ASTNode?): PsiElement = throw AssertionError(node?.elementType ?: node)
  /**
   * A null view provider yields a null file rather than an exception.
   */
  override fun createFile(viewProvider: FileViewProvider?) = viewProvider?.let(::MongoJSFile)
  override fun createLexer(project: Project?): Lexer = JSFlexAdapter(_MongoJSLexer(null, false))
}
