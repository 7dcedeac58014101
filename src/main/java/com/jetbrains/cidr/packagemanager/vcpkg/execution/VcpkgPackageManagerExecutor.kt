/*
 * Runs vcpkg, git and bootstrap commands on behalf of one VCPKGPackageManager and wraps each
 * package operation in a TaskBuilder that shows a notification on success or failure. Every task
 * hands runner(indicator) to the package manager, which calls it with a ProcessCommandLineBuilder;
 * the runner picks a C++ environment, builds the command line, prints and attaches it to the
 * manager's console and runs it. Classic operations go through packageManager; manifest operations
 * go through the project's VcpkgManifestManager, and installPackages chooses between the two from
 * isManifestMode. The executor is disposed together with its package manager.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.isNotNull
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.CidrRunProcessUtil
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineContextUtils.Companion.showError
import com.jetbrains.cidr.packagemanager.calling.CallEngineContextUtils.Companion.showErrorWithOutputLink
import com.jetbrains.cidr.packagemanager.calling.CallEngineContextUtils.Companion.showInfo
import com.jetbrains.cidr.packagemanager.calling.CallEngineContextUtils.Companion.showWarn
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.calling.VcpkgExecutionFail
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.PackageNameWithTriplet
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.console.VcpkgConsoleViewImpl
import com.jetbrains.cidr.packagemanager.vcpkg.manifest.VcpkgManifestManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.ManifestVcpkgService
import com.jetbrains.cidr.packagemanager.vcpkg.service.PackageManagerConsolesService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import com.jetbrains.cidr.packagemanager.vcpkg.utils.VcpkgPackageManagerTextUtils
import com.jetbrains.cidr.packagemanager.vcpkg.windows.CMakeHintsView
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import com.jetbrains.cidr.toolchains.PathPolicy
import java.io.File
import java.nio.file.Path

/**
 * Owns the process-launching logic and the notification wiring for one package manager. Its
 * lifetime is tied to packageManager through the Disposer registration in init, and dispose
 * unregisters it from VcpkgExecutorService.
 */
class VcpkgPackageManagerExecutor(val packageManager: VCPKGPackageManager, val project: Project) : Disposable {

  init {
    // Makes this executor a child of packageManager, so disposing the package manager also runs
    // dispose below.
    Disposer.register(packageManager, this);
  }

  private val textUtils = VcpkgPackageManagerTextUtils()
  /**
   * Shared with the project-wide manifest service, so manifest tasks and the isManifestMode flag
   * both follow the manifest state of the whole project.
   */
  val manifestManager: VcpkgManifestManager = ManifestVcpkgService.getInstance(project).manifestManager
  /**
   * Observable flag that is true while manifestManager.packages holds a non-null value.
   * installPackages reads its current value on each call.
   */
  val isManifestMode: ObservableProperty<Boolean> = manifestManager.packages.isNotNull()

  /**
   * Turns the builder's command type into an executable path for the given OS. BOOTSTRAP and VCPKG
   * resolve a file inside builder.workDirectory, which must be non-null or the !! throws. GIT is
   * left as a bare name to be found on PATH. Example: VCPKG on Windows with workDirectory C:\vcpkg
   * gives C:\vcpkg\vcpkg.exe; on Linux with /opt/vcpkg it gives /opt/vcpkg/vcpkg.
   */
  private fun solveBuilderExe(os: OS, builder: ProcessCommandLineBuilder): String {
    return when (builder.commandLineType) {
      ProcessCommandLineType.BOOTSTRAP -> {
        val bootstrap = if (os == OS.Windows) "bootstrap-vcpkg.bat" else "bootstrap-vcpkg.sh"
        builder.workDirectory!!.toPath().resolve(bootstrap).toString()
      }

      ProcessCommandLineType.GIT -> {
        "git"
      }

      ProcessCommandLineType.VCPKG -> {
        val vcpkgName = if (os == OS.Windows) "vcpkg.exe" else "vcpkg"
        builder.workDirectory!!.toPath().resolve(vcpkgName).toString()
      }
    }
  }

