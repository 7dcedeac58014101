/*
 * Links a compilation-database project to the IDE's external-system workspace and decides at
 * startup which linked projects need a fresh resolve. The public checkInitialState builds a C++
 * environment from the toolchain named in local settings. For each external module node, it then
 * compares the stored state data with state freshly created from that environment. A module with
 * no stored state, or with changed state, has its linked project path marked dirty. Paths whose
 * resolve starts during the check are skipped, and if no environment can be built, every linked
 * project not already resolving is marked dirty.
 */
package com.jetbrains.cidr.cpp.compdb

import com.intellij.execution.ExecutionException
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListenerAdapter
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.cpp.compdb.CompDBLog.LOG
import com.jetbrains.cidr.cpp.compdb.project.CompDBProjectResolver
import com.jetbrains.cidr.cpp.compdb.project.CompDBStateData
import com.jetbrains.cidr.cpp.compdb.settings.CompDBLocalSettings
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import kotlin.jvm.JvmStatic

@State(name="CompDBWorkspace")
class CompDBWorkspace(project: Project) : ExternalWorkspace(project) {
    companion object {
        /**
         * Looks the workspace up as a project component, so the result is null when the project
         * has none registered.
         */
        @JvmStatic fun getInstance(project: Project): CompDBWorkspace? = project.getComponent(CompDBWorkspace::class.java)
    }

    override fun getClientKey(): String = ID.id

    @Throws(ExecutionException::class)
    override fun createEnvironment(project: Project?, toolchainNameOrNullForDefault: String?, problems: EnvironmentProblems, checkIfFunctional: Boolean, onMissingToolchain: Runnable?): CPPEnvironment? =
            CPPToolchains.createCPPEnvironment(project, projectPath.toFile(), toolchainNameOrNullForDefault, problems, checkIfFunctional, onMissingToolchain)

    @Throws(ExecutionException::class)
    fun getEnvironment(): CPPEnvironment {
        val localSettings = CompDBLocalSettings.getInstance(myProject)
        val environmentProblems = EnvironmentProblems()
        val environment = createEnvironment(myProject, localSettings.toolchainName, environmentProblems, false, null)
        environmentProblems.throwAsExecutionException()
        return environment ?: throw ExecutionException("No environment")
    }

    fun checkInitialState() {
        // Remembers projects whose resolve has already started, so they are not marked dirty again
        val listener = object : ExternalSystemTaskNotificationListenerAdapter() {
            // The checks below read this set while onStart may still add to it, so it is a
            // concurrent set.
            val alreadyRefreshed = ContainerUtil.newConcurrentSet<String>()
            override fun onStart(taskId: ExternalSystemTaskId, workingDir: String?) {
                // Only resolve tasks of this external system are recorded; other task types or
                // systems leave the set unchanged.
                if (ID == taskId.projectSystemId && taskId.type == ExternalSystemTaskType.RESOLVE_PROJECT)
                    alreadyRefreshed += workingDir
            }
        }
        val notificationManager = ServiceManager.getService(ExternalSystemProgressNotificationManager::class.java)
        // The listener is registered before any check so that resolves starting during it are
        // seen, and it is removed in finally on every path.
        notificationManager?.addNotificationListener(listener)
        try {
            val environment = getEnvironment()
            for (externalModuleNode in ExternalWorkspace.findExternalModuleNodes(project)) {
                val pathToRefresh = checkInitialState(externalModuleNode, environment)
                // A null path means the stored state still matches; a path whose resolve has
                // already started is not marked again.
                if (pathToRefresh != null && pathToRefresh !in listener.alreadyRefreshed) {
                    CompDBUtil.markProjectDirty(project, pathToRefresh)
                }
            }
        }
        catch (ex: ExecutionException) {
            LOG.debug("Initial state check: can't create environment")
            LOG.debug(ex)
            // With no environment the state cannot be compared, so every linked project path not
            // already resolving is marked dirty.
            for (settings in CompDBUtil.linkedProjectSettings(project)) {
                if (settings.externalProjectPath !in listener.alreadyRefreshed) {
                    CompDBUtil.markProjectDirty(project, settings.externalProjectPath)
                }
            }
        }
        finally {
            notificationManager?.removeNotificationListener(listener)
        }
    }

    /**
     * Returns the linked project path of the module's parent IDE module when a resolve is needed,
     * else null. For example, with no stored state node it returns the path; when the stored node
     * equals the freshly created one it returns null.
     */
    private fun checkInitialState(externalModuleNode: DataNode<ExternalModule>, environment: CPPEnvironment): String? {
        val ideaModule = ExternalSystemApiUtil.findParent(externalModuleNode, ProjectKeys.MODULE)
        LOG.assertTrue(ideaModule != null)
        val compDBStateNode = ExternalSystemApiUtil.find(externalModuleNode, CompDBStateData.COMPDB_STATE_DATA_KEY)
        if (compDBStateNode == null) {
            LOG.debug("Initial state check: no previously created state")
            return ideaModule!!.data.linkedExternalProjectPath
        }
        val newCompDBStateNode = CompDBProjectResolver.createStateData(environment)
        // Any inequality by equals between fresh and stored state counts as a change.
        if (newCompDBStateNode != compDBStateNode) {
            // The guard means the multi-line message holding both states is built only when debug
            // logging is on.
            if (LOG.isDebugEnabled) {
                LOG.debug("""
          |Initial state check: state changed
          |Old: ${compDBStateNode.data}
          |New: ${newCompDBStateNode.data}""".trimMargin())
            }
            return ideaModule!!.data.linkedExternalProjectPath
        }
        return null
    }
}
