/*
 * Finds the Xcode documentation JSON that best matches a list of code-element candidates, trying
 * the element's own source language first and then a fallback language. The search looks up each
 * candidate's name and kind in a per-language index that is loaded from the documentation cache
 * when this object is initialised. Each JSON hit first goes through a base check of container,
 * platform and description. Only if that check prefers the hit does an advanced check compare
 * generic parameters and callable parameter types. Hits are ranked, and the first one that passes
 * both checks as preferred ends the search at once.
 */
package com.jetbrains.cidr.documentation.search.candidates

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.NotNullComputable
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.documentation.XcodeDocumentationProvider
import com.jetbrains.cidr.documentation.db.XcodeJsonLoader
import com.jetbrains.cidr.documentation.db.json.asListOf
import com.jetbrains.cidr.documentation.db.json.asStringList
import com.jetbrains.cidr.documentation.db.json.getObjectProperty
import com.jetbrains.cidr.documentation.db.json.isDocumentationAvailableForPlatform
import com.jetbrains.cidr.documentation.search.LanguageEntityType
import com.jetbrains.cidr.documentation.search.SearchResult
import com.jetbrains.cidr.documentation.search.SourceLanguage
import java.io.File

object XcodeDocumentationCandidateBasedSearch {

  /**
   * Null when the helper finds no comparator; checkAdvanced then reports every hit as not found,
   * so only base-checked results can be returned.
   */
  private val typesComparator: XcodeDocumentationTypesComparator? =
    XcodeDocumentationCandidateBasedSearchHelper.findTypesComparator()

  private val jsonDocumentationHelper = XcodeDocumentationJsonCheckHelper.instance

  internal data class Entry(
    val query: String,
    val type: LanguageEntityType?,
    val requestKey: String,
  ) : Comparable<Entry> {
    /**
     * Longer queries sort first, and equal lengths fall back to string order; for example "abc"
     * sorts before "ab", and "ab" sorts before "ac".
     */
    override fun compareTo(other: Entry): Int {
      if (this.query.length < other.query.length) {
        return 1
      }
      if (this.query.length > other.query.length) {
        return -1
      }
      return this.query.compareTo(other.query)
    }
  }

  data class CheckResult(
    val found: Boolean,
    val preferred: Boolean,
  )

  /**
   * Both index files are read eagerly during object initialisation, so the first use of this
   * object pays for reading two files.
   */
  private val indexes: HashMap<SourceLanguage, Array<Entry>> = hashMapOf(
    SourceLanguage.SWIFT to loadIndex(SourceLanguage.SWIFT),
    SourceLanguage.OBJC to loadIndex(SourceLanguage.OBJC),
  )

  @JvmStatic
  fun search(candidates: List<XcodeDocumentationCandidateInfo>, targetElement: PsiElement): SearchResult? {
    /**
     * The source language is read from PSI inside a read action; the platform name is fetched
     * outside it.
     */
    val originalLanguage = ApplicationManager.getApplication().runReadAction(NotNullComputable<SourceLanguage> {
      return@NotNullComputable SourceLanguage.of(targetElement)
    })
    val platformName = XcodeDocumentationCandidateBasedSearchHelper.getPlatformName(targetElement)
    return search(candidates, platformName, originalLanguage)
  }

  internal fun checkBase(
    activePlatformName: String?,
    xcodeJson: JsonObject,
    candidateInfo: XcodeDocumentationCandidateInfo,
  ): CheckResult {
    val containerName = candidateInfo.containerName
    val elementKind = candidateInfo.languageEntityType
    // Only methods, properties and subscripts need a non-empty description to be preferred; other
    // kinds are preferred as soon as the JSON matches.
    val isDescriptionCheckRequired = when (elementKind) {
      LanguageEntityType.InstanceMethod, LanguageEntityType.TypeMethod,
      LanguageEntityType.InstanceProperty, LanguageEntityType.TypeProperty,
      LanguageEntityType.InstanceSubscript,
        -> true
      else -> false
    }
    val isJsonCorrect = jsonDocumentationHelper.containerNameMatch(xcodeJson, containerName)
                        && xcodeJson.isDocumentationAvailableForPlatform(activePlatformName)
    val isDescriptionOk = !isDescriptionCheckRequired || jsonDocumentationHelper.checkDescriptionNotEmpty(xcodeJson)
    // For example, an InstanceMethod whose container and platform match but whose description is
    // empty gives found=true and preferred=false.
    return CheckResult(
      found = isJsonCorrect,
      preferred = isJsonCorrect && isDescriptionOk,
    )
  }

