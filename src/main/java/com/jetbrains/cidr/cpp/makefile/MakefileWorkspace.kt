/*
 * Builds the C++ tool environment for a Makefile project and exposes its build targets and
 * excluded directories. The public createEnvironment overload turns problems reported by the
 * toolchain lookup into an ExecutionException. The environment property turns that exception into
 * an empty list instead. getEnvironment picks the toolchain named in the project's local settings.
 * An init activity runs projectOpened on the dispatch thread, and exclude roots are gathered only
 * once the workspace reports itself initialized.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.execution.ExecutionException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.InitProjectActivity
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTargetsManager
import com.jetbrains.cidr.cpp.makefile.settings.MakefileLocalSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.project.workspace.WorkspaceWithEnvironment
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.io.File
import java.io.IOException

@State(name = "MakefileWorkspace")
class MakefileWorkspace(project: Project) : ExternalWorkspace(project), WorkspaceWithEnvironment {

  @Throws(ExecutionException::class)
  fun createEnvironment(toolchainNameOrNullForDefault: String?): CPPEnvironment {
    val problems = EnvironmentProblems()
    val env = createEnvironment(myProject, toolchainNameOrNullForDefault, problems, false, null)
    // Problems are checked before the null test: throwAsExecutionException is tried first, and if
    // that call returns, the generic no-environment error is thrown, so this method never returns
    // null.
    if (problems.hasProblems() || env == null) {
      problems.throwAsExecutionException()
      throw ExecutionException(MakefileBundle.message("error.no.environment"))
    }
    return env
  }

  /**
   * Passes its arguments straight through to the toolchain factory, adding this workspace's
   * project path as a file.
   */
  override fun createEnvironment(
    project: Project?,
    toolchainNameOrNullForDefault: String?,
    problems: EnvironmentProblems,
    checkIfFunctional: Boolean,
    onMissingToolchain: Runnable?,
  ): CPPEnvironment? =
    CPPToolchains.createCPPEnvironment(
      project,
      projectPath.toFile(),
      toolchainNameOrNullForDefault,
      problems,
      checkIfFunctional,
      onMissingToolchain
    )


  fun getTargets(): List<MakefileBuildTarget> =
    project.service<MakefileBuildTargetsManager>().getTargets()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): MakefileWorkspace =
      project.getService(MakefileWorkspace::class.java)
  }

  override fun getClientKey(): String {
    return MakefileUtil.ID.getId()
  }

  /**
   * Yields a one-element list, or an empty list when building the environment throws, so readers
   * of this property never see the exception.
   */
  override val environment: List<CidrToolEnvironment>
    get() = try {
      listOf(getEnvironment())
    } catch (ex: ExecutionException) {
      emptyList()
    }

  @Throws(ExecutionException::class)
  @JvmName("getCppEnvironment")
  fun getEnvironment(): CPPEnvironment {
    // The toolchain name is read from local settings each time, so a changed setting takes effect
    // on the next call.
    val settings = MakefileLocalSettings.getInstance(myProject)
    return this.createEnvironment(settings.toolchainName)
  }

  internal class MakefileInitProjectActivity : InitProjectActivity {
    override suspend fun run(project: Project) {
      // any() lets the queued call run even while a modal dialog is open.
      val modalityState = ModalityState.any()

      ApplicationManager.getApplication().let { app ->
        if (app.isDispatchThread) {
          MakefileWorkspace.getInstance(project).projectOpened()
        } else {
          app.invokeLater({
            MakefileWorkspace.getInstance(project).projectOpened()
          }, modalityState ?: ModalityState.defaultModalityState())
        }
      }
    }
  }

  /**
   * Leaves out excludes that do not exist yet.
   */
  override fun collectExcludeRoots(contentRoot: File?): List<File> = collectExcludeRoots(contentRoot, false)

  @RequiresReadLock
  @Throws(IOException::class)
  fun collectExcludeRoots(contentRoot: File?, includePotentialNotYetExistingExcludes: Boolean): List<File> {
    // Before initialization the result is empty. After it, roots from every linked project's
    // settings are merged and de-duplicated by File equality before canonicalizing, so two
    // spellings of one path can both remain.
    if (isInitialized) {
      return MakefileUtil.linkedProjectSettings(project)
        .asSequence()
        .flatMap { settings: MakefileProjectSettings ->
          settings.collectExcludeRoots(
            contentRoot,
            includePotentialNotYetExistingExcludes
          )
        }
        .distinct()
        .map { excludeRoot: File? -> toCanonicalPath(excludeRoot) }
        .toList()
    }
    return emptyList()
  }

  /**
   * The root must be non-null; its path is normalized with FileUtil.toCanonicalPath.
   */
  private fun toCanonicalPath(root: File?): File = File(FileUtil.toCanonicalPath(root!!.path))
}
