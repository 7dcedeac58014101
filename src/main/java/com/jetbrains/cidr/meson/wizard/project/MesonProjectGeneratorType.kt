/*
 * Project kinds offered by the wizard, each pairing a localized label from the bundle with a
 * fixed, non-localized command string.
 */
package com.jetbrains.cidr.meson.wizard.project

import com.jetbrains.cidr.meson.bundle.MesonBundle

enum class MesonProjectGeneratorType(val label: String, val command: String) {
    EXECUTABLE(MesonBundle.message("project.generation.panel.type.executable"), "executable"),
    LIBRARY(MesonBundle.message("project.generation.panel.type.library"), "library");
}
