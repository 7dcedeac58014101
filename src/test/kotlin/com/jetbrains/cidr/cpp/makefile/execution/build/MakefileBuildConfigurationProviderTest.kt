/*
 * Checks that MakefileBuildConfigurationProvider returns the Makefile configuration behind the run
 * configuration currently selected in RunManager. Target data is first imported into a freshly
 * opened project through ProjectDataManager. A CLionNativeAppRunConfiguration pointing at a target
 * is then created and selected, and the provider resolves that target against the imported data.
 * The buildable and cleanable lists come out the same. Both lists are empty when the target is not
 * in the project, and also when the configuration type was made without a Makefile context.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.execution.RunManager
import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfigurationType
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration.Category
import com.jetbrains.cidr.cpp.makefile.execution.run.MkCompoundConfigurationContext
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkTargetsDataBuilder
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkConfigurationData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MakefileBuildConfigurationProviderTest {
  @Test
  fun theSelectedMakefileConfigurationBuildsItsMakeTarget(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Holds one target, prog, with a single configuration for the toolchain GCC; invoking the
    // builder later yields the MkTargetsData.
    val targets = MkTargetsDataBuilder()
      .withTarget(MkTargetData("prog", project.name, listOf(MkConfigurationData(listOf("prog"), "GCC", Category.REGULAR))))
    // Root of the external-system model for this project; the target data is attached as its child
    // under MkTargetsData.KEY before the import.
    val projectNode = DataNode(ProjectKeys.PROJECT, ProjectData(ProjectSystemId("Makefile"), project.name, dir.toString(), dir.toString()), null)
    projectNode.createChild(MkTargetsData.KEY, targets())
    // Importing stores prog in the project, so the provider can resolve the selection against it.
    ProjectDataManager.getInstance().importData(projectNode, project)

    val runManager = RunManager.getInstance(project)
    // Creates a configuration from the type's template, points it at the named target of this
    // project, registers it and selects it; each call replaces the previous selection.
    fun select(targetName: String, context: MkCompoundConfigurationContext?) {
      val configuration = CLionNativeAppRunConfigurationType(context).createTemplateConfiguration(project) as CLionNativeAppRunConfiguration
      configuration.targetAndConfigurationData = BuildTargetAndConfigurationData(project.name, targetName, null)
      runManager.selectedConfiguration = runManager.createConfiguration(configuration, configuration.type)
    }
    val provider = MakefileBuildConfigurationProvider()

    select("prog", MkCompoundConfigurationContext())
    assertEquals(listOf(MakefileBuildConfiguration(listOf("prog"), "GCC", Category.REGULAR)), provider.getBuildableConfigurations(project))
    // Cleaning covers exactly the configurations that building covers.
    assertEquals(provider.getBuildableConfigurations(project), provider.getCleanableConfigurations(project))

    // A target the project no longer has, or a configuration of another build system, builds nothing.
    select("gone", MkCompoundConfigurationContext())
    assertEquals(emptyList<MakefileBuildConfiguration>(), provider.getBuildableConfigurations(project))
    // Same target as the first case, but the type is created with a null context, and the provider
    // returns nothing.
    select("prog", null)
    assertEquals(emptyList<MakefileBuildConfiguration>(), provider.getBuildableConfigurations(project))
  }
}
