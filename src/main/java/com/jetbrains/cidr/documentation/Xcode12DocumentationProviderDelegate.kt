/*
 * Xcode 12 flavour of the documentation delegate. It handles links of the form xcode12:/<ref>: the
 * ref gets a language-specific Xcode documentation link prefix, and the result is the key used to
 * load the JSON. The loaded JSON is rendered by the Xcode 12 HTML builder.
 */
package com.jetbrains.cidr.documentation

import com.google.gson.JsonObject
import com.jetbrains.cidr.documentation.db.XcodeJsonLoader
import com.jetbrains.cidr.documentation.db.json.Xcode12DocumentationHtmlBuilder
import com.jetbrains.cidr.documentation.search.SourceLanguage

internal class Xcode12DocumentationProviderDelegate : XcodeDocumentationProviderDelegate<Xcode12DocumentationProviderDelegate.ReferenceData>(
  REFERENCE_SCHEME_NAME) {
  data class ReferenceData(private val ref: String) : XcodeDocumentationProviderDelegate.ReferenceData {
    override val url = "$REFERENCE_SCHEME_NAME:/$ref"

    /**
     * One ref maps to a different lookup key for each language, which is what lets
     * fetchDocumentation retry with a fallback language.
     */
    internal fun getXcodeUuid(language: SourceLanguage) = Xcode12DocumentationHtmlBuilder.xcodeDocumentationLinkPrefix(language) + ref
  }

  override fun buildDocumentationHtml(json: JsonObject, platformName: String?, language: SourceLanguage?): String? {
    // When the language is unknown, the page is rendered with the default language.
    val l = language ?: SourceLanguage.default
    return Xcode12DocumentationHtmlBuilder(json, l, platformName).build()
  }

  override fun loadJson(referenceData: ReferenceData, language: SourceLanguage): JsonObject? {
    val uuid = referenceData.getXcodeUuid(language)
    return XcodeJsonLoader.loadJson(uuid)
  }

  override fun readReferenceData(urlPath: String) = ReferenceData("/$urlPath")

  override fun extractExternalDocumentationUrls(json: JsonObject, language: SourceLanguage): List<String> {
    return listOfNotNull(Xcode12DocumentationHtmlBuilder(json, language, null).externalDocumentationUrl)
  }

  private companion object {
    const val REFERENCE_SCHEME_NAME = "xcode12"
  }
}
