/*
 * Tests the Clang-Tidy update startup activity with a shell script at the built-in clang-tidy
 * path, which answers --version and lists enabled checks. A newer version leads to a notification
 * counting the new checks, and the version, checks and MISRA checks are stored. A failing listing
 * leaves the stored values alone. The last test ticks a check group in the checks dialog and reads
 * the resulting checks string.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.codeInspection.ex.InspectionToolWrapper
import com.intellij.idea.startApplication
import com.intellij.notification.Notification
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyInspectionDescriptionProvider
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidySettings
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil
import com.jetbrains.cidr.lang.daemon.clang.tidy.InspectionChecksDialog
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Path

class ClangTidyUpdateStartupActivityTest {
  @Test
  fun `a newer clang-tidy reports only its new checks and records version, checks and MISRA checks`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.resolve("project").toFile().apply { mkdirs() }.toPath())
    InspectionProjectProfileManager.getInstance(project).currentProfile
      .addTool(InspectionToolWrapper<ClangTidyInspection, Any>(ClangTidyInspection()))
    val settings = ClangTidySettings.getInstance()!!
    settings.previousClangTidyVersion = "16.0.0"
    settings.previousClangTidyChecks = setOf("bugprone-a", "gone-b")
    // The built-in clang-tidy path is computed after this property is set, and the script below is
    // written at that path.
    System.setProperty("idea.home.path", dir.toString())
    try {
      CommonClangTidyUtil.getBuiltinClangTidyPath().apply {
        parentFile.mkdirs()
        writeText("#!/bin/sh\nif [ \"$1\" = --version ]; then echo 'LLVM version 17.0.6'; exit; fi\n" +
                  "printf 'Enabled checks:\\n    bugprone-a\\n    clion-misra-c2012-1-1\\n    clion-other\\n    modernize-c\\n\\n'\n")
        setExecutable(true)
      }
      // The stored checks were bugprone-a and gone-b. The listing yields bugprone-a and
      // modernize-c, so one check is new and the notification says 1.
      ClangTidyUpdateStartupActivity().runActivity(project)
      assertEquals(listOf("1 new Clang-Tidy check is available"),
                   Notification.getShown().filter { it.groupId == "Clang-Tidy Updated" }.map { it.content })
      assertEquals("17.0.6", settings.previousClangTidyVersion)
      // Only the regular checks are stored. The misra check goes into its own set, and the
      // remaining listed check goes into neither.
      assertEquals(setOf("bugprone-a", "modernize-c"), settings.previousClangTidyChecks)
      assertEquals(setOf("clion-misra-c2012-1-1"), settings.availableMisraChecks)
    }
    finally {
      System.clearProperty("idea.home.path")
      // Restores the home path and the default settings, so the next test starts from the same
      // stored state.
      settings.loadState(ClangTidySettings.State())
    }
  }

  @Test
  fun `a failed listing of checks keeps the stored version and checks`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.resolve("project").toFile().apply { mkdirs() }.toPath())
    val settings = ClangTidySettings.getInstance()!!
    settings.previousClangTidyVersion = "16.0.0"
    settings.previousClangTidyChecks = setOf("bugprone-a", "gone-b")
    System.setProperty("idea.home.path", dir.toString())
    try {
      CommonClangTidyUtil.getBuiltinClangTidyPath().apply {
        parentFile.mkdirs()
        // The check listing ends with exit status 1, although the version query still reports
        // 17.0.6.
        writeText("#!/bin/sh\nif [ \"$1\" = --version ]; then echo 'LLVM version 17.0.6'; exit; fi\nprintf 'Enabled checks:\\n    bugprone-a\\n'; exit 1\n")
        setExecutable(true)
      }
      ClangTidyUpdateStartupActivity().runActivity(project)
      // A failed listing keeps the old version as well, not only the old checks.
      assertEquals("16.0.0", settings.previousClangTidyVersion)
      assertEquals(setOf("bugprone-a", "gone-b"), settings.previousClangTidyChecks)
    }
    finally {
      System.clearProperty("idea.home.path")
      settings.loadState(ClangTidySettings.State())
    }
  }

  @Test
  fun `checking a group in the dialog enables it and keeps a partly checked group check by check`() {
    startApplication(emptyList())
    // All checks are turned off, then only bugprone-a is enabled.
    val inspection = ClangTidyInspection().apply { clangTidyChecks = "-*,bugprone-a" }
    val dialog = InspectionChecksDialog(listOf("modernize-c", "bugprone-b", "bugprone-a"), inspection.clangTidyChecks, "New",
                                        inspection, ClangTidyInspectionDescriptionProvider(), null)
    // Finds every checkbox tree below a container, without descending into a tree once it is
    // found.
    fun trees(c: Container): List<CheckboxTree> = c.components.flatMap { if (it is CheckboxTree) listOf(it) else if (it is Container) trees(it) else emptyList() }
    val tree = trees(dialog.contentPanel!!).single()
    // The root's children are group nodes; the modernize node is found by its user object.
    val modernize = (tree.model.root as CheckedTreeNode).children().toList().map { it as CheckedTreeNode }.single { it.userObject == "modernize" }
    tree.setNodeState(modernize, true)
    dialog.okAction.actionPerformed(null)
    // modernize is fully checked, so it becomes modernize-*. bugprone has only bugprone-a checked
    // out of its two checks, so it stays listed check by check.
    assertEquals("-*,modernize-*,bugprone-a", inspection.clangTidyChecks)
  }
}
