/*
 * Builds a map from USR identifiers to documentation references for one Xcode 8 JSON documentation
 * entry. It first collects references stored directly in the entry's inheritance, conformance and
 * parent fields. It then parses the XML of the entry's best declaration for the platform, and
 * resolves each ref.* element through a candidate search on that element's text. A USR that is
 * already in the map is never searched again, so local references take precedence.
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jetbrains.cidr.documentation.db.json.Xcode8XmlDocDecoder.Reference
import com.jetbrains.cidr.documentation.db.json.Xcode8XmlDocDecoder.XcodeDefaultXmlHandler
import com.jetbrains.cidr.documentation.search.LanguageEntityType
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.documentation.search.candidates.Xcode8DocumentationJsonCheckHelper
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateBasedSearch
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateInfo
import org.jetbrains.annotations.TestOnly
import org.xml.sax.Attributes
import java.util.regex.Pattern

object Xcode8JsonUsrLinksCollector {
  /**
   * Group 1 captures everything after "ref."; for example, an element named "ref.class" yields
   * "class", which findLanguageEntityType maps to Class.
   */
  private val REFERENCE_PATTERN: Pattern = Pattern.compile("ref\\.(.*)")

  /**
   * A null or unrecognised token type yields null, and endElement then skips that element.
   */
  fun findLanguageEntityType(tokenType: String?): LanguageEntityType? {
    return when (tokenType) {
      "protocol", "interface" -> LanguageEntityType.Interface
      "struct" -> LanguageEntityType.Structure
      "enum" -> LanguageEntityType.Enumeration
      "class" -> LanguageEntityType.Class
      "typealias" -> LanguageEntityType.TypeAlias
      else -> null
    }
  }

  @TestOnly
  fun collectUsrReferencesInTests(jsonText: String, platformName: String?, language: SourceLanguage): List<String> {
    val json = Gson().fromJson(jsonText, JsonObject::class.java)

    // Only the html of each reference is kept, in the map's iteration order.
    return collectUsrReferences(json, platformName, language).values.map { it.html }
  }

  internal fun collectUsrReferences(json: JsonObject,
                                    platformName: String?,
                                    language: SourceLanguage): Map<String /*usr*/, Reference> {
    val result = collectLocalUsrReferences(json)

    val bestDeclaration = Xcode8DocumentationJsonCheckHelper.getBestDeclaration(json, platformName)
    if (bestDeclaration != null) {
      // These three values are shared by the SAX callbacks below: startElement sets them and
      // endElement reads and then clears them.
      var tokenType: String? = null
      var usrReference: String? = null
      var referenceTextBuilder: StringBuilder? = null

      Xcode8XmlDocDecoder.parseXml(bestDeclaration, object : XcodeDefaultXmlHandler() {
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
          qName?.let {
            val matcher = REFERENCE_PATTERN.matcher(qName)
            if (matcher.find()) {
              tokenType = matcher.group(1)
              usrReference = attributes?.getValue("usr")
              referenceTextBuilder = StringBuilder()
            }
            else {
              tokenType = null
              usrReference = null
            }
          }
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
          // Text is collected only while a builder exists, which is from a ref.* start tag until
          // the next end tag.
          referenceTextBuilder?.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
          val languageEntityType = findLanguageEntityType(tokenType)
          val referenceText = referenceTextBuilder
          val usr = usrReference

          // All three values are required; an unknown token type such as "func" leaves the map
          // unchanged.
          if (referenceText != null && languageEntityType != null && usr != null) {
            if (!result.containsKey(usr)) {
              val candidates = XcodeDocumentationCandidateInfo.candidateList(referenceText.toString(), languageEntityType)
              // These returns leave only this callback, skipping the reset below, when nothing is
              // found.
              val searchResult = XcodeDocumentationCandidateBasedSearch.search(candidates, platformName, language) ?: return
              Reference.parse(searchResult.json ?: return)?.let { result[usr] = it }
            }
          }

          // This reset keeps a later end tag from reusing a finished element's type, usr or text.
          tokenType = null
          usrReference = null
          referenceTextBuilder = null
        }
      })
    }

    return result
  }

  private fun collectLocalUsrReferences(json: JsonObject): MutableMap<String, Reference> {
    fun extractUsrLink(jsonObject: JsonObject): Pair<String, Reference>? {
      // Entries without a usr or a parseable reference are dropped.
      val usrLink = jsonObject.getStringPrimitiveValue("usr")
      val reference = Reference.parse(jsonObject)
      return if (usrLink != null && reference != null) {
        usrLink to reference
      }
      else {
        null
      }
    }

    val result = mutableMapOf<String, Reference>()
    // Later writes overwrite earlier ones, so for the same usr a conformance entry replaces an
    // inheritance entry, and the parent replaces both.
    listOf("inheritance", "conformance").forEach { key ->
      (json[key] as? JsonArray)?.let { array ->
        result.putAll(array.mapNotNull { value -> extractUsrLink(value as JsonObject) })
      }
    }
    val parent = json["parent"] as? JsonObject
    parent?.let(::extractUsrLink)?.let {
      result[it.first] = it.second
    }
    return result
  }
}
