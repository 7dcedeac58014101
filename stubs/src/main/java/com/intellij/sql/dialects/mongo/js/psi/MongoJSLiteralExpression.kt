// Stand-in for the Mongo JS language engine's literal expression interface: a literal that may host another language.
package com.intellij.sql.dialects.mongo.js.psi

import com.intellij.psi.PsiLanguageInjectionHost

interface MongoJSLiteralExpression : MongoJSElement, PsiLanguageInjectionHost
