/*
 * Connects a simulator session to debugging of the app's extensions. When the session starts,
 * extension observing is set up on a pooled thread. When the session ends, the host app session is
 * closed on a pooled thread. The anonymous setup manager supplies doStartExtensionDebugSession,
 * which attaches a local debugger to an extension's pid. Tests can inject listeners through the
 * companion and can read the manager's session map.
 */
package com.jetbrains.cidr.execution.simulator.extensions

import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.process.ProcessListener
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.containers.IntObjectMap
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.cidr.execution.appExtensions.AppExtensionsDebugInfo
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionsSetupManager
import com.jetbrains.cidr.execution.appExtensions.ExtensionsDebuggingHelper
import com.jetbrains.cidr.execution.debugger.AppCodeLocalAttachDebuggerProvider
import com.jetbrains.cidr.execution.debugger.CidrLocalAttachDebugger
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorSessionListener
import org.jetbrains.annotations.TestOnly

class AppCodeExtensionSessionListener(
  private val myAppExtensionsDebugInfo: AppExtensionsDebugInfo, jbSimDevice: ExtensionsDebuggingHelper,
  platformId: String, private val myProject: Project
) : SimulatorSessionListener {
    /**
     * An anonymous subclass, so the attach hook can capture myProject and myAppExtensionsDebugInfo
     * from this listener.
     */
    private val myApplicationExtensionsSetupManager =
        object : ApplicationExtensionsSetupManager(
            jbSimDevice, myAppExtensionsDebugInfo,
            true, platformId, myProject
    ) {
        // Builds a ProcessInfo from the extension's pid and bundle id and attaches the debugger
        // from getLLDBDebugger to it, returning the new session.
        override fun doStartExtensionDebugSession(bundleId: String, pid: Int): XDebugSession {
            val mainExtensionExecutableFile =myAppExtensionsDebugInfo.mainExtensionExecutableFile
            // Null when the debug info has no main extension executable file; that null goes into
            // ProcessInfo as the executable path.
            val mainExtensionExecutableFilePath: String? = mainExtensionExecutableFile?.canonicalPath

            val debugger: CidrLocalAttachDebugger = AppCodeLocalAttachDebuggerProvider.getLLDBDebugger(myProject)
            val listener = xdebugSessionListenerInTests
            // Empty unless a test installed a session listener; the array is spread into the
            // vararg of doAttachDebugSession.
            val listeners = if(listener != null) arrayOf(xdebugSessionListenerInTests) else emptyArray<XDebugSessionListener>()
            val session = debugger.doAttachDebugSession(
                myProject,
                ProcessInfo(pid, "", bundleId, "",mainExtensionExecutableFilePath),
                AllIcons.Actions.StartDebugger,
                *listeners)
            // Added to the new session's process handler only when a test has set one.
            processListenerInTests?.let { session.debugProcess.processHandler.addProcessListener(it) }
            return session
        }

        // Exposes the inherited myExtensionsXpcDebugSessions map to tests through getSessionsMap.
        @get:TestOnly
        val sessionsMap: IntObjectMap<XDebugSession>
            get() = myExtensionsXpcDebugSessions
    }

    @TestOnly
    fun getSessionsMap(): IntObjectMap<XDebugSession> {
        return myApplicationExtensionsSetupManager.sessionsMap
    }

    /**
     * The pid is not used; the setup work is moved off the calling thread.
     */
    override fun didStart(pid: Long) {
        ApplicationManager.getApplication().executeOnPooledThread { myApplicationExtensionsSetupManager.setupExtensionsObserving() }
    }

    override fun didEnd() {
        ApplicationManager.getApplication().executeOnPooledThread { myApplicationExtensionsSetupManager.closeHostAppSession() }
    }

    companion object {
        /**
         * Volatile because test setters write these fields, while doStartExtensionDebugSession may
         * read them from another thread.
         */
        @Volatile
        private var xdebugSessionListenerInTests: XDebugSessionListener? = null

        @Volatile
        private var processListenerInTests: ProcessListener? = null

        /**
         * Takes only a non-null listener, so unlike setProcessListenerInTests it cannot clear the
         * listener again.
         */
        @TestOnly
        fun setXpcDebugSessionListener(sessionListener: XDebugSessionListener) {
            xdebugSessionListenerInTests = sessionListener
        }

        @TestOnly
        fun setProcessListenerInTests(processListener: ProcessListener?) {
            processListenerInTests = processListener
        }
    }
}