  internal fun checkAdvanced(
    activePlatformName: String?,
    xcodeJson: JsonObject,
    candidateInfo: XcodeDocumentationCandidateInfo,
    sourceLanguage: SourceLanguage,
  ): CheckResult {
    // Generic attributes must match before parameter types are compared at all.
    if (typesComparator != null && checkGenericAttributeNames(activePlatformName, xcodeJson, candidateInfo)) {
      // The first pass runs without type resolution, and a match there counts as preferred. The
      // second pass resolves types, and a match found only then counts as found but not preferred.
      if (checkCallableParameterTypes(xcodeJson, activePlatformName, candidateInfo, sourceLanguage, false)) {
        return CheckResult(found = true, preferred = true)
      }
      if (checkCallableParameterTypes(xcodeJson, activePlatformName, candidateInfo, sourceLanguage, true)) {
        return CheckResult(found = true, preferred = false)
      }
    }
    return CheckResult(false, false)
  }

  private fun checkGenericAttributeNames(
    activePlatformName: String?,
    xcodeJson: JsonObject,
    candidateInfo: XcodeDocumentationCandidateInfo,
  ): Boolean {
    // A candidate with no generic info passes. A candidate expecting an empty list matches JSON
    // that has no generics array, because getBestGenericAttributes returns emptyList there.
    val expectedGenericParameterAttributeNames = candidateInfo.genericAttributeNames ?: return true

    fun getBestGenericAttributes(): List<String>? {
      val attributeEntries = xcodeJson.getObjectProperty<JsonArray>("attributes", "generics")?.asListOf<JsonObject>()
                             ?: return emptyList()
      // Only the first attribute entry available on the active platform is used. If its
      // value.parameters is missing, the result is null, which fails against any expected list.
      for (attributeObj in attributeEntries) {
        val platforms = attributeObj.getObjectProperty<JsonArray>("platforms")?.asStringList()
        if (!isDocumentationAvailableForPlatform(activePlatformName, platforms)) {
          continue
        }
        return attributeObj.getObjectProperty<JsonArray>("value", "parameters")?.asStringList()
      }
      return emptyList()
    }

    val bestGenericAttributeNames = getBestGenericAttributes()
    return expectedGenericParameterAttributeNames == bestGenericAttributeNames
  }

  private fun checkCallableParameterTypes(
    xcodeJson: JsonObject,
    activePlatformName: String?,
    candidateInfo: XcodeDocumentationCandidateInfo,
    sourceLanguage: SourceLanguage,
    typesResolveEnabled: Boolean,
  ): Boolean {
    // A null parameter list means the parameter check is skipped, but an empty list must match
    // zero parameters in the JSON.
    val expectedParameters = candidateInfo.parameterTypePsiElements ?: return true
    val xcodeParameterTypeNames = jsonDocumentationHelper.extractParameterTypeNames(xcodeJson, activePlatformName)
    // Parameters are compared by position, so a difference in count rejects the hit before any
    // type is compared.
    if (expectedParameters.size != xcodeParameterTypeNames.size) {
      return false
    }
    for ((idx, expectedParameterTypePsiElement) in expectedParameters.withIndex()) {
      val xcodeParameterTypeName = xcodeParameterTypeNames[idx]
      // A missing comparator counts as unequal.
      val typesEqual = typesComparator?.isTypesEqual(
        expectedParameterTypePsiElement,
        xcodeParameterTypeName,
        sourceLanguage,
        typesResolveEnabled) ?: false
      if (!typesEqual) {
        return false
      }
    }
    return true
  }

