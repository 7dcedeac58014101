/*
 * Checks that the injector registers the regex language over the body of a regex literal. Recorder
 * implements the registrar: it keeps the language passed to startInjecting and pairs it with each
 * range given to addPlace, so the test sees what was injected and where. regexLiteral builds a
 * literal expression holding a REGEXP_LITERAL composite with one leaf of the given text.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.lang.Language
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.sql.dialects.mongo.js.psi.impl.MongoJSCompositePsiElement
import com.intellij.sql.dialects.mongo.js.psi.impl.MongoJSLiteralExpressionImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MongoJSInjectorTest {
  private val regexpLanguage = object : Language("JSRegexp") {}

  private class Recorder : MultiHostRegistrar {
    val places = mutableListOf<Pair<Language, TextRange>>()
    private var language: Language? = null
    override fun startInjecting(language: Language) = apply { this.language = language }
    override fun addPlace(prefix: String?, suffix: String?, host: PsiLanguageInjectionHost, rangeInsideHost: TextRange) =
      apply { places += language!! to rangeInsideHost }
    override fun doneInjecting() {}
  }

  private fun regexLiteral(text: String) = MongoJSLiteralExpressionImpl(JSElementTypes.LITERAL_EXPRESSION).apply {
    addChild(MongoJSCompositePsiElement(JSElementTypes.REGEXP_LITERAL).apply { addChild(LeafElement(JSElementTypes.REGEXP_LITERAL, text), null) }, null)
  }

  @Test
  fun `regex body between the first and last slash is injected, empty bodies are not`() {
    val recorder = Recorder()
    MongoJSInjector().getLanguagesToInject(recorder, regexLiteral("/a+/gi"))
    // For "/a+/gi" the body "a+" runs from offset 1 to 3, after the first slash and before the
    // last, so the flags are left out of the range.
    assertEquals(listOf(regexpLanguage to TextRange(1, 3)), recorder.places)

    val empty = Recorder()
    // Two slashes with nothing between them give an empty body, and no place is expected to be
    // added for it.
    MongoJSInjector().getLanguagesToInject(empty, regexLiteral("//"))
    assertEquals(emptyList<Any>(), empty.places)
  }
}
