package com.jetbrains.cidr.execution

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations

/**
 * Tells the run and build actions which resolve configurations a file is compiled in, and which
 * root files a file is compiled through.
 */
interface CidrResolveConfigurationProvider {
  fun getAllResolveConfigurationsForFile(file: PsiFile, progress: ProgressIndicator?): Collection<OCResolveConfiguration>

  /** A file is its own root unless the provider knows the files that include it. */
  fun findRoots(project: Project, file: VirtualFile): Collection<VirtualFile> = setOf(file)

  fun getAllResolveConfigurationsOfTargetsOfFile(rootFile: VirtualFile, project: Project): Collection<OCResolveConfiguration> =
    OCResolveConfigurations.getAllBuildConfigurationsOfTargetsOfFile(rootFile, project)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CidrResolveConfigurationProvider> = ExtensionPointName.create("cidr.resolveConfigurationProvider")
  }
}
