/*
 * Helpers for Exasol script DDL: one produces a CREATE OR REPLACE script and then its comment, and
 * one compares the old and new script sources by body only. trimScriptBody is the normalizer
 * passed to equalOrMissingProcessed, so CREATE statement text outside the body does not affect the
 * comparison.
 */
package com.intellij.database.dialects.exasol.generator.producers

import com.intellij.database.dialects.base.generator.getCreateStmt
import com.intellij.database.dialects.base.generator.producers.AlterProducer
import com.intellij.database.dialects.base.generator.producers.equalOrMissingProcessed
import com.intellij.database.dialects.base.generator.producers.orReplaceScript
import com.intellij.database.dialects.exasol.model.ExaSourceAware
import com.intellij.database.model.basic.BasicSourceAware
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.sql.psi.SqlCompositeElement
import com.intellij.sql.psi.SqlFile

fun <T : ExaSourceAware> AlterProducer<T>.exaCreateOrReplace() {
  orReplaceScript(this)
  // The comment statement is produced only when the target has one, and after orReplaceScript so
  // it follows the replace script.
  if (to.comment != null) {
    context.helper.createProducer(context, to).produceCommentIfSupported(false, to.comment)
  }
}

fun <T : BasicSourceAware> AlterProducer<T>.equalOrMissingScriptBody(): Boolean = when {
  // Without an SQL language in context, the sources count as equal without being compared.
  context.sqlLang == null -> true
  !equalOrMissingProcessed(element.sourceText?.content?.text, to.sourceText?.content?.text, ::trimScriptBody) -> false
  else -> true
}

internal fun trimScriptBody(file: SqlFile): String {
  // Walks the CREATE statement's children in order; if there is no CREATE statement or no
  // injection host child, the whole file text is used.
  var child = getCreateStmt(file)?.firstChild
  while (child != null) {
    if (child is PsiLanguageInjectionHost && child is SqlCompositeElement) {
      // the script body is the injection host inside the CREATE statement
      return child.text.removeSuffix("\n")
    }
    child = child.nextSibling
  }

  return file.text
}
