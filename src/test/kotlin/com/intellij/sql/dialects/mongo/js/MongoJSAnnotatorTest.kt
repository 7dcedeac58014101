/*
 * Builds small trees through the AST factory, runs MongoJSAnnotator on each identifier child and
 * compares the highlight key it reports with the expected one. node creates a composite of the
 * given type and hangs one Identifier per word under it, in word order. keys passes each element
 * to the annotator with a holder that records every annotation added. Word position matters: the
 * first child of a use, show or reference node is expected to get a different key than the second.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.CompositePsiElement
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.mongo.js.MongoJSSyntaxHighlighter.Companion.DB
import com.intellij.sql.dialects.mongo.js.MongoJSSyntaxHighlighter.Companion.KEYWORD
import com.intellij.sql.dialects.mongo.js.MongoJSSyntaxHighlighter.Companion.PROPERTY
import com.intellij.sql.dialects.mongo.js.psi.impl.MongoJSASTFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The highlight keys the annotator gives the identifiers of small trees the test builds. */
class MongoJSAnnotatorTest {
  /**
   * A composite of IDENTIFIER type wrapping one leaf, so the element's text is the given word.
   */
  private class Identifier(text: String) : CompositePsiElement(JSElementTypes.IDENTIFIER) {
    init {
      addChild(LeafElement(JSElementTypes.IDENTIFIER, text), null)
    }
  }

  private fun node(type: IElementType, vararg words: String): List<Identifier> {
    val parent = MongoJSASTFactory().createComposite(type)
    // Every identifier is attached to the same parent in word order, which fixes each one's
    // position under the parent.
    return words.map { Identifier(it).also { id -> parent.addChild(id, null) } }
  }

  private fun keys(elements: List<PsiElement>): List<TextAttributesKey?> = elements.map { element ->
    val annotations = mutableListOf<Annotation>()
    MongoJSAnnotator().annotate(element, object : AnnotationHolder {
      override fun add(annotation: Annotation) {
        annotations.add(annotation)
      }
    })
    // Null when the annotator added nothing or more than one annotation, so an unhighlighted name
    // shows as null in the list.
    annotations.singleOrNull()?.textAttributes
  }

  @Test
  fun `use and show words, property keys and the db reference are highlighted, other names not`() {
    // In a use statement the first word is expected to be a keyword and the word after it to get
    // the DB key.
    assertEquals(listOf(KEYWORD, DB), keys(node(JSElementTypes.USE_STATEMENT, "use", "shop")))
    assertEquals(listOf(KEYWORD, null), keys(node(JSElementTypes.SHOW_STATEMENT, "show", "things")))
    assertEquals(listOf(PROPERTY, null), keys(node(JSElementTypes.PROPERTY, "name", "value")))
    assertEquals(listOf(DB, null), keys(node(JSElementTypes.REFERENCE_EXPRESSION, "db", "users")))
  }
}
