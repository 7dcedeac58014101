package com.jetbrains.cidr.external.system.model

import java.io.File
import java.io.Serializable

/**
 * One configuration of an external module: the toolchain it is built with, where it is built, and
 * its languages and files.
 */
data class ExternalResolveConfiguration(
  val id: String,
  val configName: String,
  val variant: String?,
  val toolchainName: String?,
  val buildWorkingDir: File?,
  val languageConfigurations: List<ExternalLanguageConfiguration>,
  val fileConfigurations: List<ExternalFileConfiguration>
) : Serializable
