/*
 * Checks how MakefileBuildTargetsManager assembles its target list from two sources. One source is
 * the targets imported as MkTargetsData; the other is the user targets carried by Makefile steps
 * of CLionExternalBuildManager targets. The import goes through ProjectDataManager into a freshly
 * opened project, and the manager is then read back as a project service. A user target replaces
 * the imported target of the same name without changing its place in the list. The manager's state
 * records user targets in the same form that MakefileBuildTargetsManagerState.fromMake produces.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManager
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildTarget
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration.Category
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkTargetsDataBuilder
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkConfigurationData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MakefileBuildTargetsManagerTest {
  @Test
  fun importedTargetsAndExternalUserTargetsMakeTheTargetList(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Each target gets one configuration that builds the target itself, with no toolchain name.
    fun target(name: String, category: Category) = MkTargetData(name, project.name, listOf(MkConfigurationData(listOf(name), null, category)))
    // prog is given twice, first as REGULAR and then as PHONY, to see which entry survives.
    val targets = MkTargetsDataBuilder()
      .withTarget(target("prog", Category.REGULAR))
      .withTarget(target("clean", Category.PHONY))
      .withTarget(target("all", Category.PHONY))
      .withTarget(target("prog", Category.PHONY))
    val projectNode = DataNode(ProjectKeys.PROJECT, ProjectData(ProjectSystemId("Makefile"), project.name, dir.toString(), dir.toString()), null)
    projectNode.createChild(MkTargetsData.KEY, targets())

    // The data service keeps the first target of each name and orders phony targets first.
    ProjectDataManager.getInstance().importData(projectNode, project)
    val manager = project.service<MakefileBuildTargetsManager>()
    // Trace: all and clean are phony, so they come first, ordered by name; the second prog is
    // dropped, so the REGULAR prog remains and sorts last.
    assertEquals(listOf("all", "clean", "prog"), manager.getTargets().map { it.name })

    // A Makefile build step of an external target makes a user target, which wins over the
    // imported one of the same name.
    val userAll = MakefileBuildTarget(project.name, "all", listOf(MakefileBuildConfiguration(listOf("all"), "GCC")))
    // MakefileExternalConfiguration carries the Makefile target inside an external build
    // configuration named Default.
    val configuration = CLionExternalBuildConfiguration("Default", MakefileExternalConfiguration(userAll), null, null)
    // Setting the external targets is enough for the next getTargets call to see the user target;
    // no second import takes place.
    CLionExternalBuildManager.getInstance(project).targets =
      listOf(CLionExternalBuildTarget("custom", project.name, listOf(configuration), MakefileExternalConfiguration.Type))
    assertEquals(listOf("all", "clean", "prog"), manager.getTargets().map { it.name })
    // all is still first, but its default configuration now names GCC, which shows that the user
    // target replaced the imported one.
    assertEquals("GCC", manager.getTargets().first().defaultConfiguration()!!.toolchainName)
    // Only the names are compared.
    assertEquals(MakefileBuildTargetsManagerState.fromMake(listOf(userAll)).userTargets.map { it.name }, manager.state.userTargets.map { it.name })
  }
}
