/*
 * Checks the MISRA usage collector against the project's current inspection profile. It reports no
 * metric while the profile lacks the MISRA tool. Once the tool is present, it reports one
 * oc.misra.enabled event whose enabled field follows the tool's on/off state.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInspection.ex.InspectionToolWrapper
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.jetbrains.cidr.lang.inspections.MisraInspection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MisraUsagesCollectorTest {
  @Test
  fun reportsWhetherTheProfilesMisraInspectionIsOn(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val collector = MisraUsagesCollector()
    // no MISRA inspection in the current profile: nothing is reported
    assertTrue(collector.getMetrics(project).isEmpty())

    val profile = InspectionProjectProfileManager.getInstance(project).currentProfile
    // The tool is added through a wrapper around a new MisraInspection; after this, the profile
    // knows the inspection by its short name.
    profile.addTool(InspectionToolWrapper<MisraInspection, Any>(MisraInspection()))
    // the host registers a display key for each inspection it loads
    HighlightDisplayKey.register(MisraInspection.inspectionShortName)
    val on = collector.getMetrics(project).single()
    assertEquals("oc.misra.enabled", on.eventId)
    assertEquals(true, on.data.build()["enabled"])

    // Disabling the tool by its short name in the same profile flips the reported value without
    // removing the metric.
    profile.setToolEnabled(MisraInspection.inspectionShortName, false, project)
    assertEquals(false, collector.getMetrics(project).single().data.build()["enabled"])
    assertEquals("oc.misra", collector.group.id)
  }
}
