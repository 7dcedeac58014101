/*
 * Reports the version of the CMake selected in the toolchain panel, with any version warning and
 * whether that CMake is bundled or belongs to the selected tool set.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.execution.ExecutionException
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsPanel
import com.jetbrains.cidr.cpp.toolchains.isToolSetCMake
import com.jetbrains.cidr.cpp.toolchains.CheckedVersion
import com.jetbrains.cidr.cpp.toolchains.VersionChecker
import java.io.File

class CMakeVersionChecker(private val panel: ToolchainPanel) : VersionChecker<SelectedCMake?>(true, "cmake version checker") {
  override fun getSelectedItem(): SelectedCMake? {
    return panel.getSelectedCMake()
  }

  override fun readAndCheckVersion(selectedToolSet: CPPToolSet, selectedItem: SelectedCMake?): CheckedVersion {
    // With no CMake selected, the result carries only the tool name.
    if (selectedItem == null) return CheckedVersion("CMake")
    val toolchain = CPPToolchainsPanel.createTemplateToolchain()
    // The version is read from a throwaway template toolchain filled with the panel's current
    // settings, which may not be saved yet.
    panel.apply(toolchain)
    val version = try {
      CMakeExecutableTool.readCMakeVersion(toolchain)
    }
    catch (e: ExecutionException) {
      // A failed CMake run gives no version and therefore no warning, instead of failing the
      // check.
      null
    }
    val warning = version?.let { CMakeExecutableTool.checkVersion(it) }
    val cmakeBundled = selectedItem.isBundled
    val toolSetCMake = selectedToolSet.isToolSetCMake(selectedItem.path?.let { File(it) })
    return CheckedVersion("CMake", version, warning = warning, bundled = cmakeBundled, cmakePackaged = toolSetCMake)
  }
}
