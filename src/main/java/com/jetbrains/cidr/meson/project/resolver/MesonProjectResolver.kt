/*
 * Resolves a Meson project by running fetchProjectData inside a scope that is keyed by the task
 * id. It then waits for the result in a cancellable blocking call. cancelTask looks up the same
 * scope by task id to stop it. Each resolve logs its duration and records a statistic marking it
 * as successful or cancelled.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.fus.PROJECT_RESOLVED
import com.jetbrains.cidr.meson.settings.MesonExecutionSettings
import java.util.concurrent.CancellationException

class MesonProjectResolver : ExternalSystemProjectResolver<MesonExecutionSettings> {

  override fun resolveProjectInfo(
    id: ExternalSystemTaskId,
    projectPath: String,
    isPreviewMode: Boolean,
    settings: MesonExecutionSettings?,
    resolverPolicy: ProjectResolverPolicy?,
    listener: ExternalSystemTaskNotificationListener
  ): DataNode<ProjectData> {
    LOG.info("Reloading Meson project at $projectPath")

    val startTime = System.currentTimeMillis()

    // Resolution is refused unless the in-process registry flag is enabled.
    if (!Registry.`is`("Meson.system.in.process")) {
      throw IllegalArgumentException(MesonBundle.message("resolver.not.in.process.message"))
    }

    val project = id.findProject() ?: throw IllegalArgumentException(MesonBundle.message("resolver.unexpected.error.message"))

    var success = false
    var cancelled = false
    try {
      val scopeService = project.service<MesonTaskScopeService>()
      // The scope is registered under the task id, which is how cancelTask later finds this work.
      val deferredData = scopeService.start(id) {
        fetchProjectData(project, id, projectPath, resolverPolicy, listener)
      }
      return runBlockingCancellable {
        // success becomes true only when await returns a result; an exception leaves it false.
        deferredData.await().also { success = true }
      }
    }
    catch (ex: ProcessCanceledException) {
      cancelled = true
      throw ex
    }
    catch (ex: CancellationException) {
      cancelled = true
      throw ProcessCanceledException(ex)
    }
    finally {
      // This runs on every exit path, so the duration and statistic are recorded once per call; a
      // non-cancellation failure records success=false and cancelled=false.
      LOG.info("Reloading Meson project finished in ${StringUtil.formatDuration(System.currentTimeMillis() - startTime)}")
      PROJECT_RESOLVED.log(success, cancelled)
    }
  }

  override fun cancelTask(taskId: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
    // Returns false when the task's project cannot be found; otherwise the scope service decides
    // the result.
    val project = taskId.findProject() ?: return false
    val scopeService = project.service<MesonTaskScopeService>()
    return scopeService.cancel(taskId)
  }
}
