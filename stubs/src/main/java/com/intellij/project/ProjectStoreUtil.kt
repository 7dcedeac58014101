// Stand-in for the host platform's project store accessor (Project.stateStore): the project's settings files lie in the
// store folder under the project's base path.
package com.intellij.project

import com.intellij.openapi.components.impl.stores.IProjectStore
import com.intellij.openapi.project.Project
import java.nio.file.Path

val Project.stateStore: IProjectStore
  get() {
    val basePath = basePath
    return object : IProjectStore {
      override fun getDirectoryStorePath(): Path? = basePath?.let { Path.of(it).resolve(Project.DIRECTORY_STORE_FOLDER) }

      override fun getProjectBasePath(): Path = Path.of(checkNotNull(basePath) { "the project has no base directory" })
    }
  }
