/*
 * Converts CMake settings state to and from a JDOM element tree. toElement writes one
 * configuration element per profile under a configurations child, and toState reads them back
 * through loadConfig. Attributes equal to their defaults are left out on write and restored from
 * the same defaults on read, so a missing attribute is normal. toState also accepts an older
 * layout whose settings sit on the root element.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.execution.configuration.EnvironmentVariablesComponent
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Profile
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.State
import com.jetbrains.cidr.cpp.cmake.DEFAULT_AUTO_RELOAD_ENABLED
import com.jetbrains.cidr.cpp.cmake.DEFAULT_BUILD_TYPE
import com.jetbrains.cidr.cpp.cmake.DEFAULT_PASS_SYSTEM_ENV
import org.jdom.Element
import java.io.File

internal fun State.toElement(): Element {
  val element = Element("state")
  // Auto-reload is written only when it differs from the default; toState falls back to that
  // default when the attribute is absent.
  if (isAutoReloadEnabled != DEFAULT_AUTO_RELOAD_ENABLED)
    element.setAttribute("AUTO_RELOAD", isAutoReloadEnabled.toString())

  val configurationsElement = Element("configurations")

  for (each in profiles) {
    val configElement = Element("configuration")

    configElement.setAttribute("PROFILE_NAME", each.name)
    configElement.setAttribute("ENABLED", each.enabled.toString())

    if (each.fromPreset) configElement.setAttribute("FROM_PRESET", "true")

    each.generationDir?.let { configElement.setAttribute("GENERATION_DIR", FileUtil.toSystemIndependentName(it.path)) }

    // Preset profiles skip all remaining attributes, so on read those fields come back as nulls,
    // defaults, an empty environment or "Default" for the build type.
    if (!each.fromPreset) {
      // A build type of "Default" is left out; loadConfig puts "Default" back when CONFIG_NAME is
      // missing.
      if (each.buildType != "Default") configElement.setAttribute("CONFIG_NAME", each.buildType)

      each.toolchainName?.let { configElement.setAttribute("TOOLCHAIN_NAME", it) }
      each.generationOptions?.let { configElement.setAttribute("GENERATION_OPTIONS", it) }
      if (each.passSystemEnvironment != DEFAULT_PASS_SYSTEM_ENV)
        configElement.setAttribute("GENERATION_PASS_SYSTEM_ENVIRONMENT", each.passSystemEnvironment.toString())

      if (each.additionalEnvironment.isNotEmpty()) {
        val generationEnvironmentElement = Element("ADDITIONAL_GENERATION_ENVIRONMENT")
        EnvironmentVariablesComponent.writeExternal(generationEnvironmentElement, each.additionalEnvironment)
        configElement.addContent(generationEnvironmentElement)
      }

      each.buildOptions?.let { configElement.setAttribute("BUILD_OPTIONS", it) }
      if (each.noGenerator) configElement.setAttribute("NO_GENERATOR", "true")
    }

    configurationsElement.addContent(configElement)
  }

  return element.also { it.addContent(configurationsElement) }
}

internal fun Element.toState(storageLocation: State.Location): State {
  val autoReload = getAttributeValue("AUTO_RELOAD").getBoolean(DEFAULT_AUTO_RELOAD_ENABLED)
  val configs = mutableListOf<Profile>()

  // Root-level shared build options, when present, replace each profile's own BUILD_OPTIONS during
  // loading.
  val additionalBuildOptions = getAttributeValue("ADDITIONAL_BUILD_OPTIONS")

  // Old single-profile format keeps the generation settings directly on the root element
  if (getAttributeValue("GENERATION_PASS_SYSTEM_ENVIRONMENT") != null) {
    // By position, DEFAULT_BUILD_TYPE becomes migrateFromSingleProfile, so the root's CONFIG_NAME
    // is ignored. toElement never writes this root attribute, so its own output always takes the
    // else branch.
    configs += loadConfig(storageLocation, DEFAULT_BUILD_TYPE, additionalBuildOptions)
  } else {
    getChild("configurations")?.getChildren("configuration")?.filterIsInstance<Element>()?.mapTo(configs) {
      it.loadConfig(storageLocation, migrateFromSharedBuildOptions = additionalBuildOptions)
    }
  }

  return State(autoReload, configs)
}

private fun Element.loadConfig(
  storageLocation: State.Location,
  migrateFromSingleProfile: String? = null,
  migrateFromSharedBuildOptions: String? = null
): Profile {
  val generationEnvironment = mutableMapOf<String, String>()
  getChild("ADDITIONAL_GENERATION_ENVIRONMENT")?.let { EnvironmentVariablesComponent.readExternal(it, generationEnvironment) }

  val name = getAttributeValue("PROFILE_NAME")

  return Profile(
    name,
    name,

    migrateFromSingleProfile ?: (getAttributeValue("CONFIG_NAME") ?: "Default"),

    getAttributeValue("TOOLCHAIN_NAME"),
    getAttributeValue("GENERATION_OPTIONS"),
    getAttributeValue("GENERATION_PASS_SYSTEM_ENVIRONMENT").getBoolean(DEFAULT_PASS_SYSTEM_ENV),
    generationEnvironment,
    getAttributeValue("GENERATION_DIR")?.let(::File),
    migrateFromSharedBuildOptions ?: getAttributeValue("BUILD_OPTIONS"),
    getAttributeValue("ENABLED").getBoolean(true),
    getAttributeValue("NO_GENERATOR").getBoolean(false),
    storageLocation,
    getAttributeValue("FROM_PRESET").getBoolean(false)
  )
}

/**
 * Null or blank input gives the default; any other text is true only for "true" in any letter
 * case, so "yes" or "1" reads as false.
 */
private fun String?.getBoolean(default: Boolean): Boolean =
  if (this.isNullOrBlank()) default
  else this.toBoolean()
