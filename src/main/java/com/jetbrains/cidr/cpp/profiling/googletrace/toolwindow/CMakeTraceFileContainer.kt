/*
 * Maps the user-given CMake trace path of a successful trace to a path on the host machine; the
 * temporary file and that path go to the base container.
 */
package com.jetbrains.cidr.cpp.profiling.googletrace.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.cidr.cpp.profiling.eventtrace.toolwindow.EventTraceToolWindowUi
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

import java.io.File
import java.nio.file.Path

class CMakeTraceFileContainer(private val userTracePath: Path, temporalPath: File)
    : EventTraceToolWindowUi.SuccessfulEventTraceFileContainer(temporalPath, userTracePath) {
    override fun getHostMachinePath(): Path {
        // Must not run on the event dispatch thread.
        ApplicationManager.getApplication().assertIsNonDispatchThread()

        // The cast fails unless userObject is null or a CPPEnvironment.
        val userObject = this.userObject as CPPEnvironment?
        return if (userTracePath.isAbsolute) {
            userTracePath
        } else if (userObject != null) {
            // Rebuilds generatorDir on the host machine so a relative trace path resolves there.
            val remoteGeneratorPath = userObject.hostMachine.getPath(this.generatorDir.toString())
            remoteGeneratorPath.resolve(userTracePath)
        } else {
            (generatorDir?.resolve(userTracePath) ?: userTracePath).toAbsolutePath()
        }
    }
}
