package com.jetbrains.swift

/**
 * The Swift compiler settings as the IDE registers them: the toolchain chosen in the settings, which SourceKit is
 * loaded from.
 */
@com.intellij.openapi.components.State(name = "SwiftCompilerSettings")
class AppCodeSwiftCompilerSettings : SwiftCompilerSettings() {
  companion object {
    @JvmStatic
    fun getInstance(): SwiftCompilerSettings = SwiftCompilerSettings.getInstance()
  }
}
