/*
 * Builds one resolve configuration of an external module. The id, name and build directory are
 * fixed at construction. The toolchain and the language and file configurations are added by
 * chained with* calls. invoke() builds the configuration from copies of the collected sets, so
 * later additions to the builder leave an already built configuration unchanged.
 */
package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import java.io.File

/**
 * Collects one resolve configuration: its language and file configurations and the toolchain it
 * is built with; invoking it builds the configuration.
 */
class ExternalResolveConfigurationBuilder(private val id: String,
                                          private val configName: String,
                                          private val buildWorkingDir: File?) {
  private var variant: String? = null
  private var toolchainName: String? = null
  /**
   * LinkedHashSet keeps the order of addition and drops a configuration equal to one already
   * added. For ExternalFileConfigurationImpl, equality is by file, language and switches.
   */
  private val languageConfigurations = LinkedHashSet<ExternalLanguageConfiguration>()
  private val fileConfigurations = LinkedHashSet<ExternalFileConfiguration>()

  fun withToolchainName(toolchainName: String?): ExternalResolveConfigurationBuilder = apply { this.toolchainName = toolchainName }

  fun withLanguageConfiguration(configuration: ExternalLanguageConfiguration): ExternalResolveConfigurationBuilder = apply {
    languageConfigurations.add(configuration)
  }

  fun withFileConfiguration(configuration: ExternalFileConfiguration): ExternalResolveConfigurationBuilder = apply {
    fileConfigurations.add(configuration)
  }

  operator fun invoke(): ExternalResolveConfiguration =
    ExternalResolveConfigurationImpl(id, configName, variant, buildWorkingDir, toolchainName,
                                     LinkedHashSet(languageConfigurations), LinkedHashSet(fileConfigurations))

  override fun toString(): String = "ExternalResolveConfigurationBuilder(id=$id, configName=$configName, buildWorkingDir=$buildWorkingDir, " +
                                    "toolchainName=$toolchainName, languages=${languageConfigurations.size}, files=${fileConfigurations.size})"
}
