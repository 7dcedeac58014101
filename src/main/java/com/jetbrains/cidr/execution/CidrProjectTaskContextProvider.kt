package com.jetbrains.cidr.execution

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.task.ProjectTaskContext

/**
 * Use this to provide your own context to be passed to [com.intellij.task.ProjectTaskManager]'s [com.intellij.task.ProjectTaskManager.run] methods.
 */
interface CidrProjectTaskContextProvider {

    /**
     * Default context with no session or run configuration.
     */
    fun createContext(project: Project, dataContext: DataContext): ProjectTaskContext = ProjectTaskContext(null, null)

    companion object {
        val EP_NAME: ExtensionPointName<CidrProjectTaskContextProvider> = ExtensionPointName.create("cidr.projectTaskContextProvider")

        /** The id of the executor a build before a run is done for. */
        val EXECUTOR_ID: Key<String> = Key.create("cidr.build.executorId")

        // Only the first registered extension is used; the interface's default implementation
        // means any registered provider works. With no provider registered, this throws instead of
        // falling back to a default context.
        fun createContext(project: Project, dataContext: DataContext): ProjectTaskContext =
            EP_NAME.extensions().findFirst().orElse(null)
                ?.createContext(project, dataContext)
                ?: throw RuntimeException("Can't find a provider for ProjectTaskContext")
    }
}
