package com.jetbrains.cidr.strings

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.StringsBundle
import com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference

/**
 * Adds the referenced key to the strings tables of the languages that lack it, with the key itself
 * as the value, for the translator to replace.
 */
class OCProvideStringLocalizationsIntentionAction(private val reference: OCStringResourceReference) : IntentionAction {
  override fun getText(): String = StringsBundle.message("intention.provide.string.localizations", reference.canonicalText)

  override fun getFamilyName(): String = StringsBundle.message("intention.provide.string.localizations.family")

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
    reference.canonicalText.isNotEmpty() && reference.notLocalizedFiles.isNotEmpty()

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    val key = reference.canonicalText
    for (table in reference.notLocalizedFiles) {
      table.addStringPair(key, key)
    }
  }
}
