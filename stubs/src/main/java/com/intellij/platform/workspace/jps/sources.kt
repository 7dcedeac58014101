// Stand-in for the host platform's entity sources of the project model: where a workspace model entity is stored.
package com.intellij.platform.workspace.jps

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

sealed class JpsProjectConfigLocation {
  abstract val baseDirectoryUrl: VirtualFileUrl

  data class DirectoryBased(val projectDir: VirtualFileUrl, val ideaFolder: VirtualFileUrl) : JpsProjectConfigLocation() {
    override val baseDirectoryUrl: VirtualFileUrl get() = projectDir
  }

  data class FileBased(val iprFile: VirtualFileUrl, val iprFileParent: VirtualFileUrl) : JpsProjectConfigLocation() {
    override val baseDirectoryUrl: VirtualFileUrl get() = iprFileParent
  }
}

abstract class JpsFileEntitySource : EntitySource {
  abstract val projectLocation: JpsProjectConfigLocation
}

/**
 * Neither subclass overrides virtualFileUrl, so both keep the null default; the platform's
 * ExactFile gives its file and FileInDirectory gives its directory.
 */
sealed class JpsProjectFileEntitySource : JpsFileEntitySource() {
  data class ExactFile(val file: VirtualFileUrl, override val projectLocation: JpsProjectConfigLocation) : JpsProjectFileEntitySource()

  data class FileInDirectory(val directory: VirtualFileUrl, override val projectLocation: JpsProjectConfigLocation) : JpsProjectFileEntitySource()
}

data class JpsImportedEntitySource(val internalFile: JpsFileEntitySource, val externalSystemId: String,
                                   val storedExternally: Boolean) : EntitySource

interface CustomModuleEntitySource : EntitySource {
  val internalSource: JpsFileEntitySource
}
