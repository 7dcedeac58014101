package com.jetbrains.cidr.meson.project.resolver.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.intellij.openapi.util.Version

/**
 * The part of meson-info.json read before anything else: only the introspection format version.
 */
data class MesonInfoCore(val introspection: Introspection) {
  data class Introspection(@JsonDeserialize(using = MesonVersionDeserializer::class) val version: Version)
}

/**
 * meson-info.json: the introspection format, the files it lists, whether the last configure failed and the meson
 * version that wrote it.
 */
data class MesonInfo(
  val introspection: Introspection,
  val error: Boolean = false,
  @JsonProperty("meson_version") @JsonDeserialize(using = MesonVersionDeserializer::class) val mesonVersion: Version? = null,
) {
  data class Introspection(
    @JsonDeserialize(using = MesonVersionDeserializer::class) val version: Version,
    val information: Information = Information(),
  )

  /**
   * The intro-*.json files meson wrote, keyed by their kind in meson-info.json.
   */
  data class Information(
    @JsonProperty("targets") val targets: IntroFile? = null,
    @JsonProperty("compilers") val compilers: IntroFile? = null,
  ) {
    val targetsFile: String get() = targets?.file ?: ""
    val compilersFile: String? get() = compilers?.file
  }

  data class IntroFile(val file: String? = null)
}

/**
 * Reads a meson version object ({"full": "1.0.0", "major": 1, "minor": 0, "patch": 0}) or a plain "1.0.0" string.
 */
class MesonVersionDeserializer : StdDeserializer<Version>(Version::class.java) {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Version {
    val node = p.codec.readTree<JsonNode>(p)
    if (node.isTextual) {
      return Version.parseVersion(node.asText()) ?: throw ctxt.weirdStringException(node.asText(), Version::class.java, "not a version")
    }
    return Version(node.path("major").asInt(), node.path("minor").asInt(), node.path("patch").asInt())
  }
}
