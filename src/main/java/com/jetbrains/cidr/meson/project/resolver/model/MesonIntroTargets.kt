package com.jetbrains.cidr.meson.project.resolver.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * intro-targets.json: a JSON array with one object per build target.
 */
class MesonIntroTargets @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(val targets: List<Target>) {

  data class Target(
    val name: String,
    val id: String,
    val type: MesonTargetType,
    @JsonProperty("filename") val outputFiles: List<String> = emptyList(),
    @JsonProperty("target_sources") val sources: List<Sources> = emptyList(),
  )

  /**
   * One source group of a target: the files of one language and the compiler command that builds them. Linker entries
   * carry no language and read as Unknown.
   */
  data class Sources(
    val language: MesonIntroLanguage = MesonIntroLanguage.Unknown,
    @JsonProperty("compiler") val compilerCommand: List<String> = emptyList(),
    val parameters: List<String> = emptyList(),
    @JsonProperty("sources") val sourceFiles: List<String> = emptyList(),
    @JsonProperty("generated_sources") val generatedSourceFiles: List<String> = emptyList(),
  )
}
