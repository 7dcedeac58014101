/*
 * Extension point through which plugins contribute roots under which symlinks are followed; the
 * companion merges the contributions of all providers for a project.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

/**
 * Provides roots under which symlinks are followed.
 */
@ApiStatus.Internal
interface OCFollowSymlinkRootsProvider {
  fun getRoots(project: Project): Collection<Path>

  companion object {
    val EP_NAME: ExtensionPointName<OCFollowSymlinkRootsProvider> = ExtensionPointName.create<OCFollowSymlinkRootsProvider>("cidr.lang.followSymlinkRootsProvider")

    fun getRoots(project: Project): List<Path> {
      // Roots are concatenated in extension order with duplicates kept, and the list is empty when
      // the extension point is not registered.
      return EP_NAME.extensionsIfPointIsRegistered.flatMap { provider -> provider.getRoots(project) }
    }
  }
}
