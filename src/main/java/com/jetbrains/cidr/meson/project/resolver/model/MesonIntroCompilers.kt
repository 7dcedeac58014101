/*
 * Models intro-compilers.json: the "host" object is read into a map whose keys go through the
 * language key deserializer and whose values are Compiler entries. A missing "host" gives an empty
 * map.
 */
package com.jetbrains.cidr.meson.project.resolver.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * intro-compilers.json: the compilers of the host machine, keyed by language.
 */
data class MesonIntroCompilers(
  @JsonProperty("host")
  @JsonDeserialize(keyUsing = MesonIntroLanguage.LanguageKeyDeserializer::class)
  val compilers: Map<MesonIntroLanguage, Compiler> = emptyMap(),
) {
  data class Compiler(
    val id: MesonCompilerId,
    @JsonProperty("exelist") val compilerCommand: List<String>,
    val version: String? = null,
  )
}
