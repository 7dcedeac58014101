/*
 * Holds the values the Meson wizard shares: template file names, default source and header names,
 * build option values, and four lambdas that turn a project name into a target name. The JvmName
 * annotation fixes the name of the generated class that Java code sees. Each lambda replaces
 * dashes with underscores, strips every other character outside ASCII letters, digits and
 * underscore, and falls back to a default when nothing is left.
 */
@file:JvmName("MesonFileTemplateFactoryKt")

package com.jetbrains.cidr.meson.wizard

import com.intellij.ide.fileTemplates.FileTemplateDescriptor

import javax.swing.Icon

internal const val MESON_C_EXECUTABLE_NAME = "c.executable.meson.build"

internal const val MESON_CPP_EXECUTABLE_NAME = "cpp.executable.meson.build"

internal const val MESON_C_LIBRARY_NAME = "c.library.meson.build"

internal const val MESON_CPP_LIBRARY_NAME = "cpp.library.meson.build"

const val MESON_VERSION : String = "1.0.0"

// Turns a project name into a valid Meson target identifier, falling back to a default name
val MESON_LIBRARY_C_TARGET_NAME: (projectName: String) -> String = {
  val name = it.replace("-", "_").replace("[^a-zA-Z_0-9]".toRegex(), "").ifBlank { "c_target" }
  if (name.first().isDigit()) "_$name" else name
}

/**
 * This uses the same steps as the C form and differs only in the fallback: "3d-lib" becomes
 * "3d_lib" and then "_3d_lib" because it begins with a digit, while "!!" strips to empty and gives
 * "cpp_target". The ifBlank fallback also keeps first() from failing on an empty string.
 */
val MESON_LIBRARY_CPP_TARGET_NAME: (projectName: String) -> String  = {
  val name = it.replace("-", "_").replace("[^a-zA-Z_0-9]".toRegex(), "").ifBlank { "cpp_target" }
  if (name.first().isDigit()) "_$name" else name
}

/**
 * This matches the library C mapping; "my app.v2" loses the space and the dot and becomes
 * "myappv2".
 */
val MESON_EXECUTABLE_C_TARGET_NAME: (projectName: String) -> String  = {
  val name = it.replace("-", "_").replace("[^a-zA-Z_0-9]".toRegex(), "").ifBlank { "c_target" }
  if (name.first().isDigit()) "_$name" else name
}

val MESON_EXECUTABLE_CPP_TARGET_NAME: (projectName: String) -> String  = {
  val name = it.replace("-", "_").replace("[^a-zA-Z_0-9]".toRegex(), "").ifBlank { "cpp_target" }
  if (name.first().isDigit()) "_$name" else name
}

const val MESON_TEST_TARGET_NAME = "test"

const val MESON_EXECUTABLE_C_SOURCE_DEFAULT_NAME = "main.c"

const val MESON_LIBRARY_C_SOURCE_DEFAULT_NAME = "library.c"

const val MESON_LIBRARY_C_HEADER_DEFAULT_NAME = "library.h"

const val MESON_EXECUTABLE_CPP_SOURCE_DEFAULT_NAME = "main.cpp"

const val MESON_LIBRARY_CPP_SOURCE_DEFAULT_NAME = "library.cpp"

const val MESON_LIBRARY_CPP_HEADER_DEFAULT_NAME = "library.h"

const val MESON_WARNING_LEVEL = "3"

const val MESON_INSTALL_OPTION = "true"

const val MESON_LIB_ARGS = "lib_args"

const val BUILDING_LIBRARY_ARGUMENT = "BUILDING_MESON_LIBRARY"

const val HEADER_GUARD_PROPERTY_NAME = "HEADER_GUARD"

/**
 * The anonymous subclass overrides getDisplayName, so the wizard shows the localized label rather
 * than the template file name.
 */
internal fun createDescriptor(displayName: String, fileName: String, icon: Icon) =
  object : FileTemplateDescriptor(fileName, icon) {
    override fun getDisplayName(): String = displayName
  }
