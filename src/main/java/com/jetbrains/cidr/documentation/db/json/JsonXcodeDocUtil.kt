/*
 * Reads Gson documentation trees without throwing on missing or wrong-typed nodes, and builds a
 * few HTML and CSS pieces for rendering them. Most lookups chain asJsonObjectSafe, a safe cast of
 * the property and asString, so each failed step gives null. String values pass through asString,
 * which strips control characters. Links come from an explicit url or from the first paths entry
 * on the documentation site. Platform checks treat a missing or empty availability list as
 * available everywhere.
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.jetbrains.cidr.documentation.search.SourceLanguage
import java.awt.Color

/**
 * The first color is used in the light theme and the second in the dark theme.
 */
val CODE_LISTING_BG_COLOR = JBColor(Gray._220, Gray._70)

val CODE_LISTING_BORDER_COLOR = JBColor(Gray._200, Gray._60)

const val APPLE_DOCUMENTATION_URL = "https://developer.apple.com"

/**
 * Joins the red, green and blue channels as hex digits, with no alpha and no leading '#'; for
 * example, Gray._200 gives "c8c8c8".
 */
fun toColorHexString(color: Color) = listOf(color.red, color.green, color.blue).joinToString(separator = "") { Integer.toHexString(it) }

@JvmName("colorHexString")
fun Color.toColorHexString() = toColorHexString(this)

/**
 * Builds an inline CSS declaration for a 1px solid border, using the hex digits from
 * toColorHexString as the color value.
 */
fun codeListingBorderStyle() = "border-style: solid; border-width: 1px; border-color: ${toColorHexString(CODE_LISTING_BORDER_COLOR)}"

/**
 * Maps the short property keys of compact JSON to their full names; for example, "c" maps to
 * "children" and "1x" to "scale1x".
 */
val JSON_PARAMETERS_TRANSLATION_MAP = mapOf(
        "ab" to "adoptedBy",
        "al" to "altText",
        "ae" to "appExtension",
        "at" to "attributes",
        "y" to "available",
        "v" to "availability",
        "b" to "beta",
        "cg" to "category",
        "c" to "children",
        "cl" to "codeListing",
        "co" to "conformance",
        "cs" to "constraints",
        "cd" to "containerID",
        "x" to "content",
        "cr" to "current",
        "d" to "declaration",
        "de" to "deprecated",
        "ds" to "deprecationSummary",
        "o" to "discussion",
        "n" to "displayName",
        "g" to "generics",
        "h" to "height",
        "i" to "id",
        "is" to "ids",
        "im" to "importStatement",
        "in" to "inheritance",
        "ir" to "introduced",
        "ro" to "readonly",
        "it" to "isTypedef",
        "k" to "kind",
        "l" to "language",
        "ls" to "languages",
        "mp" to "mediaOutput",
        "ms" to "message",
        "md" to "module",
        "nm" to "name",
        "nt" to "nestedTypes",
        "of" to "operator_fixity",
        "op" to "optional",
        "pr" to "parameters",
        "pa" to "parent",
        "pt" to "paths",
        "p" to "platform",
        "ps" to "platforms",
        "px" to "protocolExtension",
        "pm" to "protocolImplementation",
        "pd" to "pid",
        "f" to "references",
        "rv" to "returnValue",
        "r" to "role",
        "1x" to "scale1x",
        "2x" to "scale2x",
        "sa" to "seeAlso",
        "s" to "symbols",
        "tb" to "table",
        "t" to "title",
        "ur" to "url",
        "u" to "usr",
        "vl" to "value",
        "vr" to "variants",
        "w" to "width",
        "a" to "abstract")


/**
 * Calls first(), so the array must not be empty; a first element of another type gives null.
 */
inline fun <reified T : JsonElement> JsonArray.getFirstAs() = this.first() as? T

inline fun <reified T : JsonElement> JsonObject.getObjectProperty(property: String) = this[property] as? T

/**
 * Element types are not checked here, so a wrong element fails only when it is used as T.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T : JsonElement> JsonArray.asListOf() = (this as Iterable<T>)

/**
 * Each name descends one level. A missing name or a non-object along the way gives null; for
 * example, ("a","b") on {"a":{"b":1}} gives 1, but on {"a":[1]} it gives null. An empty path
 * returns the object itself when it is a T.
 */
inline fun <reified T : JsonElement> JsonObject.getObjectProperty(vararg objectsNamesPath: String): T? {
  var result: JsonElement? = this

  for (name in objectsNamesPath){
    result = (result as? JsonObject)?.get(name)
  }

  return result as? T

}

/**
 * Each element is cast to JsonPrimitive, and non-string primitives are dropped by mapNotNull.
 */
fun JsonArray.asStringList() = this.mapNotNull { (it as JsonPrimitive).asString() }

fun JsonPrimitive.asString(): String? {
  if (this.isString) {
    return this.asString.replace(Regex("\\p{C}"), "")
  }
  return null
}

