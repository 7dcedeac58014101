/*
 * Runs the debugging of app extensions as a two-state machine, NOT_LISTENING and LISTENING, that
 * the device helper drives through DTX event callbacks. setupExtensionsObserving switches to
 * LISTENING, which registers this manager as the device's observer, and then launches or attaches
 * to the host application, keeping its pid. While listening, each observed XPC extension process
 * gets its own debug session, opened later on the UI thread and stored by pid, and its output is
 * routed to it. Closing the host session, or the host dying, stops all extension sessions, stops
 * observing and returns to NOT_LISTENING. All public entry points are synchronized, so state moves
 * happen under the manager's lock.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.AppUIUtil
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.AppExtensionDTXEventsObserver
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManagerEx
import org.jetbrains.annotations.NonNls
import kotlin.jvm.JvmStatic
import kotlin.jvm.Throws

abstract class ApplicationExtensionsSetupManager(
    private val myDevice: ExtensionsDebuggingHelper,
    protected val myAppExtensionsDebugInfo: AppExtensionsDebugInfo,
    private val myIsAppAlreadyLaunched: Boolean,
    platformFamilyId: String,
    private val myProject: Project
) : AppExtensionDTXEventsObserver {
    /**
     * Computed once in the init block from the main extension type, the host bundle id and the
     * platform family, and passed to both the launch and the stop calls on the device; it may be
     * null.
     */
    private val myPostLaunchActionId: String?
    @Volatile
    private var myHostApplicationPid: Int? = null
    @Volatile
    private var myIsHostApplicationDied = false
    /**
     * Extension debug sessions keyed by process pid; a concurrent map, because sessions are added
     * from UI-thread callbacks that run outside the manager's lock.
     */
    protected val myExtensionsXpcDebugSessions = ContainerUtil.createConcurrentIntObjectMap<XDebugSession>()
    /**
     * Starts as NOT_LISTENING without running that state's initState, whose resets match the field
     * defaults anyway.
     */
    private var myCurrentDTXProtocolState = DTXProtocolState.NOT_LISTENING

    /**
     * Runs initState only on a real change, so asking for the current state again neither resets
     * the host pid nor re-registers the observer.
     */
    private fun changeDTXProtocolState(newState: DTXProtocolState) {
        OCDeviceLog.LOG.debug("Change extension XPC listening DTX protocol state to $newState")
        if (newState != myCurrentDTXProtocolState) {
            myCurrentDTXProtocolState = newState
            myCurrentDTXProtocolState.initState(this)
        }
    }

    @Synchronized
    override fun onXpcServiceObserved(bundleId: String, pid: Int, requestedByPID: Int) {
        myCurrentDTXProtocolState.onXpcServiceObserved(this, bundleId, pid, requestedByPID)
    }

    /**
     * A dying extension process only has its session removed and stopped, or nothing happens if
     * none is stored; only the known host pid triggers the host-died path, and the flag is set
     * first so that the close it leads to does not try to kill an already dead host.
     */
    @Synchronized
    override fun onPidDied(pid: Int) {
        val hostApplicationPid = myHostApplicationPid
        if (hostApplicationPid == null || pid != hostApplicationPid) {
            myExtensionsXpcDebugSessions.remove(pid)?.stop()
        } else {
            myIsHostApplicationDied = true
            myCurrentDTXProtocolState.onHostAppDied(this)
        }
    }

    @Synchronized
    override fun onOutputReceived(text: String, pid: Int) {
        myCurrentDTXProtocolState.onOutputReceived(this, text, pid)
    }

    @Synchronized
    override fun onInstrumentsServiceDisconnect() {
        myCurrentDTXProtocolState.onInstrumentsServiceDisconnect(this)
    }

    @Synchronized
    @Throws(AMDeviceException::class)
    fun setupExtensionsObserving() {
        myCurrentDTXProtocolState.setupExtensionsObserving(this)
    }

    @Throws(ExecutionException::class)
    protected abstract fun doStartExtensionDebugSession(bundleId: String, pid: Int): XDebugSession

    @Synchronized
    fun closeHostAppSession() {
        myCurrentDTXProtocolState.closeHostAppSession(this)
    }

    protected open fun notifyHostAppProcessHandlerTextAvailable(text: String) {}

    protected open fun notifyHostAppProcessHandlerHostAppDied() {}

    /**
     * Only the main extension, and only when the host pid is known, is checked against the pid
     * that the main extension's debug mode gives for that host; every other request is accepted.
     * For example, with host pid 500 and the main bundle id, requestedByPid must equal
     * getRequestedPID(500).
     */
    private fun isRequestedByPidValid(bundleIdString: String, requestedByPid: Int, hostAppPid: Int?): Boolean {
        return if (hostAppPid != null && bundleIdString == myAppExtensionsDebugInfo.mainExtensionInfo.bundleId) {
            requestedByPid == myAppExtensionsDebugInfo.mainExtensionDebugMode.getRequestedPID(hostAppPid)
        } else true
    }

    private val isHostAppIsExistingProcess: Boolean
        get() = myAppExtensionsDebugInfo.hostApplicationInfo.isExistingProcess

    /**
     * True when the host app was an existing process rather than one launched for this run.
     */
    fun detachIsDefault(): Boolean {
        return isHostAppIsExistingProcess
    }

    /**
     * Shows an error balloon in the "Debug" tool window later on the UI thread, and is skipped if
     * the project has been closed by then.
     */
    fun handleExecutionError(@NlsContexts.PopupContent message: String) {
        AppUIUtil.invokeLaterIfProjectAlive(myProject) {
            ToolWindowManager.getInstance(myProject).notifyByBalloon("Debug", MessageType.ERROR, message, null, null)
        }
    }

    /**
     * Each state overrides only the events it expects; any other event falls to the base methods,
     * which just log a warning.
     */
    private enum class DTXProtocolState {
        LISTENING {
            override fun initState(manager: ApplicationExtensionsSetupManager) {
                super.initState(manager)
                manager.myDevice.setAppExtensionsDTXEventsObserver(manager)
            }

            override fun closeHostAppSession(manager: ApplicationExtensionsSetupManager) {
                for (session in manager.myExtensionsXpcDebugSessions.values()) {
                    session.stop()
                }
                manager.myExtensionsXpcDebugSessions.clear()

                // Both values are read before the state change, because NOT_LISTENING's initState
                // clears the died flag and the host pid.
                val shouldKillHostApp = !manager.myIsHostApplicationDied && !manager.isHostAppIsExistingProcess
                val hostApplicationPid = manager.myHostApplicationPid
                try {
                    // Unregisters the observer before stopping, so device events that arrive
                    // during the stop are no longer delivered to this manager.
                    manager.changeDTXProtocolState(NOT_LISTENING)
                    if (hostApplicationPid != null) {
                        manager.myDevice.stopObservingExtensionsDTXEvents(
                            manager.myAppExtensionsDebugInfo,
                            hostApplicationPid, shouldKillHostApp, manager.myPostLaunchActionId
                        )
                    } else {
                        OCDeviceLog.LOG.warn("Attempt to stop observing extensions without host app pid detected.")
                    }
                } catch (e: AMDeviceException) {
                    OCDeviceLog.LOG.warn("Failed to stop observing extensions. Error: " + e.localizedMessage)
                }
            }

            override fun onXpcServiceObserved(manager: ApplicationExtensionsSetupManager, bundleId: String, pid: Int, requestedByPID: Int) {
                val hostAppPid = manager.myHostApplicationPid
                if (hostAppPid == null) {
                    OCDeviceLog.LOG.warn("Extension host app pid is null. Please report this use case to Acme Tools.")
                }
                // A non-positive pid or a failed requester check rejects the request; a null host
                // pid is only logged and then skips the requester check.
                if (pid > 0 && manager.isRequestedByPidValid(bundleId, requestedByPID, hostAppPid)) {
                    // The session is started later on the UI thread, so output for this pid that
                    // arrives before the put goes to the host app handler.
                    AppUIUtil.invokeLaterIfProjectAlive(manager.myProject) {
                        // Start a debug session for the observed extension process and remember it by pid
                        try {
                            val session = manager.doStartExtensionDebugSession(bundleId, pid)
                            manager.myExtensionsXpcDebugSessions.put(pid, session)
                        } catch (e: ExecutionException) {
                            manager.handleExecutionError(e.localizedMessage ?: "")
                        }
                    }
                } else {
                    OCDeviceLog.LOG.warn("Invalid extension XPC request bundleId: $bundleId pid: $pid requestedByPid: $requestedByPID")
                }
            }

            override fun onOutputReceived(manager: ApplicationExtensionsSetupManager, text: String, pid: Int) {
                val session = manager.myExtensionsXpcDebugSessions[pid]
                // The safe-call chain falls back to the host app handler whenever the pid has no
                // session, or its session has no debug process or process handler.
                session?.debugProcess?.processHandler?.notifyTextAvailable(text, ProcessOutputTypes.STDOUT)
                    ?: manager.notifyHostAppProcessHandlerTextAvailable(text)
            }

            // Host death and an instruments disconnect are handled alike: close everything, then
            // tell the host app handler.
            override fun onHostAppDied(manager: ApplicationExtensionsSetupManager) {
                handleHostAppDiedEvent(manager)
            }

            override fun onInstrumentsServiceDisconnect(manager: ApplicationExtensionsSetupManager) {
                handleHostAppDiedEvent(manager)
            }

            private fun handleHostAppDiedEvent(manager: ApplicationExtensionsSetupManager) {
                // Goes through the manager's synchronized method; the caller already holds the
                // same lock, and Kotlin's monitor is reentrant, so this does not block.
                manager.closeHostAppSession()
                manager.notifyHostAppProcessHandlerHostAppDied()
            }
        },
        NOT_LISTENING {
            override fun initState(manager: ApplicationExtensionsSetupManager) {
                super.initState(manager)
                manager.myDevice.setAppExtensionsDTXEventsObserver(null)
            }

            @Throws(AMDeviceException::class)
            override fun setupExtensionsObserving(manager: ApplicationExtensionsSetupManager) {
                // Switches to LISTENING before launching, so the observer is registered before the
                // host app starts and its early events are not missed.
                manager.changeDTXProtocolState(LISTENING)
                try {
                    // The host is restarted only if the app was not already launched and the host
                    // is not an existing process.
                    val shouldRestartHostApp = (!manager.myIsAppAlreadyLaunched
                            && !manager.myAppExtensionsDebugInfo.hostApplicationInfo.isExistingProcess)
                    manager.myHostApplicationPid = manager.myDevice.launchOrAttachToHostApplication(
                        manager.myAppExtensionsDebugInfo,
                        shouldRestartHostApp,
                        manager.myPostLaunchActionId
                    )
                } catch (moreProblems: Throwable) {
                    // On any failure, returns to NOT_LISTENING, which unregisters the observer and
                    // clears the pid, then rethrows the original error.
                    manager.changeDTXProtocolState(this)
                    throw moreProblems
                }
            }
        };

        @Throws(AMDeviceException::class)
        open fun setupExtensionsObserving(manager: ApplicationExtensionsSetupManager) {
            reportUnexpectedState("setupExtensionsManager")
        }

        open fun closeHostAppSession(manager: ApplicationExtensionsSetupManager) {
            reportUnexpectedState("closeHostAppSession")
        }

        open fun onXpcServiceObserved(manager: ApplicationExtensionsSetupManager, bundleId: String, pid: Int, requestedByPID: Int) {
            reportUnexpectedState("onXpcServiceObserved")
        }

        open fun onOutputReceived(manager: ApplicationExtensionsSetupManager, text: String, pid: Int) {
            reportUnexpectedState("onOutputReceived")
        }

        open fun onHostAppDied(manager: ApplicationExtensionsSetupManager) {
            reportUnexpectedState("onHostAppDied")
        }

        open fun onInstrumentsServiceDisconnect(manager: ApplicationExtensionsSetupManager) {
            reportUnexpectedState("onInstrumentsServiceDisconnect")
        }

        /**
         * Every state change clears the died flag and the host pid, so a new session never sees
         * values from the previous one.
         */
        open fun initState(manager: ApplicationExtensionsSetupManager) {
            manager.myIsHostApplicationDied = false
            manager.myHostApplicationPid = null
        }

        private fun reportUnexpectedState(@NonNls errorMessage: String) {
            OCDeviceLog.LOG.warn("Unexpected DTX notification received: $errorMessage for state $this")
        }
    }

    companion object {
        @JvmStatic
        fun isTodayWidgetExtensionType(@NonNls extensionTypeId: String): Boolean {
            // Compares the whole type id, ignoring case.
            return StringUtil.equalsIgnoreCase(extensionTypeId, "com.apple.widget-extension")
        }

        @JvmStatic
        fun isMessagesExtensionType(@NonNls extensionTypeId: String): Boolean {
            return StringUtil.equalsIgnoreCase(extensionTypeId, "com.apple.message-payload-provider")
        }

        @JvmStatic
        fun isIntentsExtensionType(@NonNls extensionTypeId: String): Boolean {
            // Matches any type id with this prefix, ignoring case, so a whole family of intents
            // extension types qualifies.
            return StringUtil.startsWithIgnoreCase(extensionTypeId, "com.apple.intents-")
        }

        /**
         * The lookup itself is done by XcodeExtensionsManagerEx; null is passed through unchanged.
         */
        private fun findPostLaunchActionId(appExtensionsDebugInfo: AppExtensionsDebugInfo, @NonNls platformFamilyId: String): String? {
            val mainExtensionType = appExtensionsDebugInfo.mainExtensionInfo.typeId
            val hostAppBundleId = appExtensionsDebugInfo.hostApplicationInfo.bundleId
            return XcodeExtensionsManagerEx.getInstance().getPostLaunchActionId(platformFamilyId, mainExtensionType, hostAppBundleId)
        }
    }

    init {
        // Runs after the primary constructor's properties are set, so the debug info is available
        // here.
        myPostLaunchActionId = findPostLaunchActionId(myAppExtensionsDebugInfo, platformFamilyId)
    }
}
