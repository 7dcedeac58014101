package com.jetbrains.cidr.meson.wizard.project

/**
 * The language of a new Meson project: its name in the wizard, in meson.build and as a source file extension.
 */
enum class MesonProjectGeneratorLanguage(val label: String, val mesonName: String, val extension: String) {
  C("C", "c", "c"),
  CPP("C++", "cpp", "cpp");
}
