/*
 * Parses a Mongo JavaScript code fragment whose text is held in a node. parseContents finds the
 * project from that node, builds a PsiBuilder over its characters, and runs the language's
 * registered parser with the wrapped element type as root.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.database.script.MongoJSLanguage
import com.intellij.lang.ASTNode
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.PsiBuilderFactory
import com.intellij.psi.impl.source.tree.ICodeFragmentElementType
import com.intellij.psi.impl.source.tree.TreeElement
import com.intellij.psi.tree.IElementType

internal class MyElementType(val myElementType: IElementType) : ICodeFragmentElementType("MONGO_JS_CODE_FRAGMENT", MongoJSLanguage, false) {
  override fun parseContents(chameleon: ASTNode): ASTNode? {
    // The cast throws if the node is not a TreeElement.
    val project = (chameleon as TreeElement).manager.project
    val language = language
    val builder = PsiBuilderFactory.getInstance().createBuilder(project, chameleon, null, language, chameleon.chars)
    val parser = LanguageParserDefinitions.INSTANCE.forLanguage(language).createParser(project)
    // myElementType, not this type, is passed as the root, so the returned tree is built under
    // that element type.
    return parser.parse(myElementType, builder)
  }
}