  /**
   * Builds the extra variables for builders that force Ninja and CMake. It reads
   * generalCommandLine.effectiveEnvironment, so callers invoke it only after the other
   * withEnvironment calls have been applied to that command line.
   */
  private fun getEnvironmentVariablesWithForceBinaries(generalCommandLine: GeneralCommandLine, cppEnvironment: CPPEnvironment?,builder:ProcessCommandLineBuilder): Map<String, String> {
    // Builders without the forced flag add nothing.
    if(builder.isForcedNinjaCMake.not()){
      return emptyMap()
    }
    if(cppEnvironment != null){
      // Starts from the toolset's environment map, so the toolset's tool directories are on PATH.
      val map = cppEnvironment.toolSet.createEnvironmentMap(PathPolicy.PREPEND)
      val effectiveEnvironment = generalCommandLine.effectiveEnvironment
      // Entries from the command line's effective environment replace same-named keys from the
      // toolset map.
      map.putAll(effectiveEnvironment)
      // Set after putAll so that this value wins over any inherited one.
      map["VCPKG_FORCE_SYSTEM_BINARIES"] = "1"

      // The map combines PATH entries (PREPEND): each tool's directory goes in front of the PATH
      // already there, unless it is listed already. The Ninja step runs last, so with cmake at
      // /opt/cmake/bin/cmake and ninja at /opt/ninja/ninja, PATH becomes
      // /opt/ninja:/opt/cmake/bin:<inherited PATH>.
      cppEnvironment.cMake?.executable?.let { getParentPath(it) }?.let {
        map["PATH"] = it.toString()
      }

      cppEnvironment.ninja?.executable?.let { getParentPath(it) }?.let {
        map["PATH"] = it.toString()
      }
      return map
    }
    // Without a C++ environment there is no toolset PATH to add, so only the force flag is set.
    return mapOf("VCPKG_FORCE_SYSTEM_BINARIES" to "1")
  }

  /**
   * Returns the MinGW default triplets when every CMake profile is either MinGW or disabled.
   * Example: profiles {MinGW enabled, MSVC disabled} give the two triplets, while {MSVC enabled}
   * gives an empty map. Because all is true on an empty list, a project with no profiles also gets
   * the MinGW triplets.
   */
  private fun getEnvironmentVariablesWithMinGW(): Map<String, String> {
    if (CMakeWorkspace.getInstance(project).profileInfos.all { !(it.environment?.isMinGW != true && it.profile.enabled) }) {
      return mapOf("VCPKG_DEFAULT_TRIPLET" to "x64-mingw-dynamic", "VCPKG_DEFAULT_HOST_TRIPLET" to "x64-mingw-dynamic")
    }
    return emptyMap()
  }

