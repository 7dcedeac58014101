// Stand-in for the Mongo JS language engine's PSI element interface.
package com.intellij.sql.dialects.mongo.js.psi

import com.intellij.psi.PsiElement

interface MongoJSElement : PsiElement
