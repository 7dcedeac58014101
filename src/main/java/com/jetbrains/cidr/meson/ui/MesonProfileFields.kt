/*
 * Converts profile values to and from the text of the profile page's fields. A normalize function
 * turns a field's text into the stored value and puts the default in place of empty or blank text.
 * A denormalize function shows a value equal to the default as an empty field. A round trip keeps
 * any value: "buildDir" shows as "" and "" is stored back as "buildDir".
 */
package com.jetbrains.cidr.meson.ui

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindText
import com.jetbrains.cidr.meson.settings.MesonSettingsUtil

// A field of the profile page left empty stands for the profile's default, which the field shows greyed.

private const val DEFAULT_BUILD_DIR = "buildDir"

/**
 * Trims first, so " out " is stored as "out" and text of only whitespace becomes the default.
 */
internal fun normalizeBuildDir(text: String): String = text.trim().ifEmpty { DEFAULT_BUILD_DIR }

internal fun denormalizeBuildDir(buildDir: String): String = if (buildDir == DEFAULT_BUILD_DIR) "" else buildDir

internal fun normalizeSetupOptions(text: String): List<String> =
  if (text.isBlank()) MesonSettingsUtil.DEFAULT_SETUP_OPTIONS else MesonSettingsUtil.parseOptions(text)

internal fun denormalizeSetupOptions(options: List<String>): String =
  if (options == MesonSettingsUtil.DEFAULT_SETUP_OPTIONS) "" else MesonSettingsUtil.joinSetupOptions(options)

internal fun normalizeBuildOptions(text: String): List<String> =
  if (text.isBlank()) MesonSettingsUtil.DEFAULT_BUILD_OPTIONS else MesonSettingsUtil.parseOptions(text)

internal fun denormalizeBuildOptions(options: List<String>): String =
  if (options == MesonSettingsUtil.DEFAULT_BUILD_OPTIONS) "" else MesonSettingsUtil.joinBuildOptions(options)

internal fun normalizeMesonExecutable(text: String): String = text.trim().ifEmpty { MesonSettingsUtil.DEFAULT_MESON_EXECUTABLE }

internal fun denormalizeMesonExecutable(executable: String): String =
  if (executable == MesonSettingsUtil.DEFAULT_MESON_EXECUTABLE) "" else executable

/** Binds the field's text to [property]; an empty field shows [default] greyed. */
internal fun <T : JBTextField> Cell<T>.bindTextWithDefault(property: ObservableMutableProperty<String>, default: String): Cell<T> {
  // Only the greyed placeholder is set; the bound property still holds the empty string.
  component.emptyText.setText(default)
  return bindText(property)
}
