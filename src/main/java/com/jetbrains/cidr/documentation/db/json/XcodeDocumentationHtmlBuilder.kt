/*
 * Base for builders that turn a documentation JSON entry into HTML and link it to the external
 * viewer chosen in settings. Subclasses supply the web and Dash URLs and the Xcode entry UUID.
 * externalDocumentationUrl picks one of these by the current browser setting, and wrapExternalUrl
 * labels its link for that same setting.
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonObject
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.documentation.settings.OCExternalDocSettings

abstract class XcodeDocumentationHtmlBuilder(protected val json: JsonObject, protected val language: SourceLanguage) {
  /**
   * Read from settings on every access, so a changed setting is reflected without rebuilding the
   * builder.
   */
  private val externalBrowser: OCExternalDocSettings.Browser
    get() = OCExternalDocSettings.getSupportedBrowser()

  val externalDocumentationUrl: String?
    get() = when (externalBrowser) {
      OCExternalDocSettings.Browser.XCODE -> xcodeDocumentationUrl
      OCExternalDocSettings.Browser.DASH -> dashDocumentationUrl
      // Ingredients has no URL of its own here and falls back to the web documentation link.
      OCExternalDocSettings.Browser.WEB_BROWSER, OCExternalDocSettings.Browser.INGREDIENTS -> appleDeveloperDocumentationUrl
    }

  abstract val appleDeveloperDocumentationUrl: String?
  abstract val dashDocumentationUrl: String?
  private val xcodeDocumentationUrl: String?
    get() {
      val xcodeDocumentationEntryUuid = xcodeDocumentationEntryUuid
      if (xcodeDocumentationEntryUuid != null) {
        return "$XCODE_DOCUMENTATION_SCHEME://$xcodeDocumentationEntryUuid"
      }
      return null
    }

  abstract val xcodeDocumentationEntryUuid: String?
  protected fun wrapExternalUrl(url: String): String {
    return HtmlChunk.link(url, "Open in " + externalBrowser.linkText)
      .child(HtmlChunk.tag("icon").attr("src", "AllIcons.Ide.External_link_arrow")).toString()
  }

  private val OCExternalDocSettings.Browser.linkText: String
    get() = when (this) {
      OCExternalDocSettings.Browser.WEB_BROWSER -> "Developer Documentation"
      OCExternalDocSettings.Browser.XCODE -> "Xcode"
      OCExternalDocSettings.Browser.DASH -> "Dash"
      OCExternalDocSettings.Browser.INGREDIENTS -> "Unsupported"
    }

  protected fun dashUrl(name: String, kind: String, uuid: String) = "$DASH_DOCUMENTATION_SCHEME://$name/$kind/Apple_API_Reference.docset/$uuid"

  /**
   * Maps the codeListing kind to null so callers can treat it as having no kind; other values pass
   * through unchanged.
   */
  protected fun String.adjustKind(): String? = when (this) {
    "codeListing" -> null
    else -> this
  }

  /**
   * Unknown or null language strings give null rather than a default language.
   */
  protected fun sourceLanguageFromJsonStringValue(value: String?): SourceLanguage? = when (value) {
    "occ" -> SourceLanguage.OBJC
    "swift" -> SourceLanguage.SWIFT
    else -> null
  }

  companion object {
    const val DASH_DOCUMENTATION_SCHEME = "dash-appcode"
    internal const val XCODE_DOCUMENTATION_SCHEME = "apple-reference-documentation"
  }
}
