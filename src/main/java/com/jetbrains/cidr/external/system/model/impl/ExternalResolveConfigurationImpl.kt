package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import java.io.File

/**
 * A resolve configuration as an importer builds it; its file set is updated in place when sources
 * are added or removed.
 */
data class ExternalResolveConfigurationImpl(
  override val id: String,
  override val configName: String,
  override val variant: String?,
  override val buildWorkingDir: File?,
  override val toolchainName: String?,
  override val languageConfigurations: MutableSet<ExternalLanguageConfiguration>,
  override val fileConfigurations: MutableSet<ExternalFileConfiguration>
) : ExternalResolveConfiguration {
  /**
   * A configuration named by its variants (the first one is its variant) and the include paths it
   * adds; the include paths are carried by the switches of its languages, so they are not kept.
   */
  constructor(
    id: String,
    configName: String,
    variants: List<String>,
    buildWorkingDir: File?,
    @Suppress("UNUSED_PARAMETER") includePaths: List<File>?,
    languageConfigurations: MutableSet<ExternalLanguageConfiguration>,
    fileConfigurations: MutableSet<ExternalFileConfiguration>
  ) : this(id, configName, variants.firstOrNull(), buildWorkingDir, null, languageConfigurations, fileConfigurations)
}
