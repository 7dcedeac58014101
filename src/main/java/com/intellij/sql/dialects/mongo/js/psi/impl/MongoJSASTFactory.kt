/*
 * Creates composite tree nodes for Mongo JS. Literal expression nodes become
 * MongoJSLiteralExpressionImpl, and every other composite type becomes a plain
 * MongoJSCompositePsiElement.
 */
package com.intellij.sql.dialects.mongo.js.psi.impl

import com.intellij.lang.ASTFactory
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.mongo.js.JSElementTypes

class MongoJSASTFactory : ASTFactory() {
  override fun createComposite(type: IElementType): CompositeElement =
    if (type == JSElementTypes.LITERAL_EXPRESSION) MongoJSLiteralExpressionImpl(type) else MongoJSCompositePsiElement(type)
}
