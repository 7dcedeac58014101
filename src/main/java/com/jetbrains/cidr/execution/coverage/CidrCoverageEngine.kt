/*
 * Connects C and C++ coverage to the platform coverage framework, using the extensions from
 * OCFileTypeHelpers and OCLanguageKindProvider to decide which files count as sources. Each
 * subclass supplies one runner through getCoverageRunner, and the enabled-configuration and suite
 * factories here always use that runner, not the runner argument they are given. A source file's
 * qualified name is its virtual file path, so coverage data is matched to files by path. The
 * coverage view gets the same extension set through the registered view-extension provider.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageAnnotator
import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageFileProvider
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.OCLanguageKindProvider
import java.io.File

abstract class CidrCoverageEngine : CoverageEngine() {
  companion object {
    /**
     * Returns the first registered engine that accepts the profile, and only if it is a
     * CidrCoverageEngine; because the cast comes after find, an earlier applicable engine of
     * another kind gives null instead of the search going on.
     */
    fun getApplicableEngine(profile: RunConfigurationBase<*>): CidrCoverageEngine? =
      EP_NAME.extensionList.find { it.isApplicableTo(profile) } as? CidrCoverageEngine
  }

  /**
   * Every suite and enabled configuration this engine creates uses this runner.
   */
  abstract fun getCoverageRunner(): CoverageRunner

  override fun isCoverageComposedByExternalTool(): Boolean =
    false

  /**
   * Directories and files with no extension give false; for "main.cpp" the extension "cpp" is
   * looked up in sourceFileExtensions.
   */
  override fun coverageProjectViewStatisticsApplicableTo(fileOrDir: VirtualFile): Boolean =
    fileOrDir.getExtension()?.let { it in sourceFileExtensions } ?: false

  override fun getCoverageAnnotator(project: Project): CoverageAnnotator =
    CidrCoverageAnnotator.getInstance(project)

  /**
   * A PsiFile with no backing virtual file, such as an in-memory one, has no path and so no
   * qualified name.
   */
  private fun getQualifiedName(sourceFile: PsiFile): String? =
    sourceFile.virtualFile?.path

  /**
   * An empty set, not null, is returned when the file has no path.
   */
  override fun getQualifiedNames(sourceFile: PsiFile): Set<String> =
    getQualifiedName(sourceFile)?.let { setOf(it) } ?: emptySet()

  override fun getQualifiedName(outputFile: File, sourceFile: PsiFile): String? =
    getQualifiedName(sourceFile)

  final override fun createCoverageEnabledConfiguration(configuration: RunConfigurationBase<*>): CoverageEnabledConfiguration =
    CidrCoverageEnabledConfiguration(getCoverageRunner(), configuration)

  override fun createCoverageViewExtension(
    project: Project,
    @Suppress("UnstableApiUsage") suiteBundle: CoverageSuitesBundle
  ): CoverageViewExtension =
    CidrCoverageViewExtensionProvider.instance.create(project, suiteBundle, sourceFileExtensions)

  /**
   * Rebuilt on each access by adding the default source extension of every language kind to the
   * helper's extensions; the set drops duplicates.
   */
  private val sourceFileExtensions: Set<String>
    get() = OCFileTypeHelpers.allExtensions() + OCLanguageKindProvider.getAllLanguageKinds().map { it.defaultSourceExtension }

  /**
   * The runner argument is ignored in favour of getCoverageRunner.
   */
  override fun createCoverageSuite(
    name: String,
    project: Project,
    runner: CoverageRunner,
    fileProvider: CoverageFileProvider,
    timestamp: Long
  ): CoverageSuite? =
    CidrCoverageSuite(this, name, project, getCoverageRunner(), fileProvider, timestamp)

  /**
   * Both the runner and config arguments are ignored here.
   */
  override fun createCoverageSuite(
    name: String,
    project: Project,
    runner: CoverageRunner,
    fileProvider: CoverageFileProvider,
    timestamp: Long,
    config: CoverageEnabledConfiguration
  ): CoverageSuite? =
    CidrCoverageSuite(this, name, project, getCoverageRunner(), fileProvider, timestamp)

  override fun createEmptyCoverageSuite(coverageRunner: CoverageRunner): CoverageSuite? =
    CidrCoverageSuite(this)

  override fun acceptedByFilters(psiFile: PsiFile, suite: CoverageSuitesBundle): Boolean =
    // Include every source file from selected sources
    true
}
