/*
 * Reads Xcode 12 style documentation JSON for a symbol: whether it has any description content,
 * whether its metadata names the expected container, and which type names appear in its
 * declaration. Type names come from the declaration tokens, where runs of type identifiers and
 * angle brackets are joined into one name.
 */
package com.jetbrains.cidr.documentation.search.candidates

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.jetbrains.cidr.documentation.db.json.asStringList
import com.jetbrains.cidr.documentation.db.json.getArraySafe
import com.jetbrains.cidr.documentation.db.json.kindValue
import com.jetbrains.cidr.documentation.db.json.getStringPrimitiveValue
import com.jetbrains.cidr.documentation.db.json.textValue

class Xcode12DocumentationJsonCheckHelper : XcodeDocumentationJsonCheckHelper {
  override fun checkDescriptionNotEmpty(json: JsonObject): Boolean {
    val abstractSectionCount = json.getAsJsonArray("abstract")?.size() ?: 0
    val contentSectionCount = json.getAsJsonArray("primaryContentSections")?.size() ?: 0
    // A page with an empty abstract but one content section, or the reverse, still counts as
    // described; a missing array counts as zero.
    return abstractSectionCount != 0 || contentSectionCount != 0
  }

  override fun containerNameMatch(json: JsonObject, containerName: String?): Boolean {
    // A null container name matches anything; otherwise metadata.externalID must contain it as a
    // substring, and missing metadata or externalID fails.
    return containerName == null || json.get("metadata").let { it as? JsonObject }?.getStringPrimitiveValue("externalID")?.contains(containerName) == true
  }

  override fun extractParameterTypeNames(json: JsonObject, activePlatformName: String?): List<String> {
    // tokens of the declaration for the active platform in the "declarations" section, else of the first one
    return json
      .getArraySafe("primaryContentSections")
      ?.find { it.kindValue == "declarations" }
      ?.getArraySafe("declarations")
      ?.let { declarations ->
        declarations.find { it.getArraySafe("platforms")?.asStringList()?.any { p -> p.equals(activePlatformName, true) } == true }
        ?: declarations.firstOrNull()
      }
      ?.getArraySafe("tokens")
      ?.let { collectTypes(it) }
      ?: emptyList()
  }

  private fun collectTypes(jsonTokens: Iterable<JsonElement>): MutableList<String> {
    // consecutive type identifiers and angle brackets form one type name
    var sb = StringBuilder()
    val list = mutableListOf<String>()
    for (token in jsonTokens) {
      // Tokens without text are skipped and don't end the name being built.
      val text = token.textValue ?: continue
      if (token.kindValue == "typeIdentifier" || text == "<" || text == ">") {
        sb.append(text)
      }
      else {
        // Any other token closes the current name; for example, tokens Array, <, Int, > followed
        // by ")" give "Array<Int>".
        if (sb.isNotEmpty()) {
          list.add(sb.toString())
          sb = StringBuilder()
        }
      }
    }
    return list
  }
}
