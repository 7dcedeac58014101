package com.jetbrains.cidr.cpp.cmake.settings

import java.awt.event.ActionEvent

/**
 * The "Manage toolchains" link beside a profile's toolchain: opens the toolchain settings with the
 * profile's toolchain selected.
 */
internal class ManageToolchainsLink(private val configurable: CMakeProfileConfigurable) : (ActionEvent) -> Unit {
  override fun invoke(event: ActionEvent) {
    configurable.openToolchainsSettings()
  }
}
