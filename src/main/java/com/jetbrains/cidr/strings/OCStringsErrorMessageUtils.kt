/*
 * Builds inspection messages for string resource references. The prefix names the table file, and
 * the full unresolved message appends the quoted key. The missing-language message quotes each
 * language that lacks the key, and it is null when there is none.
 */
@file:JvmName("OCStringsErrorMessageUtils")

package com.jetbrains.cidr.strings

import com.intellij.codeInspection.util.InspectionMessage
import com.intellij.ide.nls.NlsMessages
import com.jetbrains.cidr.StringsBundle
import com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference

@InspectionMessage
fun OCStringResourceReference.createUnresolvedErrorMessagePrefix(): String? {
  return StringsBundle.message("inspection.not.localized", getTableFileName())
}

@InspectionMessage
fun OCStringResourceReference.createUnresolvedErrorMessage(): String? {
  // For the key greeting, this yields the prefix, a space and 'greeting'.
  return createUnresolvedErrorMessagePrefix() + " " + "'" + getCanonicalText() + "'"
}

@InspectionMessage
fun OCStringResourceReference.createMissingLanguageErrorMessage(): String? {
  val notLocalizedLanguages = getNotLocalizedLanguages()
  return if (notLocalizedLanguages.isEmpty())
    null
  else
    StringsBundle.message(
      "inspection.missing.localization",
      getCanonicalText(),
      notLocalizedLanguages.size,
      NlsMessages.formatAndList(notLocalizedLanguages.map { "'$it'" })
    )
}
