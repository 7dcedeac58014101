package com.jetbrains.cidr.meson.settings

/**
 * A Meson settings listener that ignores every change it does not override.
 */
abstract class MesonSettingsAdapter : MesonSettingsListener
