package com.jetbrains.cidr.external.system.model

import java.io.File
import java.io.Serializable

/**
 * One configuration of an external module: the toolchain it is built with, where it is built, and
 * its languages and files.
 */
interface ExternalResolveConfiguration : Serializable {
  val id: String
  val configName: String
  val variant: String?
  val toolchainName: String?
  val buildWorkingDir: File?
  val languageConfigurations: MutableSet<ExternalLanguageConfiguration>
  val fileConfigurations: MutableSet<ExternalFileConfiguration>
}
