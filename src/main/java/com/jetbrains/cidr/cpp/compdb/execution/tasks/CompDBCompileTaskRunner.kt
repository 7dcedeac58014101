/*
 * Compiles a single source file on its own, using the compiler settings that a compilation
 * database records for it. doGetConfiguration resolves the file to a root that has a workspace
 * build configuration. It turns that configuration's compiler, switches and working directory into
 * a CompDBCompileConfiguration, paired with the root. acceptConfiguration accepts a configuration
 * only if it targets the same file. doBuild hands the configuration to CompDBBuild and forwards
 * the result into the task promise.
 */
package com.jetbrains.cidr.cpp.compdb.execution.tasks

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.cpp.CPPBundle
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.cpp.compdb.execution.build.CompDBBuild
import com.jetbrains.cidr.cpp.compdb.execution.build.CompDBCompileConfiguration
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.cpp.execution.build.runners.CLionCompileTaskRunner
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder
import org.jetbrains.concurrency.AsyncPromise

class CompDBCompileTaskRunner : CLionCompileTaskRunner<CompDBCompileConfiguration>() {

  override fun doBuild(project: Project,
                       currentFile: VirtualFile,
                       buildFile: VirtualFile,
                       configuration: CompDBCompileConfiguration,
                       context: ProjectTaskContext,
                       promise: AsyncPromise<ProjectTaskRunner.Result>,
                       taskName: String,
                       preBuildMessage: String) {

    // The build description combines preBuildMessage with the file name chosen by
    // buildDescription.
    val result = CompDBBuild.compileFile(project, configuration, taskName, buildDescription(project, preBuildMessage, currentFile))
    CLionBuildUtil.handleProjectTaskResults(result, promise)
  }

  override fun showBuildNotification(project: Project, messageType: MessageType, message: String) {
    CompDBBuild.showBuildNotification(project, messageType, message)
  }

  /**
   * Compares the file's on-disk path with the configuration's file, so a configuration made for
   * another root is rejected; a null argument yields false.
   */
  override fun acceptConfiguration(file: VirtualFile?, configuration: CompDBCompileConfiguration?): Boolean {
    return file != null && configuration != null && VfsUtil.virtualToIoFile(file) == configuration.file
  }

  override fun doGetConfiguration(project: Project, file: VirtualFile): Pair<CompDBCompileConfiguration?, VirtualFile?> {
    // A null pair means no configuration could be made; a missing workspace and an uninitialized
    // one are handled alike.
    val compdb = CompDBWorkspace.getInstance(project) ?: return null to null
    if (!compdb.isInitialized) {
      return null to null
    }

    val possibleRoots = super.findRoots(project, file)
    ProgressManager.checkCanceled()
    // Takes the first candidate root, in findRoots order, that has at least one build
    // configuration; only that root's first configuration is used.
    val firstValidRoot = possibleRoots
      .map {
        it to OCResolveConfigurations.getAllBuildConfigurationsOfTargetsOfFile(it, project).firstOrNull() }
      .find { it.second != null }

    if (firstValidRoot != null) {
      val (root, workspaceConfig) = firstValidRoot
      // This cannot throw, because find returns only a pair whose second element is non-null; the
      // statement smart-casts workspaceConfig for the lines below.
      workspaceConfig!!
      ProgressManager.checkCanceled()
      // Files with no declared language kind are compiled as C++.
      val languageKind = workspaceConfig.getDeclaredLanguageKind(root) ?: CLanguageKind.CPP
      val compilerSettings = workspaceConfig.getCompilerSettings(languageKind, root)
      // Without a compiler executable there is nothing to run, so no configuration is produced.
      val compilerExecutable = compilerSettings.compilerExecutable ?: return null to null
      // The raw switches go into a mutable list so more can be appended; it starts empty when none
      // are recorded.
      val switches = compilerSettings.compilerSwitches?.getList(CidrCompilerSwitches.Format.RAW)?.toMutableList() ?: ArrayList()
      val compilerKind = compilerSettings.compilerKind
      // If the compiler kind has a switch builder, its syntax-only switches are appended after the
      // recorded ones: recorded [-I, inc] becomes [-I, inc, then the builder's switches].
      if (compilerKind != null) {
        val builder = CompilerSpecificSwitchBuilder.getBuilder(compilerKind)
        if (builder != null) {
          switches.addAll(builder.withSyntaxOnly().buildRaw())
        }
      }
      // Falls back to the compilation database's project path when no working directory is
      // recorded.
      val workingDir = compilerSettings.compilerWorkingDir ?: compdb.projectPath.toFile()
      val environment = compdb.getEnvironment()
      // The source path is converted to the environment's form and appended last; if it cannot be
      // converted, the file is left off the command line.
      val sourceFileLocation = environment.toEnvPath(root.path)
      if (sourceFileLocation != null) {
        switches.add(sourceFileLocation)
      }
      val configName = workspaceConfig.uniqueId
      val fileIO = VfsUtil.virtualToIoFile(root)
      // The workspace configuration's unique id becomes the name, and the root is returned
      // alongside it as the file to build.
      return CompDBCompileConfiguration(configName, environment, workingDir, fileIO, compilerExecutable, switches) to root
    } else {
      return null to null
    }
  }

  companion object {
    /**
     * Shows the file relative to the project base path with '/' separators, and falls back to its
     * presentable name when there is no base path or no relative path.
     */
    private fun buildDescription(project: Project, preBuildMessage: String, currentFile: VirtualFile): String {
      val basePath = project.basePath
      val fileName = if (basePath == null) {
        currentFile.presentableName
      }
      else {
        FileUtil.getRelativePath(basePath, currentFile.path, '/') ?: currentFile.presentableName
      }
      return CLionBuildUtil.buildDescription(preBuildMessage, CPPBundle.message("cpp.compileFile.name"), fileName, null)
    }
  }
}
