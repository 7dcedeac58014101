/*
 * Keeps a per-project flag that says whether a Meson project resolve is running. The nested
 * Listener receives external system task notifications: it sets the flag when a matching resolve
 * task starts and clears it when that task ends. The flag is held in an AtomicBoolean, so writes
 * made on one thread are visible to reads on any other.
 */
package com.jetbrains.cidr.meson.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListenerAdapter
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.meson.getID
import java.util.concurrent.atomic.AtomicBoolean

@Service(Service.Level.PROJECT)
class MesonReloadProjectStatusService {
  companion object {
    fun getInstance(project: Project): MesonReloadProjectStatusService = project.service<MesonReloadProjectStatusService>()
  }

  private val myIsReloading = AtomicBoolean(false)

  var isReloading: Boolean
    get() = myIsReloading.get()
    set(value) {
      myIsReloading.set(value)
    }

  internal class Listener : ExternalSystemTaskNotificationListenerAdapter() {
    companion object {
      private fun isApplicableTask(id: ExternalSystemTaskId): Boolean {
        // Only RESOLVE_PROJECT tasks of the system id from getID() count, so builds and other
        // systems' tasks leave the flag as it is.
        return id.projectSystemId == getID() && id.type == ExternalSystemTaskType.RESOLVE_PROJECT
      }
    }

    override fun onStart(id: ExternalSystemTaskId, workingDir: String?) {
      if (!isApplicableTask(id)) return
      // A task whose project cannot be found is ignored, and no service is looked up for it.
      val project = id.findProject() ?: return
      getInstance(project).isReloading = true
    }

    override fun onEnd(id: ExternalSystemTaskId) {
      if (!isApplicableTask(id)) return
      val project = id.findProject() ?: return
      getInstance(project).isReloading = false
    }
  }
}
