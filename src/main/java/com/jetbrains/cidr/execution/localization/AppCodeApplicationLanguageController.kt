/*
 * Builds the language choices and the region choices once, when the object initializes. Xcode
 * pseudolanguages come first, followed by the system languages reported by NSLocale; regions are
 * the ISO countries sorted by display name. It also turns a chosen language and region into app
 * launch arguments. Stored ids are mapped back through parseLanguageOption and parseRegion, which
 * fall back to the defaults.
 */
package com.jetbrains.cidr.execution.localization

import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.mac.foundation.Foundation.NSArray
import com.intellij.ui.mac.foundation.Foundation.NSAutoreleasePool
import com.intellij.ui.mac.foundation.Foundation.invoke
import com.intellij.ui.mac.foundation.Foundation.toStringViaUTF8
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.execution.localization.ApplicationLanguage.RealLanguage
import com.jetbrains.cidr.execution.localization.ApplicationLanguage.XcodePseudolanguage
import com.jetbrains.cidr.execution.localization.ApplicationLanguage.XcodePseudolanguage.IDELaunchSchemeLanguageAccentedLatin
import com.jetbrains.cidr.execution.localization.ApplicationLanguage.XcodePseudolanguage.IDELaunchSchemeLanguageBoundedString
import com.jetbrains.cidr.execution.localization.ApplicationLanguage.XcodePseudolanguage.IDELaunchSchemeLanguageDoubleLocalizedStrings
import com.jetbrains.cidr.execution.localization.ApplicationLanguage.XcodePseudolanguage.IDELaunchSchemeLanguageRLO
import com.jetbrains.cidr.execution.localization.ApplicationLanguage.XcodePseudolanguage.IDELaunchSchemeLanguageRightToLeftLayoutDirection
import com.jetbrains.cidr.execution.localization.ApplicationRegion.ApplicationCountry
import com.jetbrains.cidr.execution.localization.ApplicationRegion.Companion.isDefault
import java.util.Locale

object AppCodeApplicationLanguageController {

    private val realLanguageOptions: List<RealLanguage> = getRealLanguageOptions()

    private val pseudolanguageOptions: List<XcodePseudolanguage> = listOf(
      XcodePseudolanguage.SystemLanguage,
      IDELaunchSchemeLanguageDoubleLocalizedStrings,
      IDELaunchSchemeLanguageRightToLeftLayoutDirection,
      IDELaunchSchemeLanguageAccentedLatin,
      IDELaunchSchemeLanguageBoundedString,
      IDELaunchSchemeLanguageRLO
    )

    /**
     * This must stay below both lists, because object properties initialize top to bottom.
     */
    private val availableLanguageOptions: List<ApplicationLanguage> = pseudolanguageOptions + realLanguageOptions

    fun getAvailableLanguageOptions() = availableLanguageOptions

    /**
     * This is built after availableLanguageOptions for the same ordering reason; if two options
     * share a languageId, associateBy keeps the later one.
     */
    private val languageIdToAvailableOptionMap: Map<String, ApplicationLanguage> = availableLanguageOptions.associateBy { it.languageId }

    /**
     * The default region always comes first, followed by the countries in display-name order; the
     * map is read only when this is called, so declaring it further down does no harm.
     */
    fun getAvailableRegions() = listOf(ApplicationRegion.default) + availableRegionsMap.values

    private val availableRegionsMap: Map<String, ApplicationRegion> = getAvailableCountries().associateBy { it.id }

    private fun getRealLanguageOptions(): List<RealLanguage> {
      // The pool is drained in finally, so Objective-C objects autoreleased by the NSLocale and
      // NSArray calls are released even if the mapping throws.
      val pool = NSAutoreleasePool()
      try {
        val systemLanguagesList: List<ID> = NSArray(invoke("NSLocale", "systemLanguages")).list

        return systemLanguagesList.mapNotNull { id ->
          val languageISOCode = toStringViaUTF8(id)
          // Entries that do not convert to a string are dropped by mapNotNull.
          if (languageISOCode != null) {
            val locale = Locale.forLanguageTag(languageISOCode)
            // 2 is NSLocaleLanguageDirectionRightToLeft
            val isRightToLeftDirected = invoke("NSLocale",
                                               "characterDirectionForLanguage:", id).intValue() == 2
            // The display name is rendered in the JVM default locale, e.g. the tag "fr" gives
            // "French" under an English default.
            @NlsSafe val displayName = locale.displayName
            RealLanguage(displayName, languageISOCode, isRightToLeftDirected)
          }
          else {
            null
          }
        }
      }
      finally {
        pool.drain()
      }
    }

    private fun getAvailableCountries(): List<ApplicationRegion> {
        // Each ISO country code becomes a country region named in the JVM default locale; the code
        // also serves as the id that parseRegion looks up.
        return Locale.getISOCountries().map {
            val displayCountry = Locale("", it).displayCountry
            ApplicationCountry(it, displayCountry)
        }.sortedBy { it.displayName }
    }

    @JvmStatic
    fun parseLanguageOption(languageOptionId: String?): ApplicationLanguage = languageIdToAvailableOptionMap[languageOptionId] ?: ApplicationLanguage.default

    @JvmStatic
    fun parseRegion(regionISOCode: String?): ApplicationRegion = availableRegionsMap[regionISOCode] ?: ApplicationRegion.default

    @JvmStatic
    fun getCmdLanguageAndRegionSimulationArguments(language: ApplicationLanguage, region: ApplicationRegion): List<String> {
        // With no else branch, this expression needs a branch for every ApplicationLanguage
        // subtype.
        return when (language) {
            is RealLanguage -> {
                // E.g. language "fr" with region "CA" gives -AppleLanguages (fr) and -AppleLocale
                // fr_CA; with the default region the locale is just fr.
                val localeString = if (isDefault(region)) {
                    language.languageId
                } else {
                    getLocaleString(language.languageId, region.id)
                }
                listOf("-AppleLanguages", "(${language.languageId})",
                        "-AppleTextDirection", if (language.isRightToLeftDirected) "YES" else "NO",
                        "-AppleLocale", localeString)
            }
            is XcodePseudolanguage.SystemLanguage -> {
                // With the default region no arguments are produced; otherwise only the locale is
                // set, pairing the JVM default language with the region, e.g. en and DE give
                // en_DE.
                if (!isDefault(region)) {
                    //fill '-AppleLocale' argument
                    val defaultLanguage = Locale.getDefault().language
                    listOf("-AppleLocale", getLocaleString(defaultLanguage, region.id))
                } else {
                    emptyList()
                }
            }
            is IDELaunchSchemeLanguageDoubleLocalizedStrings -> listOf("-NSDoubleLocalizedStrings", "YES")
            is IDELaunchSchemeLanguageRightToLeftLayoutDirection -> listOf("-AppleTextDirection", "YES", "-NSForceRightToLeftWritingDirection", "YES")
            is IDELaunchSchemeLanguageAccentedLatin -> listOf("-NSAccentuateLocalizedStrings", "YES")
            is IDELaunchSchemeLanguageBoundedString -> listOf("-NSSurroundLocalizedStrings", "YES")
            is IDELaunchSchemeLanguageRLO -> listOf("-AppleTextDirection", "YES", "-NSForceRightToLeftWritingDirection", "YES", "-NSForceRightToLeftLocalizedStrings", "YES")
        }
    }

    private fun getLocaleString(languageISOCode: String, regionISOCode: String): String {
        return "${languageISOCode}_${regionISOCode}"
    }
}
