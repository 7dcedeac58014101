/*
 * Shared logic for resolving Xcode documentation links and rendering their JSON as HTML.
 * Subclasses supply the link format, the JSON lookup and the HTML builder. A link is accepted only
 * when its scheme matches the subclass's scheme name and its path parses. fetchDocumentation then
 * infers the source language from the PSI element, loads the JSON (retrying with a fallback
 * language) and builds the HTML with the element's platform name. The companion exposes a single
 * instance chosen by Xcode version.
 */
package com.jetbrains.cidr.documentation

import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.NotNullComputable
import com.intellij.psi.PsiElement
import com.intellij.util.UriUtil
import com.jetbrains.cidr.documentation.search.SearchResult
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateBasedSearchHelper
import com.jetbrains.cidr.xcode.XcodeBase

internal abstract class XcodeDocumentationProviderDelegate<REFERENCE_DATA : XcodeDocumentationProviderDelegate.ReferenceData>(
  private val referenceSchemeName: String) {
  interface ReferenceData {
    val url: String
  }

  /**
   * Unlike fetchDocumentation, this takes the language straight from the element, with no read
   * action and no Swift default; a null language is passed on, and each subclass then uses the
   * default language.
   */
  fun buildDocumentationHtml(searchResult: SearchResult, psiElement: PsiElement): String? {
    val language = SourceLanguage.of(psiElement)
    return buildDocumentationHtml(searchResult.json, getPlatformName(psiElement), language)
  }

  abstract fun buildDocumentationHtml(json: JsonObject, platformName: String?, language: SourceLanguage?): String?

  private fun getPlatformName(psiElement: PsiElement?): String? {
    psiElement ?: return null
    return XcodeDocumentationCandidateBasedSearchHelper.getPlatformName(psiElement)
  }

  fun fetchDocumentation(url: String, element: PsiElement?): String? {
    val referenceData = extractReferenceData(url)
    if (referenceData == null) {
      // This is reached when the scheme differs or the path cannot be parsed, and
      // canFetchDocumentationLink answers false for exactly these links.
      XcodeDocumentationProvider.LOG.error("Failed to fetch documentation: malformed documentation reference $url")
      return null
    }
    val language = getSourceLanguage(element)
    // Retry with the fallback language when nothing is found for the element's own language
    val json = tryLoadJson(referenceData, language) ?: tryLoadJson(referenceData, SourceLanguage.getFallbackLanguage(language)) ?: return null

    val platformName = if (element != null) getPlatformName(element) else null
    // The HTML is built with the element's own language, even when the JSON came from the fallback
    // language.
    return buildDocumentationHtml(json, platformName, language)
  }

  private fun tryLoadJson(referenceData: REFERENCE_DATA, language: SourceLanguage?): JsonObject? {
    // A null fallback language ends the retry chain here, without calling loadJson.
    language ?: return null
    return loadJson(referenceData, language)
  }

  protected abstract fun loadJson(referenceData: REFERENCE_DATA, language: SourceLanguage): JsonObject?

  private fun getSourceLanguage(element: PsiElement?): SourceLanguage {
    // PSI is read inside a read action, and a null element skips this step, so the method falls
    // through to Swift with a warning.
    val l = element?.let { ApplicationManager.getApplication().runReadAction(NotNullComputable { SourceLanguage.of(it) }) }
    return l ?: run { XcodeDocumentationProvider.LOG.warn("Failed to obtain source language for '${element?.text}', default to swift"); SourceLanguage.SWIFT }
  }

  fun canFetchDocumentationLink(link: String?): Boolean {
    // A null link, a different scheme or an unparsable path all answer false.
    link ?: return false
    return extractReferenceData(link) != null
  }

  private fun extractReferenceData(url: String): REFERENCE_DATA? {
    val couple = UriUtil.splitScheme(url)
    // The scheme comparison is exact, so a link in the other Xcode version's scheme is rejected.
    return if (couple.first == referenceSchemeName) readReferenceData(couple.second) else null
  }

  protected abstract fun readReferenceData(urlPath: String): REFERENCE_DATA?

  protected abstract fun extractExternalDocumentationUrls(json: JsonObject, language: SourceLanguage): List<String>

  /**
   * The delegate is chosen once, when the companion is first initialized: version 12 and above use
   * the xcode12 scheme, and older versions use the topicId scheme.
   */
  companion object {
    // Picks the delegate matching the installed Xcode version
    @JvmStatic
    val instance: XcodeDocumentationProviderDelegate<*> =
      if (XcodeBase.getVersion().isOrGreaterThan(12)) Xcode12DocumentationProviderDelegate()
      else Xcode8DocumentationProviderDelegate()
  }
}
