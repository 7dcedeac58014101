package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonObject
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.documentation.search.candidates.Xcode8DocumentationJsonCheckHelper
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Builds the documentation HTML of an entry of the Xcode 8 documentation database: the declaration for the platform,
 * the abstract, the discussion and the link to the external documentation. References with a USR in [usrReferences]
 * become links to their topics.
 */
internal class Xcode8DocumentationHtmlBuilder(
  json: JsonObject,
  language: SourceLanguage,
  private val platformName: String?,
  private val usrReferences: Map<String, Xcode8XmlDocDecoder.Reference> = emptyMap(),
) : XcodeDocumentationHtmlBuilder(json, language) {

  fun build(): String? {
    val html = StringBuilder()
    Xcode8DocumentationJsonCheckHelper.getBestDeclaration(json, platformName)?.let {
      html.append("<pre>").append(Xcode8XmlDocDecoder.decode(it, usrReferences)).append("</pre>")
    }
    for (section in listOf("abstract", "discussion")) {
      json.getObjectProperty<JsonObject>(section)?.extractContent()?.let { html.append(Xcode8XmlDocDecoder.decode(it, usrReferences)) }
    }
    if (html.isEmpty()) return null
    externalDocumentationUrl?.let { html.append(wrapExternalUrl(it)) }
    return "<div class='content'>$html</div>"
  }

  override val appleDeveloperDocumentationUrl: String?
    get() = json.getLinkOrDefault()

  override val xcodeDocumentationEntryUuid: String?
    get() = json.extractPath()

  override val dashDocumentationUrl: String?
    get() {
      val uuid = xcodeDocumentationEntryUuid ?: return null
      val kind = json.kindValue?.adjustKind()
      val title = json.getTitle()
      return if (kind == null || title == null) uuid else dashUrl(URLEncoder.encode(title, StandardCharsets.UTF_8), kind, uuid)
    }
}