/**
 * Returns null for non-boolean primitives instead of letting Gson coerce them, so the string
 * "true" gives null.
 */
fun JsonPrimitive.asBoolean() = if (this.isBoolean) this.asBoolean else null

/**
 * Tries to find number node and return its value if exists
 */
fun JsonObject.getIntPrimitiveValue(name: String): Int? {
  val number = this[name] as? JsonPrimitive
  // toInt truncates fractional numbers, so 3.9 becomes 3.
  return if (number != null && number.isNumber) number.asNumber?.toInt() else null
}

val JsonElement.textValue: String? get() = this.getStringPrimitiveValue("text")

/**
 * Tries to find kind node and return its value if exists
 */
val JsonElement.kindValue: String? get() = getStringPrimitiveValue("kind")

val JsonElement.identifierValue: String? get() = this.getStringPrimitiveValue("identifier")

/**
 * Tries to find node with particular [primitiveName] name and return its string value if exists
 */
fun JsonElement.getStringPrimitiveValue(primitiveName: String) = this.asJsonObjectSafe()?.get(primitiveName)?.let { it as? JsonPrimitive }?.asString()

fun JsonObject.getBooleanSafe(primitiveName: String) = (this[primitiveName] as? JsonPrimitive)?.asBoolean()

/**
 * Tries to find array with particular [elementName] name and return it if exists
 */
fun JsonElement.getArraySafe(elementName: String) = this.asJsonObjectSafe()?.get(elementName) as? JsonArray

fun JsonElement.asJsonObjectSafe() = this as? JsonObject

// The same helpers called with the element as the first argument.
@JvmName("getStringPrimitiveValueOf")
fun getStringPrimitiveValue(element: JsonElement?, primitiveName: String) = element?.getStringPrimitiveValue(primitiveName)

@JvmName("getArraySafeOf")
fun getArraySafe(element: JsonElement?, elementName: String) = element?.getArraySafe(elementName)

@JvmName("asJsonObjectSafeOf")
fun asJsonObjectSafe(element: JsonElement?) = element?.asJsonObjectSafe()

fun JsonObject.getTitle() = (this["title"] as? JsonObject)?.extractContent()

fun JsonObject.getLinkOrDefault(): String? {
  val url = this.getStringPrimitiveValue("url")
  val path = this.extractPath().buildLinkUrl()
  return url ?: path
}

/**
 * Appends "?language=objc" only for SourceLanguage.OBJC; a null receiver gives null.
 */
fun String?.buildLinkUrl(language: SourceLanguage? = null): String? {
  return this?.let { StringUtil.join(arrayOf(APPLE_DOCUMENTATION_URL, "/", it, if (language == SourceLanguage.OBJC) "?language=objc" else "")) }
}

fun JsonObject.extractPath() = (this["paths"] as? JsonArray)?.first().let { it as? JsonPrimitive }?.asString()

fun JsonObject.extractContent() = this.getStringPrimitiveValue("content")

fun JsonObject.getKindValue() = this.getStringPrimitiveValue("kind")

fun JsonObject.getTextValue() = this.getStringPrimitiveValue("text")

fun JsonObject.getIdentifierValue() = this.getStringPrimitiveValue("identifier")

fun JsonObject.extractId(): Int? = this.getIntPrimitiveValue("id")

/**
 * A null active platform means no filtering, so the result is true; otherwise names are compared
 * ignoring case, so "iOS" matches "ios".
 */
@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
fun isPlatformSupported(activePlatformName: String?, platformName: String) = activePlatformName?.let { StringUtil.equalsIgnoreCase(platformName, it) } ?: true

fun JsonObject.isDocumentationAvailableForPlatform(activePlatformName: String?): Boolean {
  // With no "available" array the documentation counts as available; each entry must be a JSON
  // object, or the cast throws.
  val platformsJSONArray = this["available"] as? JsonArray ?: return true

  val platformsNames = platformsJSONArray.mapNotNull { (it as JsonObject).getStringPrimitiveValue("platform") }
  return isDocumentationAvailableForPlatform(activePlatformName, platformsNames)
}

fun isDocumentationAvailableForPlatform(activePlatformName: String?, availablePlatforms: List<String>?): Boolean {

  if (availablePlatforms == null) return true

  // An empty list, or one whose single entry equals "xcode" ignoring case, counts as every
  // platform. So ["Xcode"] with active "macOS" is true, while ["iOS"] with "macOS" is false.
  val all_platforms_supported = availablePlatforms.isEmpty() || availablePlatforms.size == 1 && isPlatformSupported(availablePlatforms[0], "xcode")

  return availablePlatforms.any { isPlatformSupported(activePlatformName, it) } || all_platforms_supported
}

/**
 * Title and url are inserted as given. Without a url the bare title is returned, and without a
 * title the result is null.
 */
fun wrapExternalLink(title: String?, url: String?): String? {
  return if (title != null) {
    if (url != null) "<a href='$url'>$title</a>" else title
  }
  else {
    null
  }
}
