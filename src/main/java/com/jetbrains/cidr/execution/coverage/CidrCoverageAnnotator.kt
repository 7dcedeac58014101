/*
 * Adds branch coverage to the simple coverage annotator's line coverage for one project. annotate
 * runs the base annotation, then, if branch coverage is on in settings and the root is valid,
 * walks the content root recursively. For each file the engine accepts, it reads branch totals
 * from the suite's CidrProjectData, sums them into every enclosing directory and caches each
 * result by normalized path. The string getters only read that cache and show either a percentage
 * or, under sub-coverage, just "covered". Choosing a new suite empties the cache, so the getters
 * return null until annotate runs again.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageBundle
import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.SimpleCoverageAnnotator
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.roots.TestSourcesFilter
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.rt.coverage.data.ClassData
import com.intellij.rt.coverage.data.ProjectData

import org.jetbrains.annotations.Nls

@Service(Service.Level.PROJECT)
class CidrCoverageAnnotator(project: Project) : SimpleCoverageAnnotator(project) {
  /**
   * Counters are mutable because a directory's totals are summed in place as each child result is
   * folded in.
   */
  class FileBranchCoverageInfo(totalBranches: Int, coveredBranches: Int) {
    var totalBranchesCount: Int = totalBranches
    var coveredBranchesCount: Int = coveredBranches
  }

  /**
   * Files and directories share this map, keyed by normalizeFilePath of their path, so writers and
   * readers must build keys the same way.
   */
  private val myFileBranchCoverageInfos: MutableMap<String, FileBranchCoverageInfo> = HashMap()

  /**
   * Returning false makes collectBranchCoverage skip any directory the index reports as library
   * content.
   */
  override fun shouldCollectCoverageInsideLibraryDirs() = false

  override fun onSuiteChosen(newSuite: CoverageSuitesBundle?) {
    super.onSuiteChosen(newSuite)

    myFileBranchCoverageInfos.clear()
  }

  /**
   * Only bundles holding exactly one suite that is a CidrCoverageSuite are consulted; the first
   * summary found under classData.name wins, otherwise the base lookup is used.
   */
  override fun fileInfoForCoveredFile(classData: ClassData): FileCoverageInfo? {
    for (suitesBundle in CoverageDataManager.getInstance(project).activeSuites) {
      val suite = suitesBundle.suites.singleOrNull()
      if (suite is CidrCoverageSuite) {
        suite.summaries[classData.name]?.let { fileSummary -> return fileSummary }
      }
    }
    return super.fileInfoForCoveredFile(classData)
  }

  @Nls
  fun getFileBranchCoverageInformationString(file: VirtualFile, manager: CoverageDataManager): String? {
    // With the branch setting off, null means no branch text is shown at all.
    if (!CidrCoverageSettings.getInstance().branchCoverage) {
      return null
    }

    val coverageInfo = myFileBranchCoverageInfos[normalizeFilePath(file.path)]
    // Null for paths never collected and for files with zero branches, so no "0 of 0" label
    // appears.
    if (coverageInfo == null || coverageInfo.totalBranchesCount == 0) return null

    return when {
      // Under sub-coverage only whether any branch was hit is reported: 3 covered gives "covered",
      // 0 covered gives null.
      manager.isSubCoverageActive -> when {
        coverageInfo.coveredBranchesCount > 0 -> CoverageBundle.message("coverage.view.text.covered")
        else -> null
      }
      else -> getBranchCoverageInformationString(coverageInfo)
    }
  }

  @Nls
  fun getDirBranchCoverageInformationString(directory: VirtualFile, manager: CoverageDataManager): String? {
    if (!CidrCoverageSettings.getInstance().branchCoverage) {
      return null
    }

    // Directory entries hold the sums stored by collectBranchCoverage, so this reports the whole
    // subtree.
    val coverageInfo = myFileBranchCoverageInfos[normalizeFilePath(directory.path)]
    if (coverageInfo == null || coverageInfo.totalBranchesCount == 0) return null

    return when {
      manager.isSubCoverageActive -> when {
        coverageInfo.coveredBranchesCount > 0 -> CoverageBundle.message("coverage.view.text.covered")
        else -> null
      }
      else -> getBranchCoverageInformationString(coverageInfo)
    }
  }

  @Nls
  fun getSummaryCoverageInformationString(
    directory: PsiDirectory,
    currentSuite: CoverageSuitesBundle,
    manager: CoverageDataManager
  ): String? {
    // When the line text is null the result is null even if branch text exists; otherwise both are
    // joined with a comma.
    val coverageInformation = super.getDirCoverageInformationString(directory, currentSuite, manager)

    val branchCoverageInformation = getDirBranchCoverageInformationString(directory.virtualFile, manager)
    if (coverageInformation != null && branchCoverageInformation != null) {
      return "$coverageInformation, $branchCoverageInformation"
    }
    return coverageInformation
  }

  /**
   * Collects information about every existing file in [contentRoot], inclusively. Stores it to [myFileBranchCoverageInfos].
   */
  override fun annotate(
    contentRoot: VirtualFile,
    suite: CoverageSuitesBundle,
    dataManager: CoverageDataManager,
    data: ProjectData,
    project: Project,
    annotator: CoverageAnnotatorRunner?
  ) {
    // The base call runs first so line coverage is still annotated when the branch step returns
    // early.
    super.annotate(contentRoot, suite, dataManager, data, project, annotator)

    if (!contentRoot.isValid || !CidrCoverageSettings.getInstance().branchCoverage) {
      return
    }

    val fileIndex = ProjectRootManager.getInstance(project).getFileIndex()
    // A fresh visited set per call means directories reached from an earlier root are walked
    // again.
    collectBranchCoverage(
      contentRoot,
      dataManager,
      fileIndex,
      suite.isTrackTestFolders,
      suite,
      HashSet()
    )

    cidrCoverageLog.debug("Branch coverage collected: " + myFileBranchCoverageInfos.size + " elements")
  }

  /**
   * Collects information about every existing file in [directory] recursively..
   *
   * Caches the result into [myFileBranchCoverageInfos]
   */
  private fun collectBranchCoverage(
    directory: VirtualFile,
    dataManager: CoverageDataManager,
    index: ProjectFileIndex,
    trackTestFolders: Boolean,
    suite: CoverageSuitesBundle,
    visitedDirs: MutableSet<in VirtualFile>
  ): FileBranchCoverageInfo? {
    // Checks run in this order: outside content and libraries, already visited, then library
    // exclusion; each returns null, so the parent adds nothing.
    if (!runReadAction { index.isInContent(directory) || index.isInLibrary(directory) }) {
      return null
    }
    if (visitedDirs.contains(directory)) {
      // avoid cycles
      return null
    }
    if (!shouldCollectCoverageInsideLibraryDirs() && runReadAction { index.isInLibrary(directory) }) {
      return null
    }
    // Marked visited before the test check, so a skipped test directory is not examined twice in
    // one walk.
    visitedDirs.add(directory)
    val isInTestSrcContent = runReadAction { TestSourcesFilter.isTestSources(directory, project) }
    // Skipped test directories get no cache entry, so the getters return null for them.
    if (!trackTestFolders && isInTestSrcContent) return null

    val branchCoverageInfo = FileBranchCoverageInfo(0, 0)
    // Null when the project is no longer open; the directory is then left out of the cache and of
    // its parent's sum.
    val children = dataManager.doInReadActionIfProjectOpen { directory.getChildren() } ?: return null

    for (fileOrDir in children) {
      // Example: a directory holding file a (10 total, 4 covered) and subdirectory b summing to
      // (6, 6) is stored as (16, 10).
      val fileBranchCoverageInfo = if (fileOrDir.isDirectory) {
        collectBranchCoverage(
          fileOrDir,
          dataManager,
          index,
          trackTestFolders,
          suite,
          visitedDirs
        )
      }
      else if (suite.coverageEngine.coverageProjectViewStatisticsApplicableTo(fileOrDir)) {
        collectFileBranchCoverage(fileOrDir, dataManager, suite)
      }
      else {
        null
      }

      fileBranchCoverageInfo?.let {
        branchCoverageInfo.totalBranchesCount += fileBranchCoverageInfo.totalBranchesCount
        branchCoverageInfo.coveredBranchesCount += fileBranchCoverageInfo.coveredBranchesCount
      }
    }

    // Stored after all children, so every subdirectory is cached before its parent; a directory
    // with no counted children is stored as (0, 0).
    myFileBranchCoverageInfos[normalizeFilePath(directory.path)] = branchCoverageInfo
    return branchCoverageInfo
  }

  private fun collectFileBranchCoverage(
    file: VirtualFile,
    dataManager: CoverageDataManager,
    suiteBundle: CoverageSuitesBundle
  ): FileBranchCoverageInfo? {
    // The first suite that has data for the file's canonical path supplies the counts; later
    // suites are not read.
    for (suite in suiteBundle.suites) {
      val projectData = suite.getCoverageData(dataManager) as CidrProjectData?
      if (projectData != null) {
        val fileData = projectData.getBranchCoverageData(FileUtil.toCanonicalPath(file.path))
        if (fileData != null) {
          val branchCoverageInfo = FileBranchCoverageInfo(fileData.totalBranches, fileData.coveredBranches)
          myFileBranchCoverageInfos[normalizeFilePath(file.path)] = branchCoverageInfo
          return branchCoverageInfo
        }
      }
    }
    return null
  }

  /**
   * @return message with the percentage of covered branches
   */
  @Nls
  private fun getBranchCoverageInformationString(info: FileBranchCoverageInfo): String =
    CidrCoverageBundle.message(
      "coverage.view.branches.covered",
      calcPercent(info.coveredBranchesCount, info.totalBranchesCount)
    )

  companion object {
    // Resolved as a project service, so all callers in a project share one cache.
    fun getInstance(project: Project) = project.service<CidrCoverageAnnotator>()
  }
}
