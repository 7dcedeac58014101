/*
 * Pre-Xcode 12 flavour of the documentation delegate. A link here carries a numeric topic id and a
 * developer documentation URL, joined by a delimiter. read parses the path back into
 * ReferenceData, and loadJson looks up the JSON by topic id and language. The HTML builder then
 * renders that JSON together with USR links collected from the same JSON.
 */
package com.jetbrains.cidr.documentation

import com.google.gson.JsonObject
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.documentation.db.XcodeJsonLoader
import com.jetbrains.cidr.documentation.db.json.Xcode8DocumentationHtmlBuilder
import com.jetbrains.cidr.documentation.db.json.Xcode8JsonUsrLinksCollector
import com.jetbrains.cidr.documentation.search.SourceLanguage

internal class Xcode8DocumentationProviderDelegate : XcodeDocumentationProviderDelegate<Xcode8DocumentationProviderDelegate.ReferenceData>(
  REFERENCE_SCHEME_NAME) {
  data class ReferenceData(val topicId: Int?, val developerDocumentationUrl: String?) : XcodeDocumentationProviderDelegate.ReferenceData {
    override val url = "$REFERENCE_SCHEME_NAME://${StringUtil.notNullize(topicId?.toString())}$DELIMITER${StringUtil.notNullize(developerDocumentationUrl)}"

    companion object {
      fun read(string: String): ReferenceData? {
        val s = string.split(DELIMITER)
        // Exactly two parts are required, so a missing delimiter, or a developer URL that itself
        // contains "#", makes the reference unreadable and the link is rejected.
        if (s.size == 2) {
          // An empty or non-numeric topic part yields a null topic id.
          val topicId = s[0].toIntOrNull()
          val referenceLink = s[1]
          return ReferenceData(topicId, referenceLink)
        }
        return null
      }

      private const val DELIMITER = "#"
    }
  }

  override fun buildDocumentationHtml(json: JsonObject, platformName: String?, language: SourceLanguage?): String? {
    // USR links are collected only when the language is known, and a null result from the
    // collector counts as no links.
    val usrReferences = if (language != null) Xcode8JsonUsrLinksCollector.collectUsrReferences(json, platformName, language) ?: emptyMap() else emptyMap()
    val l = language ?: SourceLanguage.default
    return Xcode8DocumentationHtmlBuilder(json, l, platformName, usrReferences).build()
  }

  override fun loadJson(referenceData: ReferenceData, language: SourceLanguage): JsonObject? {
    val topicId = referenceData.topicId
    // Without a topic id nothing is looked up, so fetchDocumentation tries the fallback language,
    // gets null again and gives up.
    return topicId?.let { XcodeJsonLoader.lookUpJsonByTopicId(language, topicId) }
  }

  override fun readReferenceData(urlPath: String) = ReferenceData.read(urlPath)

  override fun extractExternalDocumentationUrls(json: JsonObject, language: SourceLanguage): List<String> {
    return listOfNotNull(Xcode8DocumentationHtmlBuilder(json, language, null).externalDocumentationUrl)
  }

  private companion object {
    const val REFERENCE_SCHEME_NAME = "topicId"
  }
}
