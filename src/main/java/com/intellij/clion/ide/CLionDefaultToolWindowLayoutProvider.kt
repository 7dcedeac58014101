/*
 * Adds CMake to the bottom tool window stripe and Meson to the right stripe in the V2 layout only.
 * The V1 layout is left unchanged.
 */
package com.intellij.clion.ide

import com.intellij.toolWindow.DefaultToolWindowLayoutBuilder
import com.intellij.toolWindow.DefaultToolWindowLayoutExtension
import com.intellij.toolWindow.DefaultToolWindowStripeBuilder

class CLionDefaultToolWindowLayoutProvider : DefaultToolWindowLayoutExtension {
  override fun buildV1Layout(builder: DefaultToolWindowLayoutBuilder) {}

  override fun buildV2Layout(builder: DefaultToolWindowLayoutBuilder) {
    builder.bottom.addOrUpdate("CMake")

    builder.right.addOrUpdate("Meson")
  }
}
