/*
 * Keeps four modification counters for the C/C++ workspace and announces changes on the project
 * message bus. `fireWorkspaceChanged` increments the counters whose flags are set on the event,
 * then publishes it synchronously. The selected-configuration counter changes only through its own
 * method, which also publishes synchronously. A deferred value reports the result of workspace
 * initialization.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker

class OCWorkspaceModificationTrackersImpl(private val project: Project) : OCWorkspaceModificationTrackers {

    /**
     * Each counter only ever increases, so cached values can compare counts to detect change.
     */
    private val myResolveConfigurationsTracker: SimpleModificationTracker = SimpleModificationTracker()
    private val mySourceFilesTracker: SimpleModificationTracker = SimpleModificationTracker()
    private val myCompilerSettingsTracker: SimpleModificationTracker = SimpleModificationTracker()
    private val mySelectedResolveConfigurationTracker: SimpleModificationTracker = SimpleModificationTracker()

    override fun getResolveConfigurationsTracker(): ModificationTracker {
        return myResolveConfigurationsTracker
    }

    override fun getSourceFilesTracker(): ModificationTracker {
        return mySourceFilesTracker
    }

    override fun getCompilerSettingsTracker(): ModificationTracker {
        return myCompilerSettingsTracker
    }

    override fun getSelectedResolveConfigurationTracker(): ModificationTracker {
        return mySelectedResolveConfigurationTracker
    }

    /**
     * Counters are incremented before publishing, so listeners that read the trackers already see
     * the new counts; this event never touches the selected-configuration counter.
     */
    fun fireWorkspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
        if (event.resolveConfigurationsChanged()) {
            myResolveConfigurationsTracker.incModificationCount()
        }
        if (event.sourceFilesChanged()) {
            mySourceFilesTracker.incModificationCount()
        }
        if (event.compilerSettingsChanged()) {
            myCompilerSettingsTracker.incModificationCount()
        }

        // `syncPublisher` delivers the event to subscribers before this method returns.
        project.messageBus
            .syncPublisher(OCWorkspaceListener.TOPIC)
            .workspaceChanged(event)
    }

    fun fireSelectedResolveConfigurationChanged() {
        mySelectedResolveConfigurationTracker.incModificationCount()

        project.messageBus
            .syncPublisher(OCWorkspaceListener.TOPIC)
            .selectedResolveConfigurationChanged()
    }

    /** Completed with whether the workspace state was loaded when the workspace initialization finishes. */
    val initializationFinished: kotlinx.coroutines.CompletableDeferred<Boolean> = kotlinx.coroutines.CompletableDeferred()

    fun fireWorkspaceInitializationFinished(success: Boolean) {
        // `complete` takes effect only on the first call; later calls return false and keep the
        // first value.
        initializationFinished.complete(success)
    }
}
