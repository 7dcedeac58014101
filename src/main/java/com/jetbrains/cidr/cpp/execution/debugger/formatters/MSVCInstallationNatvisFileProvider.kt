/*
 * Adds natvis visualizer files from an MSVC toolchain's Visual Studio installation to a debug
 * process's list. populate checks the global search setting, then tryPopulateFromMSVC takes the
 * toolchain from a CLion LLDB driver configuration, finds the visualizers directory under the MSVC
 * home and appends the absolute paths of the natvis files it lists.
 */
package com.jetbrains.cidr.cpp.execution.debugger.formatters

import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionLLDBDriverConfiguration
import com.jetbrains.cidr.cpp.toolchains.MSVC
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisFileProvider
import com.jetbrains.cidr.execution.debugger.formatters.natvis.getVisualStudioDebuggerVisualizersDir
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisSettings

class MSVCInstallationNatvisFileProvider : NatvisFileProvider {
    override fun populate(debugProcess: CidrDebugProcess, fileList: MutableList<String>) {
        val settings = NatvisSettings.getInstance()
        if (!settings.searchInVS) {
            return
        }
        // The Boolean result is ignored; it only reports whether anything was added.
        tryPopulateFromMSVC(debugProcess, fileList)
    }

    private fun tryPopulateFromMSVC(debugProcess: CidrDebugProcess, fileList: MutableList<String>): Boolean {
        // Only CLion LLDB configurations expose a toolchain; any other driver contributes nothing.
        val driverConfiguration =
            debugProcess.runParameters.debuggerDriverConfiguration as? CLionLLDBDriverConfiguration ?: return false

        val toolchain = driverConfiguration.toolchain
        // A non-MSVC toolset gives null here, and a toolset marked MSVC that is not an MSVC
        // instance fails the cast; either way the method returns false.
        val msvcToolchain = toolchain.takeIf { it.toolSet.isMSVC }
        val msvc = msvcToolchain?.toolSet as? MSVC ?: return false
        val home = msvc.home
        val dir = getVisualStudioDebuggerVisualizersDir(home) ?: return false
        val natvisFiles = NatvisFileProvider.listNatvisFilesInDirectory(dir).map { it.absolutePath }
        // An existing visualizers directory with no natvis files leaves fileList unchanged.
        if (natvisFiles.isEmpty()) {
            return false
        }

        // Appends after entries from other providers; duplicates are not removed.
        fileList.addAll(natvisFiles)
        return true
    }
}
