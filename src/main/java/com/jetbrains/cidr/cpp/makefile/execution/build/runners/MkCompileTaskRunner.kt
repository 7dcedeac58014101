/*
 * Fills in the Makefile workspace's answers for the shared CLion compile-file task runner: the
 * project directory, the toolchain environment and the external source tag. The runner reports it
 * can run only once the workspace is initialized.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.jetbrains.cidr.cpp.execution.build.runners.CLionCompileResolveConfigurationTaskRunner
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.nio.file.Path

class MkCompileTaskRunner : CLionCompileResolveConfigurationTaskRunner() {
  override fun projectDir(project: Project): Path {
    return MakefileWorkspace.getInstance(project).projectPath
  }

  override fun canRun(project: Project): Boolean {
    return MakefileWorkspace.getInstance(project).isInitialized
  }

  override fun environment(project: Project, configuration: OCResolveConfiguration): CPPEnvironment {
    return MakefileWorkspace.getInstance(project).getEnvironment()
  }

  override fun externalSource(project: Project): ProjectModelExternalSource {
    return externalSource
  }

  companion object {
    /**
     * A single shared object, built once per class, tags the project model with the Makefile ID's
     * id and readable name.
     */
    private val externalSource = object  : ProjectModelExternalSource {
      override fun getDisplayName(): String = ID.readableName

      override fun getId(): String = ID.id
    }
  }
}
