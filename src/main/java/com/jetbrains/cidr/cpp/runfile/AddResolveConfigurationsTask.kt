package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.util.containers.MultiMap
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.toolchains.EnvironmentProblems

private val LOG = logger<AddResolveConfigurationsTask>()

/**
 * Registers a build target for each single-file configuration and gives its source file a resolve
 * configuration of its own (the toolchain's compiler with the configuration's compiler options, and the
 * macros and header search paths that compiler reports for them) under the target's id. With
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
    val compilerInfoSession = CompilerInfoCache().createSession(indicator)
    for (target in targets) {
      model.getConfigurationById(target.id)?.let { model.removeConfiguration(it) }
      val sourceFile = target.buildConfiguration.sourceFile
      val languageKind = OCFileTypeHelpers.getLanguageKind(sourceFile.name) ?: continue
      val options = target.data.cppFileRunConfigurationData.compilerOptions ?: ""
      val configuration = model.addConfiguration(target.id, target.name)
      // the toolchain's compiler of the file's language, whose macros and header search paths are collected for the file
      val environment = CPPToolchains.createCPPEnvironment(project, sourceFile.parentFile, target.buildConfiguration.toolchainName,
                                                           EnvironmentProblems(), false, null)
      if (environment != null) {
        val compiler = target.buildConfiguration.getCompilerFile(environment, languageKind)
        configuration.getLanguageCompilerSettings(languageKind)
          .setCompiler(OCCompilerResolver.resolve(project, compiler.toPath(), environment), compiler, sourceFile.parentFile)
      }
      configuration.addSource(VfsUtilCore.pathToUrl(sourceFile.path), languageKind)
        .setCompilerSwitches(CidrCompilerSwitches(ParametersListUtil.parse(options)))
      environment?.let { compilerInfoSession.schedule(target.id, configuration, it, sourceFile.parent) }
    }
    val messages = MultiMap<String, CompilerInfoCache.Message>()
    compilerInfoSession.waitForAll(messages)
    messages.entrySet().forEach { (id, each) -> each.forEach { LOG.warn("$id: ${it.text}") } }
    model.preCommit()
    invokeAndWaitIfNeeded {
      runWriteAction {
        model.commit()
        project.service<CppFileWorkspace>().updateContentRootsBlocking()
      }
    }
  }
}
