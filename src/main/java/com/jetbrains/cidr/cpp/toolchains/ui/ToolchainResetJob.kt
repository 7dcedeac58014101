/*
 * Waits on the default dispatcher for compiler autodetection to finish. It then resets the panel's
 * C and C++ compiler combo boxes from the toolchain's autodetected and custom paths, and always
 * ends by throwing CancellationException.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import java.util.concurrent.CancellationException
import javax.swing.JComboBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToolchainResetJob(val currentToolSetPath: String?, val panel: ToolchainPanel, val toolchain: CPPToolchains.Toolchain) {
  suspend fun run() : Nothing {
    withContext(Dispatchers.Default) {
      val autoFileCompilers = KostilFileCompilers.instance
      autoFileCompilers.waitCompilersComputing()
    }

    val toolSetPath = getSelectedComboBoxPathValue(panel.myToolSetPath as JComboBox<*>)
    // The reset is skipped if the selected tool set path changed during the wait, so compilers
    // detected for another tool set are not shown.
    if (currentToolSetPath == toolSetPath) {
      panel.resetCMakeToolComboBox(panel.myCMakeCCompiler, toolchain.customAutodetectedCCompilerPaths, toolchain.customCCompilerPath)
      panel.resetCMakeToolComboBox(panel.myCMakeCXXCompiler, toolchain.customAutodetectedCXXCompilerPaths, toolchain.customCXXCompilerPath)
    }
    throw CancellationException()
  }
}