  /**
   * Returns a function rather than running anything itself. The package manager calls it once per
   * command, and each call looks up the environment again and reports progress and cancellation
   * through the captured indicator.
   */
  fun runner(indicator: ProgressIndicator?): (ProcessCommandLineBuilder) -> ProcessOutput {
    return { builder ->
      var environment: CPPEnvironment? = null
      // Prefers the environment of the first CMake profile whose toolset passes
      // requirementsForToolchain.
      environment = CMakeWorkspace.getInstance(project).profileInfos.find { profileInfo ->
        profileInfo.environment?.let { requirementsForToolchain(it.toolSet) } ?: false
      }?.environment
      if (environment == null) {
        // Otherwise takes the first globally configured toolchain that passes the same check and
        // creates an environment for it from the project path. If neither lookup finds one,
        // environment stays null.
        environment = CPPToolchains.getInstance().getToolchains().find { requirementsForToolchain(it.toolSet) }
          ?.let { toolchain ->
            CMakeWorkspace.getInstance(project).let {
              CPPToolchains.createCPPEnvironment(
                project,
                it.projectPath.toFile(),
                toolchain.name,
                EnvironmentProblems(),
                false,
                null,
              )
            }
          }
      }
      // With no environment, the command runs directly through a CapturingProcessHandler, using
      // OS.CURRENT for executable names.
      val handler: BaseProcessHandler<*> = if (environment == null) {
        CapturingProcessHandler(
          GeneralCommandLine()
            .withExePath(solveBuilderExe(OS.CURRENT, builder))
            .withParameters(builder.parameters)
            .withWorkDirectory(builder.workDirectory)
            .withEnvironment(builder.additionalEnvironment)
            .withEnvironment(getEnvironmentVariablesWithMinGW())
            .apply { withEnvironment(getEnvironmentVariablesWithForceBinaries(this, null,builder)) },
        )
      } else {
        // The OS comes from the environment's host machine rather than OS.CURRENT, so the
        // executable names match the machine the process is built for.
        val os = environment.hostMachine.os
        val commandLine = CPPBuildUtil.buildCommandLine(
          environment,
          solveBuilderExe(os, builder),
          builder.workDirectory!!.toPath(),
          builder.parameters,
          true,
          builder.additionalEnvironment,
          false,
        ).apply {
          // Same layering as the branch without an environment, applied after CPPBuildUtil has
          // added the builder's own variables.
          withEnvironment(getEnvironmentVariablesWithMinGW()).withEnvironment(getEnvironmentVariablesWithForceBinaries(this, environment,builder))
        }
        environment.hostMachine.createProcessBuilder().withColoredOutput(true).build(commandLine)
      }
      // Listeners from the builder are attached before the process starts, so they receive all of
      // its output.
      builder.processListeners.forEach { handler.addProcessListener(it) }
      // The console is fetched on the UI thread via invokeAndWaitIfNeeded. The cast fails with
      // ClassCastException if the service returns another console type.
      val console = invokeAndWaitIfNeeded {
        PackageManagerConsolesService.getInstance(project).getConsole(packageManager)
      } as VcpkgConsoleViewImpl
      // The console prints the command line before it is attached, so the command appears above
      // the process output.
      console.printCommandLine(handler.commandLineForLog)
      console.attachToProcess(handler)
      console.linkCommandLine(builder)
      // A builder without a timeout passes 0 to runProcess.
      CidrRunProcessUtil.runProcess(handler, indicator, builder.timeMilliseconds ?: 0)
    }
  }

  /**
   * Lists packages installed in classic mode. The success notification appears only when
   * requested, while failures always show an error with a link to the console output.
   */
  fun installedPackagesListClassic(notificationOnSuccessful: Boolean = false): TaskBuilder<List<VCPKGTripletDescriptionPackage>> {
    return TaskBuilder.TaskBuilderInfo.taskBuilder<List<VCPKGTripletDescriptionPackage>>(project, PackageManagerBundle.message("vcpkg.indicator.task.label.installed.find"))
      .task { indicator ->
        packageManager.installedList(runner(indicator))
      }.onSuccess {
        if (notificationOnSuccessful) {
          showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.installed.successful"))
        }
      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.installed.failed", problem.shortError), packageManager)
      }
  }