  fun search(candidates: List<XcodeDocumentationCandidateInfo>, platformName: String?, originalLanguage: SourceLanguage): SearchResult? {
    fun search(candidates: List<XcodeDocumentationCandidateInfo>, platformName: String?, sourceLanguage: SourceLanguage): SearchResult? {
      var defaultResult: SearchResult? = null
      var advancedResult: SearchResult? = null
      for (candidate in candidates) {
        val entityType = candidate.languageEntityType
        val symbol = candidate.name
        // The index for the language is expected to exist; only SWIFT and OBJC are loaded, and any
        // other language makes the !! throw.
        for (xcodeJson in XcodeJsonLoader.lookUpJsonsByQuery(indexes[sourceLanguage]!!, entityType, symbol)) {
          val baseResultFound: Boolean
          val advancedResultFound: Boolean
          val baseResultPreferred: Boolean
          val advancedResultPreferred: Boolean
          run {
            // checking the base result
            val result = checkBase(platformName, xcodeJson, candidate)
            baseResultFound = result.found
            baseResultPreferred = result.preferred
          }
          // The advanced check only runs for hits whose base check is preferred.
          run {
            // checking the advanced result but only if the base one is preferred
            val result = if (baseResultPreferred)
              checkAdvanced(platformName, xcodeJson, candidate, sourceLanguage)
            else
              CheckResult(false, false)
            advancedResultFound = result.found
            advancedResultPreferred = result.preferred
          }

          // rating matches, if current matches are better than the previous ones
          val solution = SearchResult(xcodeJson, entityType, sourceLanguage)
          if (baseResultPreferred && advancedResultPreferred) {
            return solution // perfect match, so instantly exiting from the search loops
          }
          // A stored advanced result is replaced only by a preferred one; a result that is merely
          // found fills the slot only while it is empty. Default results follow the same rule, and
          // a hit is considered for the default slot only when it does not take the advanced slot.
          if (advancedResultPreferred || (advancedResultFound && advancedResult == null)) {
            advancedResult = solution
          } else if (baseResultPreferred || (baseResultFound && defaultResult == null)) {
            defaultResult = solution
          }
        }
      }
      // Any advanced match outranks the base-only match.
      return advancedResult ?: defaultResult
    }

    // trying to find for the original language
    val primarySearchResult = search(candidates, platformName, originalLanguage)
    if (primarySearchResult != null) {
      return primarySearchResult
    }

    // trying to find using fallback language
    val fallbackLanguage = SourceLanguage.getFallbackLanguage(originalLanguage)
    return if (fallbackLanguage != null) {
      search(candidates, platformName, fallbackLanguage)
    }
    else {
      null
    }
  }

  private fun loadIndex(sourceLanguage: SourceLanguage): Array<Entry> {
    val entries = ArrayList<Entry>()
    val indexFile = File(XcodeJsonLoader.DOCUMENTATION_CACHE_DIR, "${sourceLanguage.id}.txt")
    // The assertion does not stop execution, so a missing file makes forEachLine throw.
    XcodeDocumentationProvider.LOG.assertTrue(indexFile.exists())
    indexFile.forEachLine {
      // Each line holds NUL-separated query, numeric entity type id and request key. A line with
      // fewer than three fields, or with a non-numeric type, throws.
      val fields = it.split('\u0000')
      val queryType = LanguageEntityType.findType(fields[1].toInt())
      // An unknown type id is only logged, and the entry is still added with a null type.
      if (queryType == null) {
        XcodeDocumentationProvider.LOG.warn("Skipping entity type for ${fields[0]}: ${fields[1].toInt()}")
      }
      entries.add(Entry(fields[0], queryType, fields[2]))
    }
    return entries.toTypedArray()
  }
}
