package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

/**
 * What to ask make for when reading the targets.
 */
data class MkTargetExtractionFlags(
  val includeBuiltinRules: Boolean = false,
  val includeBuiltinVariables: Boolean = false,
  val includeTargetsWithSlashes: Boolean = false,
  /** The target make is asked about; `null` for the default goal. */
  val makeTarget: String? = null,
  /** The user's own make switches. */
  val switches: List<String> = emptyList(),
) {
  /** The switches passed to make as they are. */
  val explicitMakeArgs: List<String>
    get() = switches

  companion object {
    @JvmField
    val DEFAULT_FLAGS = MkTargetExtractionFlags()
  }
}
