/*
 * Checks the severities RadInspectionsHost sends through the changeSeverities call of
 * runInspectionsModel. A stub stores each sent list as a map from short name to severity, so
 * sent.last() is always the latest push. The test adds a wrapper for CppCStyleCast to the current
 * profile and fires the extension listener for a client session to get the first push. It then
 * disables the tool through disableInspection and fires the profile change listener to get the
 * second.
 */
package com.jetbrains.cidr.radler.inspections

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInspection.ex.InspectionToolWrapper
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.IssueSeverity
import com.jetbrains.rider.model.SeverityInfo
import com.jetbrains.rider.model.runInspectionsModel
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RadInspectionsHostTest {
  @Test
  fun `the backend gets the profile's severities, typo inspections hidden, and a switched-off inspection after the profile changes`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val model = project.solution.runInspectionsModel
    val sent = mutableListOf<Map<String, IssueSeverity>>()
    model.changeSeverities.set { infos: List<SeverityInfo> -> sent.add(infos.associate { it.shortName to it.severity }) }
    val tool = InspectionToolWrapper<CppCStyleCast, Any>(CppCStyleCast())
    // Registered so that the profile knows this tool's key, unlike CppUnusedIncludeDirective
    // further down.
    HighlightDisplayKey.register(tool.shortName)
    val profile = InspectionProjectProfileManager.getInstance(project).currentProfile
    profile.addTool(tool)

    RadInspectionsHost.RadInspectionExtListener().extensionCreated(LifetimeDefinition(), object : ClientProjectSession {
      override val project: Project = project
    }, model)
    assertEquals(IssueSeverity.Warning, sent.last()[tool.shortName])
    assertEquals(IssueSeverity.DoNotShow, sent.last()["CommentTypo"])
    // An inspection with no key known to the profile is not shown.
    assertEquals(IssueSeverity.DoNotShow, sent.last()["CppUnusedIncludeDirective"])

    // Only the push after the profile change listener fires is checked for the disabled severity.
    model.disableInspection.sync(tool.shortName)
    RadInspectionsHost.RadProfileChangeListener(project).profileChanged(profile)
    assertEquals(IssueSeverity.DoNotShow, sent.last()[tool.shortName])
  }
}
