package com.jetbrains.cidr.project.workspace

import com.google.common.collect.ImmutableList
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.project.CidrRootConfigurationListener

class CidrWorkspaceManager(val project: Project) : CidrRootConfigurationListener {
    private val workspaces = mutableSetOf<CidrWorkspace>()
    private val myBusConnectionDisposable = Disposer.newDisposable()

    /**
     * A copy is returned so callers can iterate without holding the lock while workspaces are
     * added or removed.
     */
    fun getInitializedWorkspaces(): List<CidrWorkspace> = synchronized(workspaces) {
        ImmutableList.copyOf(workspaces)
    }

    override fun configurationChanged() {
        OCRootsSynchronizer.getInstance(project).batchUpdateRoots(getInitializedWorkspaces())
    }

    internal fun markInitialized(workspace: CidrWorkspace): Boolean {
        return synchronized(workspaces) {
            // Subscribing happens only when the first workspace is added; later additions reuse
            // the same connection.
            workspaces.add(workspace).also { added -> if (added && workspaces.size < 2) startListening() }
        }
    }

    internal fun markUninitialized(workspace: CidrWorkspace): Boolean {
        return synchronized(workspaces) {
            // Listening stops only after the last workspace leaves, mirroring markInitialized.
            workspaces.remove(workspace).also { removed -> if (removed && workspaces.isEmpty()) stopListening() }
        }
    }

    /** [CidrWorkspaceState.Initialized] for a workspace among the initialized ones, else [CidrWorkspaceState.NotLoaded]. */
    fun getState(workspace: CidrWorkspace): CidrWorkspaceState =
        if (synchronized(workspaces) { workspace in workspaces }) CidrWorkspaceState.Initialized else CidrWorkspaceState.NotLoaded

    /** Tells the listeners the current state of each initialized workspace, e.g. after an action may have changed it. */
    fun notifyCidrWorkspaceInstantaneousStateChanged() {
        val states = getInitializedWorkspaces().associateWith { getState(it) }
        val publisher = project.messageBus.syncPublisher(CidrWorkspaceListener.TOPIC)
        for ((workspace, state) in states) {
            publisher.workspaceStateChanged(workspace, state, state, states)
        }
    }

    private fun startListening() {
        // Registering under the project makes the connection die with the project even if
        // stopListening is never reached.
        Disposer.register(project, myBusConnectionDisposable)
        project.messageBus.connect(myBusConnectionDisposable).subscribe(CidrRootConfigurationListener.TOPIC, this)
        OCRootsSynchronizer.getInstance(project).startListening()
    }

    private fun stopListening() {
        // The synchronizer is shut down before the bus connection is disposed.
        OCRootsSynchronizer.getInstance(project).shutdown()
        Disposer.dispose(myBusConnectionDisposable)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CidrWorkspaceManager = project.getService(CidrWorkspaceManager::class.java)
        @JvmStatic
        fun getInstanceOrNull(project: Project): CidrWorkspaceManager? = project.getService(CidrWorkspaceManager::class.java)
    }
}