  /**
   * Queries every available package. Success has no notification because the result is consumed by
   * the caller.
   */
  fun reloadAllPackages(): TaskBuilder<List<VCPKGDescriptionPackage>> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<List<VCPKGDescriptionPackage>>(project, PackageManagerBundle.message("vcpkg.indicator.task.label.search.package"))
      .task { indicator ->
        packageManager.allPackages(runner(indicator))
      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.query.failed", problem.shortError), packageManager)
      }
  }

  /**
   * The result pairs the installed packages with a hint text. A non-blank hint becomes a CMake
   * hints action on the success notification.
   */
  fun installPackageClassic(pkgs: List<DisplayableDependencyPackage>, forceDefaultTriplet: String?): TaskBuilder<Pair<List<VCPKGTripletPackage>, String>> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<Pair<List<VCPKGTripletPackage>, String>>(project, PackageManagerBundle.message("vcpkg.indicator.task.label.install.package"))
      .task { indicator ->
        packageManager.installPackage(pkgs, indicator, forceDefaultTriplet = forceDefaultTriplet, runner = runner(indicator))
      }.onSuccess {
        // The predicate is true for output packages whose name matches one of the requested
        // packages, which lets textUtils tell them apart from the other packages in the result.
        val packagesOutput = textUtils.getListOfPackagesOnOutput(result.first, { "$it" }, { pgk -> pkgs.any { it.name == pgk.name } })
        val actionsList = if (result.second.isNotBlank()) {
          listOf(CMakeHintsView.CMakeHintsViewAction(result.second, this.project))
        } else {
          emptyList()
        }
        showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.install.successful.top", packagesOutput), actionsList)
      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.install.failed", problem.shortError), packageManager)
      }.addStandardCancellability()
  }

  /**
   * Removes the given packages, with recursive passed through to the package manager. The result
   * lists the removed name:triplet pairs.
   */
  fun removePackageClassic(pkgs: List<DisplayableDependencyPackage>, recursive: Boolean): TaskBuilder<List<PackageNameWithTriplet>> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<List<PackageNameWithTriplet>>(project, PackageManagerBundle.message("vcpkg.indicator.task.label.remove.package"))
      .task { indicator ->
        packageManager.removePackage(pkgs, recursive, runner(indicator))
      }.onSuccess {
        // An empty result gets its own message instead of an empty package list.
        val info = if (result.isEmpty()) {
          PackageManagerBundle.message("vcpkg.toolwindow.task.remove.successful.no.packages")
        } else {
          PackageManagerBundle.message("vcpkg.toolwindow.task.remove.successful.top", textUtils.getListOfPackagesOnOutput(result, { "${it.name}:${it.triplet}" }, { pgk -> pkgs.any { it.name == pgk.name } }))
        }
        showInfo(info)
      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.remove.failed", problem.shortError), packageManager)
      }
  }

  /**
   * Upgrades the selected packages, then refreshes the list of available updates.
   */
  fun upgradePackageClassic(pkg: List<DisplayableDependencyPackage>): TaskBuilder<List<VCPKGTripletPackage>> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<List<VCPKGTripletPackage>>(project, PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.packages"))
      .task { indicator ->
        packageManager.upgradePackages(pkg, runner(indicator))
      }.onSuccess {
        val info = if (result.isEmpty()) {
          PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful.no.packages")
        } else {
          PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful", textUtils.getListOfPackagesOnOutput(result, { "$it" }, { pgk -> pkg.any { it.name == pgk.name } }))
        }
        showInfo(info)
        // Refresh the list of packages with available updates in the background
        CallerEngineBackgroundTask.launchBackgroundEngineTask(updateManager(false))
      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.failed", problem.shortError), packageManager)
      }
  }

  /**
   * Lists packages whose version can change, each as a name/triplet paired with two versions. With
   * showNotification false it refreshes state silently, which is how the upgrade tasks call it.
   */
  fun updateManager(showNotification: Boolean = true): TaskBuilder<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>>(project, PackageManagerBundle.message("vcpkg.toolwindow.task.update.packages"))
      .task { indicator ->
        packageManager.updateManager(runner(indicator))
      }.onSuccess {
        if (showNotification) {
          val info = if (result.isEmpty()) {
            PackageManagerBundle.message("vcpkg.toolwindow.task.update.successful.no.packages")
          } else {
            PackageManagerBundle.message("vcpkg.toolwindow.task.update.successful", textUtils.getPackagesWithUpdate(result))
          }
          showInfo(info)
        }
      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.update.failed", problem.shortError), packageManager)
      }
  }

  /**
   * Upgrades every package the package manager reports, unlike upgradePackageClassic, which takes
   * a selection. It then starts the same silent update refresh.
   */
  fun upgradeManager(): TaskBuilder<List<VCPKGTripletPackage>> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<List<VCPKGTripletPackage>>(project, PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.packages"))
      .task { indicator ->
        packageManager.upgradeManager(runner(indicator))
      }.onSuccess {
        val info = if (result.isEmpty()) {
          PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful.no.packages")
        } else {
          PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful", textUtils.getListOfPackagesOnOutput(result, { "$it" }))
        }
        showInfo(info)


        // Runs updateManager(false) in the background so the list of available updates matches the
        // upgraded state without a second notification.
        CallerEngineBackgroundTask.launchBackgroundEngineTask(updateManager(false))
      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.failed", problem.shortError), packageManager)
      }
  }

  /**
   * A true result shows the up-to-date info message, and false shows a warning that an update is
   * available.
   */
  fun checkForUpdate(): TaskBuilder<Boolean> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<Boolean>(project, PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.label"))
      .task { indicator ->
        packageManager.checkForUpdate(indicator, runner(indicator))
      }.onSuccess {
        if (result) {
          showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.successful.updated"))
        } else
          showWarn(PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.successful.can.be.updated"))
      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.failed", problem.shortError), packageManager)
      }
  }

  /**
   * Pulls the vcpkg git repository. The task result is Unit, so only the notifications carry
   * information.
   */
  fun updateGitRepository(): TaskBuilder<Unit> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<Unit>(project, PackageManagerBundle.message("vcpkg.toolwindow.task.update.git.repository"))
      .task { indicator ->
        packageManager.updateGitRepository(indicator, runner(indicator))
      }.onSuccess {
        showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.update.git.repository.successful"))

      }.onFailure {
        showErrorWithOutputLink(PackageManagerBundle.message("vcpkg.toolwindow.task.update.git.repository.failed", problem.shortError), packageManager)
      }
  }

  /**
   * Chains a git repository update and an update listing with plus. Each step's failure is
   * rewrapped into a VcpkgExecutionFail whose message names the failed step and keeps fullOutput
   * for the output link.
   */
  fun gitAndVcpkgUpdate(): TaskBuilder<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> {

    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>>(project, PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update"))

      .task { indicator ->
        packageManager.updateGitRepository(indicator, runner(indicator))
          .withTransformProblem { problem ->
            VcpkgExecutionFail(PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update.failed.git", problem.shortError), problem.fullOutput)
          }.plus {
            packageManager.updateManager(runner(indicator))
              .withTransformProblem { problem ->
                VcpkgExecutionFail(PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update.failed.vcpkg", problem.shortError), problem.fullOutput)
              }
          }
      }.onSuccess {
        val info = if (result.isEmpty()) {
          PackageManagerBundle.message("vcpkg.toolwindow.task.update.successful.no.packages")
        } else {
          PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update.successful", textUtils.getPackagesWithUpdate(result))
        }
        showInfo(info)
      }.onFailure {
        // shortError is shown as it is because withTransformProblem has already replaced it with a
        // localized message that names the step.
        showErrorWithOutputLink(problem.shortError, packageManager)
      }

  }

  /**
   * Same chaining as gitAndVcpkgUpdate, but the second step upgrades packages instead of listing
   * updates.
   */
  fun gitAndVcpkgUpgrade(): TaskBuilder<List<VCPKGTripletPackage>> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<List<VCPKGTripletPackage>>(project, PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade"))
      .task { indicator ->
        packageManager.updateGitRepository(indicator, runner(indicator))
          .withTransformProblem { problem ->
            VcpkgExecutionFail(PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.failed.git", problem.shortError), problem.fullOutput)
          }.plus {
            packageManager.upgradeManager(runner(indicator))
              .withTransformProblem { problem ->
                VcpkgExecutionFail(PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.failed.vcpkg", problem.shortError), problem.fullOutput)
              }
          }
      }.onSuccess {
        val info = if (result.isEmpty()) {
          PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.successful.no.packages")
        } else {
          PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.successful", textUtils.getListOfPackagesOnOutput(result, { "$it" }))
        }
        // Refresh the list of packages with available updates in the background
        CallerEngineBackgroundTask.launchBackgroundEngineTask(updateManager(false))
        // The background refresh is launched before this notification is shown.
        showInfo(info)
      }.onFailure {
        showErrorWithOutputLink(problem.shortError, packageManager)
      }

  }

  /**
   * Fetches the dependency names of one package. Failure shows a plain error without the problem
   * text or an output link, and the task can be cancelled.
   */
  fun loadDependencies(pkg: DisplayableDependencyPackage): TaskBuilder<List<String>> {
    return TaskBuilder.TaskBuilderInfo
      .taskBuilder<List<String>>(project, PackageManagerBundle.message("vcpkg.toolwindow.task.get.dependencies"))
      .task { indicator ->
        packageManager.getDependencies(pkg, runner(indicator))
      }.onFailure {
        showError(PackageManagerBundle.message("vcpkg.toolwindow.task.get.dependencies.failed"))
      }.addStandardCancellability()
  }


  fun installPackagesManifest(
    pkgs: List<DisplayableDependencyPackage>, forceDefaultTriplet: String?,
  ): TaskBuilder<Unit> {
    // Delegates with every package paired with a null hint.
    return installPackagesManifestWithHints(pkgs.map { Pair(it, null) })
  }

  /**
   * Each package may carry a hint string, which is passed with it to manifestManager.install. Only
   * notifications are added here; the install task itself comes from the manifest manager.
   */
  internal fun installPackagesManifestWithHints(
    pkgsWithHints: List<Pair<DisplayableDependencyPackage, String?>>,

    ): TaskBuilder<Unit> {
    return manifestManager.install(pkgsWithHints)
      .onSuccess {
        showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.install.manifest.successful"))
      }
      .onFailure {
        showError(PackageManagerBundle.message("vcpkg.toolwindow.task.install.manifest.failed", problem.shortError))
      }
  }

  /**
   * Removal goes through the manifest manager, and errors show the problem text without an output
   * link.
   */
  fun removePackagesManifest(pkgs: List<DisplayableDependencyPackage>): TaskBuilder<Unit> {
    return manifestManager.remove(pkgs)
      .onSuccess {
        showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.remove.manifest.successful"))
      }
      .onFailure {
        showError(PackageManagerBundle.message("vcpkg.toolwindow.task.remove.manifest.failed", problem.shortError))
      }
  }

  /**
   * Same pattern as removal, for updating manifest packages.
   */
  fun updatePackagesManifest(pkgs: List<DisplayableDependencyPackage>): TaskBuilder<Unit> {
    return manifestManager.update(pkgs)
      .onSuccess {
        showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.update.manifest.successful"))
      }
      .onFailure {
        showError(PackageManagerBundle.message("vcpkg.toolwindow.task.update.manifest.failed", problem.shortError))
      }
  }

  /**
   * Entry point that chooses manifest or classic install from the current isManifestMode value.
   * The return type is a star projection because the two branches produce different result types.
   */
  fun installPackages(
    pkgs: List<DisplayableDependencyPackage>, forceDefaultTriplet: String? = null,
  ): TaskBuilder<*> {
    if (isManifestMode.get()) {
      return installPackagesManifest(pkgs, forceDefaultTriplet)
    } else {
      return installPackageClassic(pkgs, forceDefaultTriplet)
    }
  }

  /**
   * Marks the task as cancellable and returns the same builder, so it can end a call chain.
   */
  private fun <R> TaskBuilder<R>.addStandardCancellability(): TaskBuilder<R> {
    return this.apply { cancellable = true }
  }


  /** Shows the console of this package manager's commands. */
  fun showConsole() {
    // Unlike runner, this call is not wrapped in invokeAndWaitIfNeeded, so it is meant to be
    // called from the UI thread.
    PackageManagerConsolesService.getInstance(project).getConsole(packageManager).showConsole()
  }

  override fun dispose() {
    // Removes this package manager's executor entry from the project service once the Disposer
    // disposes this object.
    VcpkgExecutorService.getInstance(project).removeExecutor(packageManager);
  }

  /**
   * Returns null when the file has no parent or when Path.of rejects the parent string, because
   * runCatching turns the exception into null.
   */
  private fun getParentPath(file: File): Path? {
    val parent = file.parent ?: return null
    return runCatching { Path.of(parent) }.getOrNull()
  }

  /**
   * Builds the TaskBuilder through its constructor with the task lambda, instead of the
   * taskBuilder(...).task chain used elsewhere.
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

  companion object {
    /**
     * Accepts MinGW, system Windows, MSVC and system Unix toolsets. The runner uses it in both the
     * profile lookup and the global toolchain lookup.
     */
    fun requirementsForToolchain(toolSet: CPPToolSet): Boolean {
      return toolSet.isMinGW || toolSet.isSystemWindows || toolSet.isMSVC || toolSet.kind == CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET
    }
  }
}
