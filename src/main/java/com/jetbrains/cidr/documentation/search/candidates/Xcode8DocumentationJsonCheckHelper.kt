/*
 * Checks documentation entries parsed from JSON: whether an entry has a description, whether its
 * parent title equals a container name, and which parameter type names its declaration lists.
 * XcodeDocumentationJsonCheckHelper.instance picks this class when the Xcode version is below 12.
 * To extract parameter types, getBestDeclaration first picks the declaration for the active
 * platform, and then a regex scans that declaration's markup.
 */
package com.jetbrains.cidr.documentation.search.candidates

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.castSafelyTo
import com.jetbrains.cidr.documentation.db.json.asStringList
import com.jetbrains.cidr.documentation.db.json.extractContent
import com.jetbrains.cidr.documentation.db.json.getStringPrimitiveValue
import com.jetbrains.cidr.documentation.db.json.isPlatformSupported
import java.util.regex.Pattern

class Xcode8DocumentationJsonCheckHelper : XcodeDocumentationJsonCheckHelper {

  override fun checkDescriptionNotEmpty(json: JsonObject): Boolean {
    // Either key counts only if its value is a JSON object, so an empty object counts as a
    // description and a string or array value does not.
    return json.get("abstract").castSafelyTo<JsonObject>() != null || json.get("discussion").castSafelyTo<JsonObject>() != null
  }

  override fun containerNameMatch(json: JsonObject, containerName: String?): Boolean {
    // Walks json, then "parent", then "title"; a missing key or a step that is not an object gives
    // null.
    val parentElement = sequenceOf("parent", "title").fold(json as JsonElement?) { result, key ->
      result?.castSafelyTo<JsonObject>()?.get(key)
    }?.castSafelyTo<JsonObject>()
    val parent = parentElement?.getStringPrimitiveValue("content")
    // A null containerName matches entries whose title content is absent, so a query with no
    // container finds entries with no parent.
    return parent == containerName
  }

  override fun extractParameterTypeNames(json: JsonObject, activePlatformName: String?): List<String> {
    // The first declaration without a platform list, or whose platforms accept activePlatformName,
    // is used.
    val declarationXml = getBestDeclaration(json, activePlatformName)
    // Stays empty when no declaration fits the platform.
    val parameterTypeNames = arrayListOf<String>()
    if (declarationXml != null) {
      val parameterTypeMatcher = XCODE_PARAMETER_TYPE_NAME_PATTERN.matcher(declarationXml)
      while (parameterTypeMatcher.find()) {
        // Group 2 is the tag body and group 4 is the optional "..."; for example,
        // "<decl.var.parameter.type><t>id</t></decl.var.parameter.type>..." becomes "id...".
        val xcodeTypeXml = parameterTypeMatcher.group(2) ?: ""
        val ellipsisText = parameterTypeMatcher.group(4) ?: ""
        parameterTypeNames.add(StringUtil.join(arrayOf(StringUtil.removeHtmlTags(xcodeTypeXml), ellipsisText)))
      }
    }
    return parameterTypeNames
  }

  companion object {
    /**
     * Returns null when "declaration" is not an array or when no element fits the platform.
     */
    fun getBestDeclaration(json: JsonObject, activePlatformName: String?): String? = json.get("declaration").castSafelyTo<JsonArray>()
      ?.firstOrNull {
        with(it as JsonObject) {
          val platforms = get("platforms").castSafelyTo<JsonArray>()?.asStringList()
          // A declaration without a platforms array fits any platform, including a null
          // activePlatformName.
          platforms == null || platforms.any { isPlatformSupported(activePlatformName, it) }
        }
      }?.let { (it as JsonObject).extractContent() }

    /**
     * Matches parameter and variable type tags of a declaration, with an optional trailing ellipsis.
     */
    private val XCODE_PARAMETER_TYPE_NAME_PATTERN: Pattern =
      Pattern.compile("<(decl.var.parameter.type|decl.var.type)>(.*?)</(decl.var.parameter.type|decl.var.type)>(\\.\\.\\.)?")!!
  }
}
