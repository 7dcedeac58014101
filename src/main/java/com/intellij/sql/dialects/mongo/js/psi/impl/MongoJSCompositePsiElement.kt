/*
 * Composite node base for Mongo JS trees, combining the platform CompositePsiElement with
 * MongoJSElement.
 */
package com.intellij.sql.dialects.mongo.js.psi.impl

import com.intellij.psi.impl.source.tree.CompositePsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.mongo.js.psi.MongoJSElement

open class MongoJSCompositePsiElement(type: IElementType) : CompositePsiElement(type), MongoJSElement
