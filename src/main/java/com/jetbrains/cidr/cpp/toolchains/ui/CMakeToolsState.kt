/*
 * Drives the placeholder text and tooltips of one toolchain's make, C compiler and C++ compiler
 * combo boxes during tool detection. The caller runs prepareOnAWT to show a "detecting" message,
 * assigns devEnvironment with the detected paths, then runs applyOnAWT. That call shows each
 * detected file name, or a not-found message, and puts the full path in the tooltip. Because
 * devEnvironment is declared in the class body, it is not part of the data class's equals or copy.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.openapi.ui.ComboBox
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.getNotFoundMessage
import com.jetbrains.cidr.cpp.toolchains.setComboboxEmptyText
import com.jetbrains.cidr.cpp.toolchains.DevEnvironment
import com.jetbrains.cidr.cpp.toolchains.EMPTY_DEV_ENVIRONMENT
import java.io.File
import javax.swing.JComboBox

data class CMakeToolsState(
  val toolchain: CPPToolchains.Toolchain,
  val environment: CPPEnvironment?,
  private val myCMakeMake: ComboBox<Any>,
  private val myCMakeCCompiler: ComboBox<Any>,
  private val myCMakeCXXCompiler: ComboBox<Any>
) {
  /**
   * Stays EMPTY_DEV_ENVIRONMENT until assigned, and applyOnAWT reads whatever value is current.
   */
  var devEnvironment: DevEnvironment = EMPTY_DEV_ENVIRONMENT

  private fun prepareOnAWT(f: ComboBox<Any>) {
    val s = ToolchainsBundle.message("cpp.toolchains.detecting")
    setComboboxEmptyText(f, s)
    // Clears a path tooltip left over from an earlier detection.
    f.toolTipText = null
  }

  private fun applyOnAWT(f: JComboBox<Any>, detectedVal: String?) {
    val s: String = detectedVal?.let { filepath ->
      val filename = File(filepath).getName()
      ToolchainsBundle.message("cpp.toolchains.detected", filename)
    } ?: getNotFoundMessage(false, environment?.toolSet != null)
    setComboboxEmptyText(f, s)
    f.toolTipText = detectedVal
  }

  fun prepareOnAWT() {
    prepareOnAWT(myCMakeMake)
    prepareOnAWT(myCMakeCCompiler)
    prepareOnAWT(myCMakeCXXCompiler)
  }

  fun applyOnAWT() {
    devEnvironment.let {
      applyOnAWT(myCMakeMake, it.make)
      applyOnAWT(myCMakeCCompiler, it.cCompiler)
      applyOnAWT(myCMakeCXXCompiler, it.cxxCompiler)
    }
  }
}
