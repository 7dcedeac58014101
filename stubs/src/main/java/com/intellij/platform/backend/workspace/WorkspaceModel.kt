// Stand-in for the host platform's WorkspaceModel: the project's entity store, replaced on each update.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.StandInVirtualFileUrlManager
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

class WorkspaceModel {
  @get:JvmName("currentSnapshotValue")
  @Volatile
  var currentSnapshot: ImmutableEntityStorage = MutableEntityStorage.create().toSnapshot()
    private set

  @get:JvmName("virtualFileUrlManagerValue")
  val virtualFileUrlManager: VirtualFileUrlManager = StandInVirtualFileUrlManager()

  fun getCurrentSnapshot(): ImmutableEntityStorage = currentSnapshot

  fun getVirtualFileUrlManager(): VirtualFileUrlManager = virtualFileUrlManager

  /**
   * Ignores the description, takes no write action and notifies no listeners; the platform
   * requires a write action here and publishes the change.
   */
  @Synchronized
  fun updateProjectModel(description: String, updater: (MutableEntityStorage) -> Unit) {
    val builder = MutableEntityStorage.from(currentSnapshot)
    updater(builder)
    currentSnapshot = builder.toSnapshot()
  }

  suspend fun update(description: String, updater: (MutableEntityStorage) -> Unit) {
    updateProjectModel(description, updater)
  }

  companion object {
    private val KEY = Key.create<WorkspaceModel>("WorkspaceModel")

    @JvmStatic
    fun getInstance(project: Project): WorkspaceModel = synchronized(project) {
      project.getUserData(KEY) ?: WorkspaceModel().also { project.putUserData(KEY, it) }
    }
  }
}

fun VirtualFile.toVirtualFileUrl(virtualFileManager: VirtualFileUrlManager): VirtualFileUrl =
  virtualFileManager.getOrCreateFromUrl(url)
