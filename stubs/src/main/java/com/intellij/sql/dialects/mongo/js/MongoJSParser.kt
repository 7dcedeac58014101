// Stand-in for the Mongo JS language engine's parser: wraps every token under the root node.
package com.intellij.sql.dialects.mongo.js

import com.intellij.lang.PsiBuilder
import com.intellij.psi.tree.IElementType

class MongoJSParser(private val builder: PsiBuilder) {
  fun parseJS(root: IElementType) {
    val marker = builder.mark()
    while (!builder.eof()) builder.advanceLexer()
    marker.done(root)
  }
}
