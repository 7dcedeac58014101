// Stand-in for the host's rider project model entities: the backend solution's view of project files; no backend fills them here.
package com.jetbrains.rider.projectView.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface ProjectModelEntity {
  val url: VirtualFileUrl?
}

/** The backend's id of the entity; null when it has none. */
fun ProjectModelEntity.getId(project: Project): Int? = null

/** The entities of the file in the solution's project model: none without a backend. */
fun WorkspaceModel.getProjectModelEntities(file: VirtualFile, project: Project): List<ProjectModelEntity> = emptyList()

fun WorkspaceModel.getProjectModelEntity(id: Int): ProjectModelEntity? = null
