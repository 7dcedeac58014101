package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtilCore
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.VirtualFileUrls
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity
import com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity

internal val Project.externalSystemIdOrNull: String?
  get() {
    val initializedWorkspaces = CidrWorkspace.getInitializedWorkspaces(this)
    // Without external storage the id is always null; otherwise the first initialized workspace
    // that has an id wins, so the order of that list decides the result.
    return if (ProjectUtilCore.isExternalStorageEnabled(this)) {
      initializedWorkspaces.firstOrNull { it.externalSystemId != null }?.externalSystemId
    }
    else null
  }

/**
 * Check if the given file lies inside the header search paths of the ModuleId corresponding to an OCModule
 * @param moduleId The ModuleId of the OCModule
 * @param file: The file we want to check
 * @param strict The file given must be one of the header search path roots itself.
 */
fun Project.isInHeaderSearchPaths(file: VirtualFile, moduleId: ModuleId, strict: Boolean = false) : Boolean  {
  val model = WorkspaceModel.getInstance(this)
  return model.currentSnapshot.entities(HeaderSearchPathRootEntity::class.java)
    .filter { headerSearchPath -> headerSearchPath.headerSearchPaths.moduleId == moduleId }
    .any { headerSearchPath ->
      val virtualFile = VirtualFileUrls.getVirtualFile(headerSearchPath.url)
      // A root URL that no longer resolves to a file is skipped rather than failing the check;
      // with no matching roots the result is false.
      if (virtualFile != null) {
        // Non-strict mode passes strict=false to isAncestor, so the root itself also counts as
        // inside it.
        if (strict) virtualFile == file
        else VfsUtil.isAncestor(virtualFile, file, false)
      } else false
    }
}

/**
 * Check if the given file lies inside the module search paths of the ModuleId corresponding to an OCModule
 * Same as isInHeaderSearchPaths but for the module search path instead of header search path.
 */
fun Project.isInModuleSearchPaths(file: VirtualFile, moduleId: ModuleId, strict: Boolean = false) : Boolean {
  val model = WorkspaceModel.getInstance(this)
  return model.currentSnapshot.entities(ModuleSearchPathRootEntity::class.java)
    .filter { modulesearchpath -> modulesearchpath.moduleSearchPaths.moduleId == moduleId }
    .any { moduleSearchPathRootEntity ->
      val virtualFile = VirtualFileUrls.getVirtualFile(moduleSearchPathRootEntity.url)
      // Unresolvable roots are ignored, as in isInHeaderSearchPaths.
      if (virtualFile != null) {
        if (strict) virtualFile == file
        else VfsUtil.isAncestor(virtualFile, file, false)
      } else false
    }

}
