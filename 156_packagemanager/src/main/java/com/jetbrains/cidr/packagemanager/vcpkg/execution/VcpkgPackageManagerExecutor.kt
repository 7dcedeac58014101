/*
 * Builds and runs vcpkg, git and bootstrap-script processes for one package manager, and wraps
 * each user action in a TaskBuilder that shows a notification on success or failure. Every task
 * gets its process runner from runner(indicator). The runner picks a C++ toolchain environment,
 * assembles the command line and its environment variables, and attaches the process to the
 * package manager's console before running it with the progress indicator. Classic-mode actions
 * call the package manager directly, while manifest-mode actions go through the project's manifest
 * manager. installPackages picks between the two using isManifestMode at the moment it is called.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.PropertyOperationUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.CidrRunProcessUtil
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallResult
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.calling.VcpkgExecutionFail
import com.jetbrains.cidr.packagemanager.calling.map
import com.jetbrains.cidr.packagemanager.calling.mapError
import com.jetbrains.cidr.packagemanager.calling.then
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.manifest.VcpkgManifestManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.ManifestVcpkgService
import com.jetbrains.cidr.packagemanager.vcpkg.service.PackageManagerConsolesService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgProjectSettings
import com.jetbrains.cidr.packagemanager.vcpkg.utils.VcpkgPackageManagerTextUtils
import com.jetbrains.cidr.packagemanager.vcpkg.windows.CMakeHintsView
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import com.jetbrains.cidr.toolchains.PathPolicy
import java.io.File
import java.nio.file.Path

class VcpkgPackageManagerExecutor(val packageManager: VCPKGPackageManager, val project: Project) : Disposable {
  private val textUtils: VcpkgPackageManagerTextUtils

  init {
    // Registering with packageManager ties this executor's lifetime to it, so disposing the
    // package manager also runs dispose() here.
    Disposer.register(packageManager, this)
    textUtils = VcpkgPackageManagerTextUtils()
  }

  val manifestManager: VcpkgManifestManager =
    ManifestVcpkgService.getInstance(project).manifestManager

  /**
   * True while the manifest manager's package property holds a non-null value; installPackages
   * reads it on each call, so switching modes needs no rebuild of the executor.
   */
  val isManifestMode: ObservableProperty<Boolean> = PropertyOperationUtil.isNotNull(manifestManager.getPackages())

  /**
   * Maps the command type to an executable path. For BOOTSTRAP and VCPKG the file is resolved
   * inside the builder's work directory, which must be non-null or `!!` throws; for example, on a
   * non-Windows OS with work directory /opt/vcpkg, VCPKG gives /opt/vcpkg/vcpkg. GIT returns a
   * bare name, so it is found through PATH.
   */
  private fun solveBuilderExe(os: OS, builder: ProcessCommandLineBuilder): String {
    return when (builder.commandLineType) {
      ProcessCommandLineType.BOOTSTRAP -> {
        val bootstrapVcpkgCommand = if (os == OS.Windows) "bootstrap-vcpkg.bat" else "bootstrap-vcpkg.sh"
        builder.workDirectory!!.toPath().resolve(bootstrapVcpkgCommand).toString()
      }
      ProcessCommandLineType.GIT -> {
        "git"
      }
      ProcessCommandLineType.VCPKG -> {
        val vcpkgExecutable = if (os == OS.Windows) "vcpkg.exe" else "vcpkg"
        builder.workDirectory!!.toPath().resolve(vcpkgExecutable).toString()
      }
    }
  }

  /**
   * Returns an empty map unless the builder forces the Ninja/CMake setup. Without an environment
   * only VCPKG_FORCE_SYSTEM_BINARIES=1 is returned; with one, the toolset map is built first and
   * then overlaid with the command line's effective environment.
   */
  private fun getEnvironmentVariablesWithForceBinaries(generalCommandLine: GeneralCommandLine,
                                                       environment: CPPEnvironment?,
                                                       builder: ProcessCommandLineBuilder): Map<String, String> {
    if (builder.isForcedNinjaCMake) {
      return if (environment != null) {
        val map = environment.toolSet.createEnvironmentMap(PathPolicy.PREPEND)
        // putAll runs after the toolset map is built, so for any key both define, the command
        // line's effective value replaces the toolset's value.
        map.putAll(generalCommandLine.effectiveEnvironment)
        map["VCPKG_FORCE_SYSTEM_BINARIES"] = "1"
        // The map combines PATH entries (PREPEND): the CMake directory goes in front of the
        // inherited PATH, then the Ninja directory in front of both.
        environment.cMake?.executable?.getParentPath()?.let { pathToCMake ->
          map["PATH"] = pathToCMake.toString()
        }
        environment.ninja?.executable?.getParentPath()?.let { pathToNinja ->
          map["PATH"] = pathToNinja.toString()
        }
        map
      }
      else {
        mapOf("VCPKG_FORCE_SYSTEM_BINARIES" to "1")
      }
    }
    return emptyMap()
  }

  // MinGW triplets are used by default unless an enabled profile has a non-MinGW environment
  private fun getEnvironmentVariablesWithMinGW(): Map<String, String> {
    // Example: if the only enabled profile has a MinGW environment, no enabled profile matches the
    // predicate and the MinGW triplets are returned; one enabled profile with a null environment
    // is enough to return an empty map.
    if (!CMakeWorkspace.getInstance(project).profileInfos.any { profileInfo ->
        (profileInfo.environment == null || !profileInfo.environment!!.isMinGW) && profileInfo.profile.enabled
      }
    ) {
      return mapOf("VCPKG_DEFAULT_TRIPLET" to "x64-mingw-dynamic", "VCPKG_DEFAULT_HOST_TRIPLET" to "x64-mingw-dynamic")
    }
    return emptyMap()
  }

  /**
   * Returns a closure instead of running anything, so each package manager call can start as many
   * processes as it needs with the same indicator. The call blocks in
   * CidrRunProcessUtil.runProcess until the process ends, the indicator cancels it or the timeout
   * expires.
   */
  fun runner(indicator: ProgressIndicator?): (ProcessCommandLineBuilder) -> ProcessOutput = { builder: ProcessCommandLineBuilder ->
    val chosenEnvironment = CMakeWorkspace.getInstance(project).profileInfos.firstOrNull {
      val environment = it.environment
      environment != null && requirementsForToolchain(environment.toolSet)
    }?.environment
      ?: CPPToolchains.getInstance().toolchains.firstOrNull { requirementsForToolchain(it.toolSet) }?.let {
        val workspace = CMakeWorkspace.getInstance(project)
        CPPToolchains.createCPPEnvironment(
          project,
          workspace.projectPath.toFile(),
          it.name,
          EnvironmentProblems(),
          false,
          null
        )
      }
    val processHandler: BaseProcessHandler<*> = if (chosenEnvironment == null) {
      // Without a toolchain environment the process runs locally, with executable names chosen for
      // the IDE's own OS. The environment maps are applied in order (builder extras, then MinGW
      // triplets, then force-binaries), and a later map replaces earlier values for the same key.
      val commandLine = GeneralCommandLine()
        .withExePath(solveBuilderExe(OS.CURRENT, builder))
        .withParameters(builder.parameters)
        .withWorkDirectory(builder.workDirectory)
        .withEnvironment(builder.additionalEnvironment)
        .withEnvironment(getEnvironmentVariablesWithMinGW())
        .let {
          // The force-binaries map is built from `it`, so its effective environment already
          // includes the variables added above.
          it.withEnvironment(getEnvironmentVariablesWithForceBinaries(it, null, builder))
        }
      CapturingProcessHandler(commandLine)
    }
    else {
      // With an environment, the executable name follows the environment's host OS, not the IDE's,
      // and the work directory is required (`!!`).
      val commandLine = CPPBuildUtil.buildCommandLine(
        chosenEnvironment,
        solveBuilderExe(chosenEnvironment.hostMachine.getOs(), builder),
        builder.workDirectory!!.toPath(),
        builder.parameters,
        true,
        builder.additionalEnvironment,
        false
      )
        .withEnvironment(getEnvironmentVariablesWithMinGW())
        .let {
          it.withEnvironment(getEnvironmentVariablesWithForceBinaries(it, chosenEnvironment, builder))
        }
      // The process is built by the environment's host machine, so it runs wherever that toolchain
      // lives, with colored output turned on.
      chosenEnvironment.hostMachine
        .createProcessBuilder()
        .withColoredOutput(true)
        .build(commandLine)
    }
    for (processListener in builder.processListeners) {
      // Listeners are attached before the process starts, so they see its full output.
      processHandler.addProcessListener(processListener)
    }

    runInEdt {
      // Console setup is posted to the EDT, while the process itself runs on the calling thread in
      // the next step.
      PackageManagerConsolesService.getInstance(project).getConsole(packageManager).also {
        it.printCommandLine(processHandler.commandLineForLog)
        it.attachToProcess(processHandler)
        it.linkCommandLine(builder)
      }
    }

    CidrRunProcessUtil.runProcess(processHandler, indicator, builder.timeMilliseconds ?: 0)
  }

  /**
   * Lists installed packages in classic mode; a success notification appears only when asked for,
   * but a failure always shows an error with a link to the output.
   */
  fun installedPackagesListClassic(notificationOnSuccessful: Boolean = false): TaskBuilder<List<VCPKGTripletDescriptionPackage>> =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.indicator.task.label.installed.find")
    ) { indicator -> packageManager.installedList(runner(indicator)) }
      .onSuccess {
        if (notificationOnSuccessful) {
          showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.installed.successful"))
        }
      }
      .onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.installed.failed", problem.shortError), packageManager)
      }

  fun reloadAllPackages() =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.indicator.task.label.search.package")
    ) { indicator ->
      packageManager.allPackages(runner(indicator))
    }.onFailure {
      showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.query.failed", problem.shortError), packageManager)
    }

  fun installPackageClassic(pkgs: List<DisplayableDependencyPackage>, forceDefaultTriplet: String?) =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.indicator.task.label.install.package")
    ) { indicator -> packageManager.installPackage(pkgs, indicator, forceDefaultTriplet = forceDefaultTriplet, runner = runner(indicator)) }
      .withStandardCancellability()
      .onSuccess {
        // result.first holds the install output entries; the predicate keeps only the entries
        // whose name matches one of the requested packages.
        val showPackagesOnly =
          textUtils.getListOfPackagesOnOutput(result.first, { it.toString() }, { pkg -> pkgs.any { pkg.name == it.name } })
        // result.second holds CMake usage hints; a hints action is offered only when that text is
        // not blank.
        val listOfActions = if (result.second.isNotBlank()) listOf(
          CMakeHintsView.CMakeHintsViewAction(result.second, project)
        ) else listOf()

        showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.install.successful.top",
                                              showPackagesOnly
        ), listOfActions)
      }
      .onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.install.failed", problem.shortError), packageManager)
      }

  fun removePackageClassic(pkgs: List<DisplayableDependencyPackage>, recursive: Boolean) =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.indicator.task.label.remove.package")
    ) { indicator -> packageManager.removePackage(pkgs, recursive, runner(indicator)) }.onSuccess {
      // An empty result gets its own message; otherwise each removed entry is printed as
      // name:triplet and filtered to the requested package names.
      showInfo(if (result.isEmpty()) PackageManagerBundle.message("vcpkg.toolwindow.task.remove.successful.no.packages") else {
        val listOfPackagesOnOutput =
          textUtils.getListOfPackagesOnOutput(result, { "${it.name}:${it.triplet}" }, { packageNameWithTriplet ->
            pkgs.any { packageNameWithTriplet.name == it.name }
          })
        PackageManagerBundle.message("vcpkg.toolwindow.task.remove.successful.top", listOfPackagesOnOutput)
      })
    }.onFailure {
      showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.remove.failed", problem.shortError), packageManager)
    }

  fun upgradePackageClassic(pkg: List<DisplayableDependencyPackage>) =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.packages")
    ) { indicator ->
      packageManager.upgradePackages(pkg, runner(indicator))
    }
      .onSuccess {
        showInfo(if (result.isEmpty()) PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful.no.packages") else {
          val listOfPackagesOnOutput =
            textUtils.getListOfPackagesOnOutput(result, { other -> other.toString() },
                                                { packageUpdateInfo -> pkg.any { packageUpdateInfo.name == it.name } }
            )
          PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful",
                                       listOfPackagesOnOutput
          )
        })
        // After a successful upgrade, updateManager runs again in the background with its
        // notification turned off.
        updateManager(false).launchBackgroundEngineTask()
      }
      .onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.failed", problem.shortError), packageManager)
      }

  /**
   * showNotification is false when this is chained after an upgrade, so that refresh stays silent.
   */
  fun updateManager(showNotification: Boolean = true) =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.update.packages")
    ) { indicator ->
      packageManager.updateManager(runner(indicator))
    }
      .onSuccess {
        if (showNotification) {
          // An empty result gets the no-packages message; otherwise textUtils formats the packages
          // that have updates.
          showInfo(if (result.isEmpty()) PackageManagerBundle.message("vcpkg.toolwindow.task.update.successful.no.packages") else {
            PackageManagerBundle.message("vcpkg.toolwindow.task.update.successful", textUtils.getPackagesWithUpdate(result))
          })
        }
      }
      .onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.update.failed", problem.shortError), packageManager)
      }

  fun upgradeManager() =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.packages")
    ) { indicator ->
      packageManager.upgradeManager(runner(indicator))

    }.onSuccess {
      showInfo(if (result.isEmpty()) PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful.no.packages") else {
        val listOfPackagesOnOutput =
          textUtils.getListOfPackagesOnOutput(result, { it.toString() })
        PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful", listOfPackagesOnOutput)
      })
      updateManager(false).launchBackgroundEngineTask()
    }.onFailure {
      showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.failed", problem.shortError), packageManager)
    }

  fun checkForUpdate() =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.label")
    ) { indicator ->
      packageManager.checkForUpdate(indicator, runner(indicator))
    }.onSuccess {
      // A true result shows an info message, while false shows a warning instead of an error,
      // since the check itself succeeded.
      if (result) {
        showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.successful.updated"))
      }
      else {
        showWarn(PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.successful.can.be.updated"))
      }
    }.onFailure {
      showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.failed", problem.shortError), packageManager)
    }

  /**
   * The git update is followed by the optional bootstrap, and map {} drops the bootstrap's Boolean
   * so the task yields Unit.
   */
  fun updateGitRepository() =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.update.git.repository")
    ) { indicator ->
      packageManager.updateGitRepository(indicator, runner(indicator))
        .automaticBootstrapAfterUpdate(indicator)
        .map { }
    }.onSuccess {
      showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.update.git.repository.successful"))
    }.onFailure {
      showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.update.git.repository.failed", problem.shortError), packageManager)
    }

  fun gitAndVcpkgUpdate() =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update")
    ) { indicator ->
      packageManager.updateGitRepository(indicator, runner(indicator)).mapError {
        VcpkgExecutionFail(
          PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update.failed.git", it.shortError),
          it.fullOutput
        )
      }.automaticBootstrapAfterUpdate(indicator).then {
        // updateManager runs only after the git step and the optional bootstrap, chained through
        // then.
        packageManager.updateManager(runner(indicator)).mapError {
          VcpkgExecutionFail(
            PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update.failed.vcpkg", it.shortError),
            it.fullOutput
          )
        }
      }
    }.onSuccess {
      showInfo(if (result.isEmpty()) PackageManagerBundle.message("vcpkg.toolwindow.task.update.successful.no.packages") else {
        PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update.successful", textUtils.getPackagesWithUpdate(result))
      })
    }.onFailure {
      showErrorWithOutputLink(problem.shortError, packageManager)
    }

  fun gitAndVcpkgUpgrade() =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade")
    ) { indicator ->
      packageManager.updateGitRepository(indicator, runner(indicator)).mapError {
        VcpkgExecutionFail(
          PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.failed.git", it.shortError),
          it.fullOutput
        )
      }.automaticBootstrapAfterUpdate(indicator).then {
        packageManager.upgradeManager(runner(indicator)).mapError {
          VcpkgExecutionFail(
            PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.failed.vcpkg", it.shortError),
            it.fullOutput
          )
        }
      }
    }.onSuccess {
      val info = if (result.isEmpty()) PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.successful.no.packages") else {
        val listOfPackagesOnOutput =
          textUtils.getListOfPackagesOnOutput(result, { it.toString() })
        PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.successful",
                                     listOfPackagesOnOutput
        )
      }
      // The silent background refresh is started before the success notification is shown.
      updateManager(false).launchBackgroundEngineTask()
      showInfo(info)
    }.onFailure {
      showErrorWithOutputLink(problem.shortError, packageManager)
    }

  /**
   * Failure shows a plain error with no output link, and the error text does not include the
   * problem's short error.
   */
  fun loadDependencies(pkg: DisplayableDependencyPackage) =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.get.dependencies")
    ) { indicator ->
      packageManager.getDependencies(pkg, runner(indicator))
    }.withStandardCancellability().onFailure {
      showError(PackageManagerBundle.message("vcpkg.toolwindow.task.get.dependencies.failed"))
    }

  /**
   * Every package is paired with a null hint and handed to the hinted manifest install.
   */
  fun installPackagesManifest(pkgs: List<DisplayableDependencyPackage>,
                              forceDefaultTriplet: String?): TaskBuilder<Unit> {
    return installPackagesManifestWithHints(pkgs.map { Pair(it, null) })
  }

  /**
   * Manifest tasks come ready-made from the manifest manager; only success and failure
   * notifications are added here, and failures carry no output link.
   */
  private fun installPackagesManifestWithHints(pkgsWithHints: List<Pair<DisplayableDependencyPackage, String?>>): TaskBuilder<Unit>
  = manifestManager.install(pkgsWithHints).onSuccess { showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.install.manifest.successful")) }
    .onFailure { showError(PackageManagerBundle.message("vcpkg.toolwindow.task.install.manifest.failed", problem.shortError)) }

  fun removePackagesManifest(pkgs: List<DisplayableDependencyPackage>): TaskBuilder<Unit> =
    manifestManager.remove(pkgs).onSuccess { showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.remove.manifest.successful")) }
      .onFailure { showError(PackageManagerBundle.message("vcpkg.toolwindow.task.remove.manifest.failed", problem.shortError)) }

  fun updatePackagesManifest(pkgs: List<DisplayableDependencyPackage>): TaskBuilder<Unit> =
    manifestManager.update(pkgs).onSuccess { showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.update.manifest.successful")) }
      .onFailure { showError(PackageManagerBundle.message("vcpkg.toolwindow.task.update.manifest.failed", problem.shortError)) }

  /**
   * The mode is read once when this is called, so a task built here keeps its branch even if the
   * mode changes before it runs.
   */
  fun installPackages(pkgs: List<DisplayableDependencyPackage>, forceDefaultTriplet: String? = null): TaskBuilder<*> {
    return if (isManifestMode.get()) {
      installPackagesManifest(pkgs, forceDefaultTriplet)
    }
    else {
      installPackageClassic(pkgs, forceDefaultTriplet)
    }
  }

  /**
   * Extension on a previous call result: it runs the bootstrap through then when the project
   * setting enables it and relabels a bootstrap failure; otherwise it yields Success(true) without
   * starting a process.
   */
  fun CallResult<*>.automaticBootstrapAfterUpdate(indicator: ProgressIndicator): CallResult<Boolean> = then {
    if (VcpkgProjectSettings.getInstance(project).isAutomaticBootstrapAfterUpdate) {
      packageManager.bootstrapManager(indicator, runner(indicator)).mapError {
        VcpkgExecutionFail(PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.failed", it.shortError), it.fullOutput)
      }
    }
    else {
      CallResult.Success(true)
    }
  }

  /**
   * Runs the bootstrap on explicit request, whatever the automatic-bootstrap setting says.
   */
  fun runBootstrap(): TaskBuilder<Boolean> =
    TaskBuilder(
      project,
      PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.vcpkg")
    ) { indicator ->
      packageManager.bootstrapManager(indicator, runner(indicator))
    }.onSuccess {
      showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.vcpkg.successful"))
    }.onFailure {
      showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.failed", problem.shortError), packageManager)
    }

  override fun dispose() {
    // Removes this executor from the project service's registry for its package manager.
    VcpkgExecutorService.getInstance(project).removeExecutor(packageManager)
  }

  companion object {
    /**
     * Accepts MinGW, system Windows, MSVC, or system Unix toolsets; runner uses this test to pick
     * both profile environments and global toolchains.
     */
    fun requirementsForToolchain(toolset: CPPToolSet): Boolean {
      return toolset.isMinGW || (toolset.isSystemWindows || toolset.isMSVC) || toolset.kind === CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET
    }
  }

  /**
   * Returns null when the file has no parent or the parent cannot be converted to a Path; the PATH
   * entries above are skipped in that case.
   */
  private fun File.getParentPath(): Path? = this.parent?.toNioPathOrNull()
}
