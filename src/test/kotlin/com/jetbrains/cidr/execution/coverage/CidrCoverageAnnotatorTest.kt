/*
 * Fills CidrProjectData with branch counts for two sources and runs the annotator's renew request
 * for a suite holding that data. It then reads the percentages the annotator gives for files and
 * directories. A directory's figure sums total and covered branches over every file below it, a
 * file with no data gives null, and choosing another suite clears the collected figures.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageRunner
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CidrCoverageAnnotatorTest {
  @Test
  fun directoriesSumTheBranchesOfTheSourcesBelowThem(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The files exist on disk so the root and its children can be found as virtual files below;
    // notes.txt gets no coverage data.
    listOf("a.c", "notes.txt", "sub/b.cpp").forEach {
      Files.createDirectories(dir.resolve(it).parent)
      Files.writeString(dir.resolve(it), "")
    }
    val data = CidrProjectData()
    // Branch data is keyed by the file's path as a string.
    data.getOrCreateBranchCoverageData(dir.resolve("a.c").toString()).apply { totalBranches = 4; coveredBranches = 1 }
    data.getOrCreateBranchCoverageData(dir.resolve("sub/b.cpp").toString()).apply { totalBranches = 6; coveredBranches = 3 }
    // The engine reports a gcov runner and accepts every configuration.
    val engine = object : CidrCoverageEngine() {
      override fun getCoverageRunner(): CoverageRunner = GCovCoverageRunner()
      override fun isApplicableTo(conf: RunConfigurationBase<*>) = true
    }
    val suite = CidrCoverageSuite(engine).apply { setCoverageData(data) }
    val manager = CoverageDataManager.getInstance(project)
    val annotator = CidrCoverageAnnotator.getInstance(project)
    val root = LocalFileSystem.getInstance().findFileByNioFile(dir)!!

    // Running the renew request computes the figures the queries below read.
    annotator.createRenewRequest(CoverageSuitesBundle(suite), manager)!!.run()

    // The root sums both files: (1 + 3) of (4 + 6) branches, 4 of 10, is 40%.
    assertEquals("40% branches covered", annotator.getDirBranchCoverageInformationString(root, manager))
    // sub holds only b.cpp: 3 of 6 is 50%.
    assertEquals("50% branches covered", annotator.getDirBranchCoverageInformationString(root.findChild("sub")!!, manager))
    // a.c alone: 1 of 4 is 25%.
    assertEquals("25% branches covered", annotator.getFileBranchCoverageInformationString(root.findChild("a.c")!!, manager))
    assertNull(annotator.getFileBranchCoverageInformationString(root.findChild("notes.txt")!!, manager))

    // choosing another suite drops what was collected for the previous one
    annotator.onSuiteChosen(null)
    assertNull(annotator.getDirBranchCoverageInformationString(root, manager))
  }
}
