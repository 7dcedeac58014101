/*
 * Checks literal expressions that carry a string resource reference. When the key lacks
 * localizations for some languages, it adds a warning over the reference's range, with a quick fix
 * that provides them.
 */
package com.jetbrains.cidr.strings

import com.intellij.codeInspection.ProblemHighlightType
import com.jetbrains.cidr.lang.daemon.OCAnnotator
import com.jetbrains.cidr.lang.inspections.OCInspections
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference

class OCStringsObjCAnnotator : OCAnnotator() {
  override fun visitLiteralExpression(expression: OCLiteralExpression) {
    // Only the first string resource reference is checked. Literals with no such reference, or
    // with null references, are skipped.
    val reference = expression.references
                      ?.filterIsInstance<OCStringResourceReference>()
                      ?.firstOrNull()
                    ?: return

    val error = reference.createMissingLanguageErrorMessage()
    if (error != null) {
      val annotation = addWarningAnnotation(
        expression,
        reference.rangeInElement,
        OCInspections.StringLocalizationInspection::class.java,
        "CIDR", error,
        ProblemHighlightType.GENERIC_ERROR_OR_WARNING)

      registerQuickFix(annotation, OCProvideStringLocalizationsIntentionAction(reference))
    }
  }
}
