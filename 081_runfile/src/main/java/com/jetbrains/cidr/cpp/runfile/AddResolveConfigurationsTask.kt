package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace

/**
 * Registers a build target for each single-file configuration and gives its source file a resolve
 * configuration of its own (with the configuration's compiler options) under the target's id. With
 * [replaceAll], the given configurations replace all earlier ones; otherwise only their own earlier
 * targets are replaced. A configuration with no source file gets neither.
 */
internal class AddResolveConfigurationsTask(
  project: Project,
  private val configurations: List<CppFileBuildTargetData>,
  private val replaceAll: Boolean = false
) : Task.Backgroundable(project, CLionRunFileBundle.message("cpp.file.compiler.information.collector")) {

  override fun run(indicator: ProgressIndicator) {
    val targets = configurations
      .filter { it.cppFileRunConfigurationData.sourceFile != null }
      .map { CppFileBuildTarget(it) }
    val service = project.service<CppFileBuildTargetsService>()
    if (replaceAll) service.targets.clear()
    else service.targets.removeIf { old -> configurations.any { old.isFrom(it.runConfiguration) } }
    service.targets.addAll(targets)

    val model = OCWorkspace.getInstance(project).getModifiableModel(CppFileRunConfigurationListener.MODEL_KEY, replaceAll)
    for (target in targets) {
      model.getConfigurationById(target.id)?.let { model.removeConfiguration(it) }
      val sourceFile = target.buildConfiguration.sourceFile
      val languageKind = OCFileTypeHelpers.getLanguageKind(sourceFile.name) ?: continue
      val options = target.data.cppFileRunConfigurationData.compilerOptions ?: ""
      model.addConfiguration(target.id, target.name)
        .addSource(VfsUtilCore.pathToUrl(sourceFile.path), languageKind)
        .setCompilerSwitches(CidrCompilerSwitches(ParametersListUtil.parse(options)))
    }
    model.preCommit()
    invokeAndWaitIfNeeded {
      runWriteAction {
        model.commit()
        project.service<CppFileWorkspace>().updateContentRootsBlocking()
      }
    }
  }
}
