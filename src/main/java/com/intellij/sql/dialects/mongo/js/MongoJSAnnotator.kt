/*
 * Colours MongoJS identifiers in the editor. annotate passes only identifier tokens to
 * getIdentifierKey, which picks a highlighter key from the identifier's parent and position, using
 * the shared helpers isPropertyKey and isDbReference. A non-null key becomes an info annotation
 * whose text attributes carry that key, and a null key leaves the element unannotated.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType

class MongoJSAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    val key = when {
      element.elementType != JSElementTypes.IDENTIFIER -> null
      else -> getIdentifierKey(element)
    }

    if (key != null) {
      holder.createInfoAnnotation(element, null).textAttributes = key
    }
  }

  private fun getIdentifierKey(element: PsiElement) = when {
    // Property keys are checked first, so an identifier that is the first child of a property is
    // highlighted as a property even when its text is db.
    isPropertyKey(element) -> MongoJSSyntaxHighlighter.PROPERTY
    element.parent?.elementType == JSElementTypes.SHOW_STATEMENT -> when {
      // The first child of a show statement is the show word itself, so it is a keyword. Later
      // identifiers are keywords only if their text is in SHOW_COMMANDS, and otherwise they get db
      // colouring when isDbReference holds.
      element.parent.firstChild === element -> MongoJSSyntaxHighlighter.KEYWORD
      StatementParser.SHOW_COMMANDS.contains(element.text) -> MongoJSSyntaxHighlighter.KEYWORD
      isDbReference(element) -> MongoJSSyntaxHighlighter.DB
      else -> null
    }
    // In a use statement every identifier after the first is highlighted as a database name,
    // whatever its text.
    element.parent?.elementType == JSElementTypes.USE_STATEMENT -> when {
      element.parent.firstChild === element -> MongoJSSyntaxHighlighter.KEYWORD
      else -> MongoJSSyntaxHighlighter.DB
    }
    isDbReference(element) -> MongoJSSyntaxHighlighter.DB
    else -> null
  }
}
