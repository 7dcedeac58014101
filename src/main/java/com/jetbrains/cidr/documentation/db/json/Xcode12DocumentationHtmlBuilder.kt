/*
 * Turns one Xcode 12 documentation JSON entry into an HTML fragment for a quick documentation
 * popup. It also derives Apple web, Dash and Xcode link targets for the same entry. The
 * constructor reads the entry's own identifier and collects every usable entry of the "references"
 * object into a map. build() and the link properties then look up cross-links in that map.
 * Rendering goes from build() into section builders, then parseContent, parseContentPiece and
 * parseTextPiece, and each step returns null when it produced nothing, so empty sections add no
 * markup.
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.io.encodeUrlQueryParameter
import com.jetbrains.cidr.documentation.Xcode12DocumentationProviderDelegate
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.lang.documentation.CidrDocumentationProvider

/**
 * Parses json file containing parsed xcode documentation (appeared in xcode 12).
 * Unknown text pieces found in [json] are logged and skipped.
 */
internal class Xcode12DocumentationHtmlBuilder(
  json: JsonObject,
  language: SourceLanguage,
  private val platformName: String?,
) : XcodeDocumentationHtmlBuilder(json, language) {

  /**
   * The entry's own "identifier.url", or null when absent; it is the key for the entry's own
   * reference and marks links that point back to this same page.
   */
  private val selfReferenceId: String?
  private val references: Map<String, Reference>

  /**
   * Both fields are filled once here, so build() and the link properties can run in any order and
   * any number of times.
   */
  init {
    selfReferenceId = json.getAsJsonObject("identifier")?.let { identifier ->
      getStringPrimitiveValue(identifier, "url")
    }
    references = collectReferences(json)
  }

  /**
   * Sections are appended in display order: article title, declaration, abstract, primary content,
   * availability, external link. Returns null when none of them produced text, so callers get no
   * empty wrapper div.
   */
  fun build(): String? {
    val htmlBuilder = StringBuilder()
    buildArticleNameIfNeeded(htmlBuilder)
    buildDeclaration(references, htmlBuilder)
    buildAbstractHtml(references, htmlBuilder)
    buildPrimaryContentSectionsHtml(references, htmlBuilder)
    buildAvailabilityHtml(htmlBuilder)
    buildExternalLink(htmlBuilder)
    return if (htmlBuilder.isNotEmpty()) {
      StringBuilder("<div class='content'>").append(htmlBuilder).append("</div>").toString()
    }
    else {
      null
    }
  }

  /**
   * Prefers the path of the entry's own reference, prefixed with the Apple developer host;
   * otherwise it swaps the documentation URI prefix of selfReferenceId for that host; otherwise
   * null.
   */
  override val appleDeveloperDocumentationUrl: String? get() =
    selfReferenceId?.let {
      references[it]?.ref?.let { "https://developer.apple.com$it" }
    }
    ?: run {
    val documentationPrefix = "doc://com.apple.documentation"
    if (selfReferenceId?.startsWith(documentationPrefix) == true) {
      selfReferenceId.replace(documentationPrefix, "https://developer.apple.com")
    }
    else {
      null
    }
  }

  /**
   * Needs the entry UUID plus a kind and a query-encoded title; if any of the three is missing it
   * falls back to the bare UUID, which may itself be null.
   */
  override val dashDocumentationUrl: String? get() {
    val metadata = json.getAsJsonObject("metadata")
    // An adjusted symbolKind wins; roleHeading is used only when symbolKind is absent.
    val kind = getStringPrimitiveValue(metadata, "symbolKind")?.adjustKind()
               ?: getStringPrimitiveValue(metadata, "roleHeading")
    val encodedTitle = getStringPrimitiveValue(metadata, "title")?.let { encodeUrlQueryParameter(it) }
    val uuid = xcodeDocumentationEntryUuid
    return if (uuid == null || kind == null || encodedTitle == null) uuid else dashUrl(encodedTitle, kind, uuid)
  }

  /**
   * Language-specific variant paths take priority over the reference map; the chosen value is
   * query-encoded before it is returned.
   */
  override val xcodeDocumentationEntryUuid: String? get() {
    val uuid = getUuidFromPaths(getArraySafe(json, "variants")) ?: getUuidFromReferences(references)
    return uuid?.let { encodeUrlQueryParameter(it) }
  }

  /**
   * Takes the entry's own reference path, or else selfReferenceId with the documentation URI
   * prefix removed, and puts the current language's link prefix in front.
   */
  private fun getUuidFromReferences(references: Map<String, Reference>): String? {
    val ref = run {
      val documentationPrefix = "doc://com.apple.documentation"
      var result = selfReferenceId?.let { references[it]?.ref }
      if (result == null && selfReferenceId?.startsWith(documentationPrefix) == true) {
        result = selfReferenceId.replace(documentationPrefix, "")
      }
      result
    }
    return ref?.let { xcodeDocumentationLinkPrefix(language) + it }
  }

  /**
   * The first variant whose traits list this builder's language decides the result, even when that
   * variant has no paths, in which case null is returned without checking later variants.
   */
  private fun getUuidFromPaths(variants: JsonArray?): String? {
    variants?.forEach { variantJson ->
      val languagesAvailable = getArraySafe(variantJson, "traits")
                                 ?.mapNotNull {
                                   sourceLanguageFromJsonStringValue(getStringPrimitiveValue(it, "interfaceLanguage"))
                                 }
                               ?: emptyList()

      val languageToUse = if (languagesAvailable.contains(language)) language else null
      if (languageToUse != null) {
        // Leading slashes are trimmed so that exactly one separator follows the prefix; for
        // example, a path "//documentation/foo" becomes prefix + "/documentation/foo".
        return getArraySafe(variantJson, "paths")?.firstOrNull()?.asString?.let { canonicalPath ->
          xcodeDocumentationLinkPrefix(languageToUse) + "/" + StringUtil.trimLeading(canonicalPath, '/')
        }
      }
    }

    return null
  }

  /**
   * Writes one line per platform that has a name, e.g. name "iOS", introducedAt "13.0" gives "iOS
   * 13.0+", and adding deprecatedAt "15.0" gives "iOS 13.0-15.0 Deprecated".
   */
  private fun buildAvailabilityHtml(htmlBuilder: StringBuilder) {
    val metadata = json.getAsJsonObject("metadata")
    val platformsInfoArray = metadata?.let { getArraySafe(it, "platforms") } ?: emptyList()
    val availableInFormattedLines = HtmlBuilder()
    platformsInfoArray.forEach { platformInfoArrayElement ->
      if (platformInfoArrayElement != null) {
        val name = getStringPrimitiveValue(platformInfoArrayElement, "name")
        val intoducedAt = getStringPrimitiveValue(platformInfoArrayElement, "introducedAt")
        val deprecatedAt = getStringPrimitiveValue(platformInfoArrayElement, "deprecatedAt")
        if (name != null) {
          availableInFormattedLines.append(name)
          // The deprecation range is written only when an introduced version exists, so a platform
          // with only deprecatedAt shows just its name.
          if (intoducedAt != null) {
            availableInFormattedLines.append(" ").append(intoducedAt)
            if (deprecatedAt != null) {
              availableInFormattedLines.append("-").append(deprecatedAt).append(" ").append("Deprecated")
            }
            else {
              availableInFormattedLines.append("+")
            }
          }
          availableInFormattedLines.append(HtmlChunk.br())
        }
      }
    }
    // The bold "Availability" title is added only when at least one platform line was written.
    if (!availableInFormattedLines.isEmpty) {
      val htmlBuilderTitleAndContent = HtmlBuilder()
        .append(HtmlChunk.span("font-weight: bold").addText("Availability"))
        .append(HtmlChunk.br())
        .append(availableInFormattedLines)
        .append(HtmlChunk.br())
      htmlBuilder.append(htmlBuilderTitleAndContent.toString())
    }
  }

  private fun buildExternalLink(htmlBuilder: StringBuilder) {
    val externalDocumentationUrl = externalDocumentationUrl
    if (externalDocumentationUrl != null) {
      htmlBuilder.append(wrapExternalUrl(externalDocumentationUrl))
    }
  }

  /**
   * Only entries whose metadata role is exactly "article" get their escaped title as a heading,
   * because such pages have no declaration to name them.
   */
  private fun buildArticleNameIfNeeded(htmlBuilder: StringBuilder) {
    val roleString = getStringPrimitiveValue(json.getAsJsonObject("metadata"), "role") ?: return
    val article = "article"
    if (roleString != article) {
      return
    }
    getStringPrimitiveValue(json.getAsJsonObject("metadata"), "title")?.let { articleName ->
      htmlBuilder.append(articleName.escapedHtml().wrapHeading())
    }
  }

  /**
   * Abstract pieces that are not objects or have no type are skipped; unknown types are logged by
   * parseTextPiece and add nothing.
   */
  private fun buildAbstractHtml(references: Map<String, Reference>, htmlBuilder: StringBuilder) {
    val abstractSectionArray = getArraySafe(json, "abstract") ?: return
    val abstractBuilder = StringBuilder()
    for (abstractPiece in abstractSectionArray) {
      val pieceJsonObject = abstractPiece as? JsonObject
      val type = pieceJsonObject?.let { getStringPrimitiveValue(it, "type") } ?: continue
      pieceJsonObject?.let { parseTextPiece(type, it, references) }?.let(abstractBuilder::append)
    }

    if (abstractBuilder.isNotEmpty()) {
      htmlBuilder.append(abstractBuilder).append("<br><br>")
    }
  }

  /**
   * Only "content" and "parameters" sections are rendered here; "declarations" sections are
   * handled earlier by buildDeclaration, and other kinds add nothing.
   */
  private fun buildPrimaryContentSectionsHtml(references: Map<String, Reference>, htmlBuilder: StringBuilder) {
    val contentSectionJsonObjects = json["primaryContentSections"] as? JsonArray ?: return
    contentSectionJsonObjects.forEach forEach@{ sectionElement ->
      val sectionJsonObject = sectionElement as? JsonObject ?: return@forEach
      val kind = sectionJsonObject.getKindValue() ?: return@forEach
      when (kind) {
        "content" -> parseContent(sectionJsonObject, references, true, true)
        "parameters" -> parseParameters(sectionJsonObject, references)
        else -> {
          //do nothing
          null
        }
      }?.let(htmlBuilder::append)
    }
  }

  /**
   * Renders the declaration chosen for the current platform; if a declarations section yields no
   * usable declaration, the method stops at once and later sections are not examined.
   */
  private fun buildDeclaration(references: Map<String, Reference>, htmlBuilder: StringBuilder) {
    val contentSectionJsonObjects = json["primaryContentSections"] as? JsonArray ?: return
    for (sectionElement in contentSectionJsonObjects) {
      val sectionJsonObject = sectionElement as? JsonObject ?: continue
      val kind = sectionJsonObject.getKindValue() ?: continue
      if (kind == "declarations") {
        val declarationJsonObject = findCorrectDeclaration(sectionJsonObject, platformName) ?: return
        parseDeclarationItem(declarationJsonObject, references)?.let {
          htmlBuilder.append(it)
        }
      }
    }
  }

  /**
   * Parameters without a name or without renderable content are dropped; the rest become
   * name/content rows of a side-by-side table under a "Parameters" heading.
   */
  private fun parseParameters(sectionJsonObject: JsonObject, references: Map<String, Reference>): String? {
    val parametersKey = "parameters"
    val parametersJsonFormElements = getArraySafe(sectionJsonObject, parametersKey) ?: return null
    val parametersData = mutableListOf<Pair<String, String>>()
    for (parameterElement in parametersJsonFormElements) {
      val parameterJsonObject = asJsonObjectSafe(parameterElement)
      val parameterName = parameterJsonObject?.let { getStringPrimitiveValue(it, "name") }?.escapedHtml() ?: continue
      parseContent(parameterJsonObject, references)?.let {
        parametersData.add(parameterName to it)
      }
    }
    return if (parametersData.isNotEmpty()) {
      "Parameters".wrapHeading() + wrapTitledTextToHtmlTable(parametersData, false)
    }
    else {
      null
    }
  }

  /**
   * With a platform name, picks the first declaration whose "platforms" list matches it ignoring
   * case, for example "iOS" matching "ios"; with no match or no platform name, the first
   * declaration is used.
   */
  private fun findCorrectDeclaration(declarationsSectionJsonObject: JsonObject, platformName: String?): JsonObject? {
    val declarations = getArraySafe(declarationsSectionJsonObject, "declarations") ?: return null
    val correctDeclaration =  if (platformName != null) {
      declarations.find { declaration ->
        asJsonObjectSafe(declaration)?.let { getArraySafe(it, "platforms")?.asStringList() }?.any {
          StringUtil.equalsIgnoreCase(it, platformName)
        } ?: false
      } ?: declarations.first()
    }
    else {
      declarations.first()
    }
    return asJsonObjectSafe(correctDeclaration)
  }

  /**
   * Keywords and identifiers are bolded, type identifiers are linked through the reference map,
   * and all other tokens are copied escaped; tokens with no text are skipped.
   */
  private fun parseDeclarationItem(declaration: JsonObject, references: Map<String, Reference>): String? {
    val tokens = getArraySafe(declaration, "tokens") ?: return null
    val result = StringBuilder()
    for (token in tokens) {
      val tokenItem = asJsonObjectSafe(token) ?: continue
      val kind = tokenItem.getKindValue()
      val text = tokenItem.getTextValue()?.escapedHtml() ?: continue
      when (kind) {
        "keyword" -> result.append(text.wrapBoldHtml())
        "identifier" -> result.append(text.wrapBoldHtml())
        "typeIdentifier" -> {
          val referenceId = tokenItem.getIdentifierValue()
          val typeIdentifierText = tokenItem.getTextValue()
          result.append(getReferenceText(references, referenceId, typeIdentifierText, true) ?: typeIdentifierText)
        }
        else -> result.append(text)
      }
    }
    // A blank token sequence gives null, so no empty definition block is added.
    return result.toStringOrNull()?.let {
      "<div class='definition'>$it</div><br>"
    }
  }

  /**
   * Entries that are not objects or lack a title or url are left out, so later lookups of their
   * ids fall back to plain text.
   */
  private fun collectReferences(json: JsonObject): Map<String, Reference> {
    val result = mutableMapOf<String, Reference>()
    val references = json["references"] as? JsonObject ?: return result
    for ((refId, refObjectJson) in references.entrySet()) {
      asJsonObjectSafe(refObjectJson)?.let {
        Reference.create(it)
      }?.let {
        result[refId] = it
      }
    }
    return result
  }

  /**
   * By default the whole "content" array is rendered with paragraph breaks; returns null when the
   * array is missing or renders to nothing.
   */
  private fun parseContent(
    contentSection: JsonObject?,
    references: Map<String, Reference>,
    renderTopLevelContentOnly: Boolean = false,
    renderBrakesBetweenParagraphs: Boolean = true
  ): String? {
    if (contentSection == null) {
      return null
    }
    val contentPieces = getArraySafe(contentSection, "content") ?: return null
    return doParseContent(contentPieces, renderTopLevelContentOnly, references, renderBrakesBetweenParagraphs)
  }

  private fun doParseContent(
    contentPieces: Iterable<JsonElement>,
    renderTopLevelContentOnly: Boolean,
    references: Map<String, Reference>,
    renderBrakesBetweenParagraphs: Boolean
  ): String? {
    // With renderTopLevelContentOnly, the anchor of the latest heading applies to every piece
    // after it, and pieces before the first heading are skipped because the anchor is still null.
    val result = StringBuilder()
    var currentAnchor: Int? = null
    for (contentPiece in contentPieces) {
      if (renderTopLevelContentOnly) {
        // Example: pieces [heading anchor "0", paragraph, heading anchor "2", paragraph] render
        // the first heading and paragraph and skip the rest.
        val anchor = parseAnchor(asJsonObjectSafe(contentPiece))
        currentAnchor = anchor ?: currentAnchor
        if (currentAnchor != 0) {
          // only content under a heading whose anchor is 0 is rendered
          continue
        }
      }
      val pieceJsonObject = contentPiece as? JsonObject ?: continue
      val type = getStringPrimitiveValue(pieceJsonObject, "type")
      parseContentPiece(type, pieceJsonObject, references, renderBrakesBetweenParagraphs)?.let(result::append)
    }
    return if (result.isNotEmpty()) result.toString() else null
  }

  /**
   * Only headings carry an anchor; a non-numeric anchor parses to the default 0 and so counts as
   * top-level content.
   */
  private fun parseAnchor(contentPiece: JsonObject?): Int? {
    if (contentPiece != null) {
      val anchor = getStringPrimitiveValue(contentPiece, "anchor")
      if (anchor != null && getStringPrimitiveValue(contentPiece, "type") == "heading") {
        return StringUtil.parseInt(anchor, 0)
      }
    }
    return null
  }

  /**
   * Ordered lists are rendered by parseUnorderedList, and an "aside" needs a style, which becomes
   * its capitalized heading, e.g. "note" gives a bold "Note" before the aside's content.
   */
  private fun parseContentPiece(
    kind: String?,
    piece: JsonObject,
    references: Map<String, Reference>,
    renderBrakesBetweenParagraphs: Boolean
  ): String? =
    when (kind ?: return null) {
      "paragraph" -> parseParagraph(piece, references, renderBrakesBetweenParagraphs)
      "heading" -> parseHeading(piece)
      "codeListing" -> parseCodeListing(piece)
      "unorderedList" -> parseUnorderedList(piece, references)
      "orderedList" -> parseUnorderedList(piece, references)
      "aside" -> {
        val style = getStringPrimitiveValue(piece, "style")?.let { it.capitalize().escapedHtml().wrapHeading() }
        val content = if (style != null) parseContent(piece, references) else null
        content?.let { style + it }
      }
      else -> null
    }

  /**
   * Each code line is escaped separately and the lines are joined with <br> inside a pre block, in
   * a table with the listing background color and border style.
   */
  private fun parseCodeListing(piece: JsonObject): String? {
    val codeArray = getArraySafe(piece, "code") ?: return null
    val code = codeArray.asStringList()?.joinToString("<br>") { CidrDocumentationProvider.escapeHTML(it) } ?: return null
    val style = codeListingBorderStyle()
    return """<table bgcolor="#${CODE_LISTING_BG_COLOR.toColorHexString()}" style="$style"><tr><td>
         |<code><pre>$code</pre></code>
         |</td></tr></table><br>""".trimMargin()
  }

  private fun parseHeading(jsonObject: JsonObject): String? =
    jsonObject.getTextValue()?.escapedHtml()?.wrapHeading()

  /**
   * Items are rendered without paragraph breaks so each <li> holds tight text; items that render
   * to nothing are omitted, and a list with no items left returns null.
   */
  private fun parseUnorderedList(jsonObject: JsonObject, references: Map<String, Reference>): String? {
    val listItems = getArraySafe(jsonObject, "items") ?: return null
    val content = mutableListOf<String>()
    for (listItem in listItems) {
      asJsonObjectSafe(listItem)?.let { parseContent(it, references, false, false) }?.let(content::add)
    }
    return if (content.isNotEmpty()) {
      val values = content.joinToString(separator = "") { "<li>$it</li>" }
      "<ul>$values</ul><br>"
    } else {
      null
    }
  }

  /**
   * Adds two line breaks after non-empty text when asked; nested uses such as emphasis and strong
   * pass false to stay inline.
   */
  private fun parseParagraph(contentSection: JsonObject,
                             references: Map<String, Reference>,
                             shouldAddBrake: Boolean = true): String? {
    val content = contentSection["inlineContent"] as? JsonArray ?: return null
    val htmlBuilder = StringBuilder()
    for (element in content) {
      val inlineContentPiece = asJsonObjectSafe(element)
      val type = inlineContentPiece?.let { getStringPrimitiveValue(it, "type") } ?: continue
      parseTextPiece(type, inlineContentPiece, references)?.let(htmlBuilder::append)
    }

    if (shouldAddBrake && htmlBuilder.isNotEmpty()) {
      htmlBuilder.append("<br><br>")
    }

    // Whitespace-only output becomes null, so callers skip it.
    return htmlBuilder.toStringOrNull()
  }

  /**
   * Handles a single inline piece: emphasis and strong recurse into their own inlineContent, and
   * links and references are turned into anchors.
   */
  private fun parseTextPiece(type: String,
                             jsonObject: JsonObject,
                             references: Map<String, Reference>): String? =
    when (type) {
      "text" -> jsonObject.getTextValue()?.escapedHtml()
      "emphasis" -> {
        parseParagraph(jsonObject, references, false)
      }
      "codeVoice" -> getStringPrimitiveValue(jsonObject, "code")?.escapedHtml()
      "link" -> wrapExternalLink(
        getStringPrimitiveValue(jsonObject, "title")?.escapedHtml(),
        getStringPrimitiveValue(jsonObject, "destination")
      )
      "reference" -> {
        val referenceId = jsonObject.getIdentifierValue()
        // A missing isActive flag counts as active, so only an explicit false renders plain text.
        val isActive = jsonObject.getBooleanSafe("isActive") != false
        getReferenceText(references, referenceId, null, isActive)
      }
      "strong" -> {
        parseParagraph(jsonObject, references, false)?.wrapBoldHtml()
      }
      else -> {
        LOG.warn("Unknown text piece type '$type'")
        null
      }
    }

  /**
   * Inactive references show only their title, links back to this same page (anchor ignored) show
   * text without a link, and other references become links. Unknown or null ids fall back to the
   * escaped text, or null when there is none.
   */
  private fun getReferenceText(references: Map<String, Reference>,
                               referenceId: String?,
                               text: String?,
                               isActive: Boolean): String? {
    referenceId?.let {
      references[referenceId]?.let { reference ->
        if (!isActive) {
          // The title was escaped when the reference was created, so it is returned unchanged.
          return reference.title
        }
        if (urlWithoutAnchor(referenceId) == selfReferenceId) {
          return reference.simpleRender(text)
        }
        return reference.render(text)
      }
    }
    return text?.escapedHtml()
  }

  companion object {
    private val LOG = Logger.getInstance("#" + Xcode12DocumentationHtmlBuilder::class.java.canonicalName)

    /**
     * Vertical layout puts each title as a heading above its content in one cell; otherwise the
     * title and content sit in two cells of the same row. An empty row list gives null.
     */
    private fun wrapTitledTextToHtmlTable(rows: List<Pair<String, String>>, isVertical: Boolean): String? {
      val result = StringUtil.join(rows.map { (sectionName, sectionHtml) ->
        if (isVertical) {
          "<tr valign=\"top\"><td valign=\"top\">${sectionName.wrapHeading()}$sectionHtml</td></tr>"
        }
        else {
          "<tr><td style=\"white-space:nowrap\" valign=\"top\"><tt>$sectionName</tt></td><td valign=\"top\">$sectionHtml</td></tr>"
        }
      }, "")
      return if (result.isNotEmpty()) "<table>$result</table>" else null
    }

    /**
     * Every piece of JSON text goes through this before it is put into markup; reference titles
     * are escaped once, in Reference.create.
     */
    private fun String.escapedHtml(): String = CidrDocumentationProvider.escapeHTML(this)

    private fun String.wrapHeading(): String = "<b>$this</b><br>"

    private fun String.wrapBoldHtml(): String = "<b>$this</b>"

    /**
     * Cuts at the first '#', so "a#b" becomes "a" and a string with no '#' is returned unchanged.
     */
    private fun urlWithoutAnchor(url: String): String {
      val idx = url.indexOf('#')
      return if (idx >= 0) url.substring(0, idx) else url
    }

    // Xcode documentation link prefix for the given source language
    internal fun xcodeDocumentationLinkPrefix(language: SourceLanguage): String =
      when (language) {
        // Each supported source language maps to its own fixed prefix; the when has no else
        // branch, so it must cover every SourceLanguage constant.
        SourceLanguage.SWIFT -> "ls"
        SourceLanguage.OBJC -> "lc"
        SourceLanguage.JS -> "ld"
      }

  }

  /**
   * The only concrete Reference; its title is already escaped, while alternative text is escaped
   * here.
   */
  private class TextReference(title: String, url: String) : Reference(title, url) {

    /**
     * Uses the caller's text when given, otherwise the reference title.
     */
    override fun simpleRender(alternativeText: String?): String = alternativeText?.escapedHtml() ?: title

    override fun render(alternativeText: String?): String? {
      val refText = simpleRender(alternativeText)
      // Refs starting with "http" are linked as they are; other refs are converted to a URL
      // through ReferenceData first.
      if (ref.startsWith("http")) {
        return wrapExternalLink(refText, ref)
      }
      val url = Xcode12DocumentationProviderDelegate.ReferenceData(ref).url
      return wrapExternalLink(refText, url)
    }
  }

  /**
   * Holds an escaped display title and a raw target; simpleRender gives text only, and render
   * gives a link.
   */
  private abstract class Reference(val title: String, val ref: String) {

    abstract fun simpleRender(alternativeText: String?) : String?

    abstract fun render(alternativeText: String?) : String?

    companion object {

      // Returns null unless both "title" and "url" are strings, which is how collectReferences
      // drops unusable entries.
      fun create(json: JsonObject): Reference? {
        return (getStringPrimitiveValue(json, "title")?.escapedHtml())?.let { title ->
          getStringPrimitiveValue(json, "url")?.let { refUrl ->
            TextReference(title, refUrl)
          }
        }
      }

    }

  }

  /**
   * Treats blank content as nothing, so callers can use ?.let to add output only when it has
   * visible text.
   */
  private fun StringBuilder.toStringOrNull() = this.toString().let {
    if (it.isNotBlank()) it else null
  }
}
