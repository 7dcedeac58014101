/*
 * Tracks which workspaces of a project are initialized and the load state of each, publishing
 * state changes on the project message bus. The set of workspaces also serves as the lock for the
 * state map. Root-configuration events are subscribed to only while at least one workspace is
 * initialized, and each such event hands all current workspaces to the roots synchronizer in one
 * batch.
 */
package com.jetbrains.cidr.project.workspace

import com.google.common.collect.ImmutableList
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.project.CidrRootConfigurationListener

class CidrWorkspaceManager(val project: Project) : CidrRootConfigurationListener {
    private val workspaces = mutableSetOf<CidrWorkspace>()
    /**
     * Owns the bus subscription and is replaced after each dispose, so listening can start again
     * later.
     */
    private var myBusConnectionDisposable = Disposer.newDisposable()

    /**
     * The copy is made under the lock, so callers can iterate while workspaces are added or
     * removed.
     */
    fun getInitializedWorkspaces(): List<CidrWorkspace> = synchronized(workspaces) {
        ImmutableList.copyOf(workspaces)
    }

    override fun configurationChanged() {
        OCRootsSynchronizer.getInstance(project).batchUpdateRoots(getInitializedWorkspaces())
    }

    internal fun markInitialized(workspace: CidrWorkspace): Boolean {
        return synchronized(workspaces) {
            // A size below 2 right after a successful add means the set was empty before, so only
            // the first workspace starts listening.
            workspaces.add(workspace).also { added -> if (added && workspaces.size < 2) startListening() }
        }
    }

    internal fun markUninitialized(workspace: CidrWorkspace): Boolean {
        return synchronized(workspaces) {
            // Only removing the last workspace stops listening; removing an absent workspace
            // changes nothing.
            workspaces.remove(workspace).also { removed -> if (removed && workspaces.isEmpty()) stopListening() }
        }
    }

    /** The state of each initialized workspace; guarded by [workspaces]. */
    private val states = mutableMapOf<CidrWorkspace, CidrWorkspaceState>()

    /** Adds the workspace to the initialized ones, in the [CidrWorkspaceState.Initializing] state. */
    fun markInitializing(workspace: CidrWorkspace): Boolean {
        val added = markInitialized(workspace)
        // A workspace that is already present keeps its current state.
        if (added) setState(workspace, CidrWorkspaceState.Initializing)
        return added
    }

    /** Removes the workspace from the initialized ones and forgets its state. */
    fun markShutdown(workspace: CidrWorkspace): Boolean {
        val removed = markUninitialized(workspace)
        // The state is dropped even when the workspace was not in the set.
        synchronized(workspaces) { states.remove(workspace) }
        return removed
    }

    fun markLoaded(workspace: CidrWorkspace) = setState(workspace, CidrWorkspaceState.Loaded)

    fun markNotLoaded(workspace: CidrWorkspace) = setState(workspace, CidrWorkspaceState.NotLoaded)

    /** The state last set for the workspace; [CidrWorkspaceState.NotLoaded] for one never marked. */
    fun getState(workspace: CidrWorkspace): CidrWorkspaceState =
        synchronized(workspaces) { states[workspace] } ?: CidrWorkspaceState.NotLoaded

    /** Whether every initialized workspace is done loading its model. */
    fun getModelsLoaded(): Boolean = getInitializedWorkspaces().all { getState(it).isReady }

    private fun setState(workspace: CidrWorkspace, newState: CidrWorkspaceState) {
        // The old state and a copy of the whole map are taken in one locked step, so the event
        // matches the map at this change, and it is sent outside the lock.
        val (oldState, allStates) = synchronized(workspaces) {
            (states.put(workspace, newState) ?: CidrWorkspaceState.NotLoaded) to states.toMap()
        }
        // Setting the same state again sends nothing. A first Loaded on an unseen workspace sends
        // NotLoaded to Loaded, while a first NotLoaded sends nothing.
        if (oldState != newState) {
            project.messageBus.syncPublisher(CidrWorkspaceListener.TOPIC).workspaceStateChanged(workspace, oldState, newState, allStates)
        }
    }

    /** Tells the listeners the current state of each initialized workspace, e.g. after an action may have changed it. */
    fun notifyCidrWorkspaceInstantaneousStateChanged() {
        val states = getInitializedWorkspaces().associateWith { getState(it) }
        val publisher = project.messageBus.syncPublisher(CidrWorkspaceListener.TOPIC)
        for ((workspace, state) in states) {
            // Old and new state are equal here, so listeners get the current state without a
            // transition.
            publisher.workspaceStateChanged(workspace, state, state, states)
        }
    }

    private fun startListening() {
        // Tying the disposable to the project also ends the subscription when the project is
        // disposed.
        Disposer.register(project, myBusConnectionDisposable)
        project.messageBus.connect(myBusConnectionDisposable).subscribe(CidrRootConfigurationListener.TOPIC, this)
        OCRootsSynchronizer.getInstance(project).startListening()
    }

    private fun stopListening() {
        OCRootsSynchronizer.getInstance(project).shutdown()
        Disposer.dispose(myBusConnectionDisposable)
        myBusConnectionDisposable = Disposer.newDisposable()
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CidrWorkspaceManager = project.getService(CidrWorkspaceManager::class.java)
        @JvmStatic
        fun getInstanceOrNull(project: Project): CidrWorkspaceManager? = project.getService(CidrWorkspaceManager::class.java)
    }
}
