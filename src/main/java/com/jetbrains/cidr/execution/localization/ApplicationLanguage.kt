/*
 * Models the languages a run configuration can launch an application in, either real languages
 * keyed by ISO code or Xcode pseudolanguages keyed by Xcode's internal identifier strings. Both
 * kinds store their key in languageId, and equality and hashing use only that key, so instances
 * compare by identity of language rather than by object. The companion exposes SystemLanguage as
 * the default choice.
 */
package com.jetbrains.cidr.execution.localization

import com.jetbrains.cidr.AppCodeBundle

/**
 * Represents a specific language supported by the OS (real or virtual) used to run or debug an application.
 */
sealed class ApplicationLanguage(val displayedName: String, val languageId: String) {
  /**
   * The ISO code becomes languageId; isRightToLeftDirected is not part of equality, so two
   * instances that differ only in that flag or in displayedName are equal.
   */
  class RealLanguage(displayedName: String, languageISOCode: String, val isRightToLeftDirected: Boolean) :
    ApplicationLanguage(displayedName, languageISOCode)

  /**
   * Each pseudolanguage is a singleton object whose languageId is the identifier string Xcode uses
   * for that launch option.
   */
  sealed class XcodePseudolanguage(displayedName: String, xcodeInternalIdentifier: String) :
    ApplicationLanguage(displayedName, xcodeInternalIdentifier) {
    object SystemLanguage
      : XcodePseudolanguage(
      displayedName = AppCodeBundle.message("execution.localization.system.language"),
      xcodeInternalIdentifier = "IDELaunchSchemeLanguageUseSystemLanguage"
    )

    object IDELaunchSchemeLanguageDoubleLocalizedStrings
      : XcodePseudolanguage(
      displayedName = AppCodeBundle.message("execution.localization.double.length.pseudolanguage"),
      xcodeInternalIdentifier = "IDELaunchSchemeLanguageDoubleLocalizedStrings"
    )

    object IDELaunchSchemeLanguageRightToLeftLayoutDirection
      : XcodePseudolanguage(
      displayedName = AppCodeBundle.message("execution.localization.right.to.left.pseudolanguage"),
      xcodeInternalIdentifier = "IDELaunchSchemeLanguageRightToLeftLayoutDirection"
    )

    object IDELaunchSchemeLanguageAccentedLatin
      : XcodePseudolanguage(
      displayedName = AppCodeBundle.message("execution.localization.accented.pseudolanguage"),
      xcodeInternalIdentifier = "IDELaunchSchemeLanguageAccentedLatin"
    )

    object IDELaunchSchemeLanguageBoundedString
      : XcodePseudolanguage(
      displayedName = AppCodeBundle.message("execution.localization.bounded.string.pseudolanguage"),
      xcodeInternalIdentifier = "IDELaunchSchemeLanguageBoundedString"
    )

    object IDELaunchSchemeLanguageRLO
      : XcodePseudolanguage(
      displayedName = AppCodeBundle.message("execution.localization.right.to.left.pseudolanguage.with.right.to.left.strings"),
      xcodeInternalIdentifier = "IDELaunchSchemeLanguageRLO"
    )
  }

  companion object {
    /**
     * Returns the SystemLanguage object itself, so callers can compare the result with either ==
     * or ===.
     */
    @JvmStatic
    val default: XcodePseudolanguage.SystemLanguage get() = XcodePseudolanguage.SystemLanguage
  }

  /**
   * Final so no subclass can change the rule: RealLanguage("French", "fr", false) equals
   * RealLanguage("Français", "fr", true) because only "fr" is compared.
   */
  final override fun equals(other: Any?) = when {
    this === other -> true
    other !is ApplicationLanguage -> false
    else -> languageId == other.languageId
  }

  /**
   * Hashes the same single field equals compares, keeping the two consistent for sets and maps.
   */
  final override fun hashCode() = languageId.hashCode()
}
