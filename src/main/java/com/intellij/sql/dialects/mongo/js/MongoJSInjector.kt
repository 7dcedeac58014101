/*
 * Injects the JSRegexp language into MongoJS regular expression literals. The platform offers only
 * MongoJSLiteralExpressionImpl elements. getLanguagesToInject keeps those that are injection hosts
 * whose first child is a regexp literal token, and hands them to injectInRegexLiteral.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.lang.Language
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.sql.dialects.mongo.js.psi.impl.MongoJSLiteralExpressionImpl

class MongoJSInjector : MultiHostInjector {
  override fun getLanguagesToInject(registrar: MultiHostRegistrar, context: PsiElement) {
    if (context is PsiLanguageInjectionHost && isRegExpLiteral(context)) {
      injectInRegexLiteral(registrar, context)
    }
  }

  private fun injectInRegexLiteral(registrar: MultiHostRegistrar, host: PsiLanguageInjectionHost) {
    val text = host.text
    // The body lies between the opening slash at index 0 and the last slash, which comes before
    // any flags. For /ab/i the last slash is at 3, giving TextRange(1, 3), which covers ab.
    val offset = text.lastIndexOf('/')
    val jsRegexLang = Language.findLanguageByID("JSRegexp")

    // An offset of 1 or less means there is no body. For example, // has its last slash at 1 and /
    // has it at 0. Nothing is injected either when JSRegexp is not registered.
    if (offset <= 1 || jsRegexLang == null) return

    registrar
      .startInjecting(jsRegexLang)
      .addPlace(null, null, host, TextRange(1, offset))
      .doneInjecting()
  }

  override fun elementsToInjectIn() = listOf(MongoJSLiteralExpressionImpl::class.java)
}
