// Stand-in for the host platform's UnlinkedProjectStartupActivity: on opening a project, each external system that
// finds its build file in the project's directory and has not linked it links and loads it (the host may ask first;
// nothing can be asked here).
package com.intellij.openapi.externalSystem.autolink

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem

class UnlinkedProjectStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val dir = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return
    for (aware in EP_NAME.extensionList) {
      if (aware.isLinkedProject(project, dir.path) || dir.children.none { aware.isBuildFile(project, it) }) continue
      println("Linking the ${aware.systemId.readableName} project at ${dir.path}")
      aware.linkAndLoadProject(project, dir.path)
    }
  }

  companion object {
    val EP_NAME: ExtensionPointName<ExternalSystemUnlinkedProjectAware> =
      ExtensionPointName.create("com.intellij.externalSystemUnlinkedProjectAware")
  }
}
