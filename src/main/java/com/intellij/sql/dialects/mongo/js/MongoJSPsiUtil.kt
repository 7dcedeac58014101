/*
 * Provides position checks on MongoJS PSI for the annotator and the injector. They test whether an
 * element is a property's first child, whether it is a top-level db reference, and whether its
 * first child is a regexp literal token.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.intellij.sql.dialects.mongo.js.JSElementTypes.PROPERTY
import com.intellij.sql.dialects.mongo.js.JSElementTypes.REFERENCE_EXPRESSION
import com.intellij.sql.dialects.mongo.js.JSElementTypes.REGEXP_LITERAL

fun isPropertyKey(element: PsiElement): Boolean {
  if (element.parent?.elementType != PROPERTY) return false
  if (element.parent.firstChild !== element) return false

  return true
}

fun isDbReference(element: PsiElement): Boolean {
  return element.text == "db" && isTopLevelReference(element)
}

fun isRegExpLiteral(element: PsiElement) = element.firstChild?.elementType == REGEXP_LITERAL

//region Helper functions
private fun isTopLevelReference(element: PsiElement): Boolean {
  // This climbs while each element is the first child of a REFERENCE_EXPRESSION parent, and
  // returns true on reaching any other parent. In a qualified chain only the leftmost name passes,
  // so db in db.x qualifies and db in x.db does not.
  if (element.parent?.elementType != REFERENCE_EXPRESSION) return true

  if (element === element.parent.firstChild) {
    return isTopLevelReference(element.parent)
  }
  return false
}
//endregion
