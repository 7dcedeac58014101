/*
 * Turns vcpkg operations into background tasks for the IDE. Each public method wraps a call on the
 * package manager or on the manifest manager in a CallerEngineBackgroundTask, then chains success
 * and failure notifications onto it. Package manager operations receive the function made by
 * runner. That function builds a command line from a ProcessCommandLineBuilder, picks a toolchain
 * environment, shows the process in a console and runs it under the task's indicator.
 * isManifestMode decides between classic commands and manifest edits. After classic install,
 * remove and upgrade, vcpkg.json may be changed automatically or through notification actions, as
 * the project settings choose.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.isNotNull
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.PathEnvVariableCombiningMap
import com.jetbrains.cidr.cpp.toolchains.PathPolicy
import com.jetbrains.cidr.execution.CidrRunProcessUtil
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineProgressIndicator
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.InsertToVcpkgJsonAction
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.RemoveFromVcpkgJsonAction
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.UpgradeBaselineAction
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.PackageNameWithTriplet
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.VCPKGPackageManagerContentUtils
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.console.VcpkgConsoleViewImpl
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.manifest.VcpkgManifestManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.runnable.ProcessCommandLineBuilder
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.runnable.ProcessCommandLineType
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.ManifestVCPKGService
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.VCPKGProjectSettings
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.utils.VCPKGPackageManagerTextUtils
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows.CMakeHintsView
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import com.jetbrains.cidr.toolchains.OSType

/**
 * Holds one package manager and one project, and keeps no process state of its own: every process
 * started through runner resolves its environment again when it runs.
 */
class VcpkgPackageManagerExecutor(
  val packageManager: VCPKGPackageManager,
  val project: Project
) {
  /**
   * Taken from the project's ManifestVCPKGService, so manifest install, remove and update, and the
   * vcpkg.json checks below, all go through this one manager.
   */
  val manifestManager: VcpkgManifestManager =
    ManifestVCPKGService.getInstance(project).manifestManager

  private val textUtils = VCPKGPackageManagerTextUtils()

  /**
   * True while the manifest manager holds a package list and false while that list is null;
   * installPackages reads it at call time to choose manifest or classic mode.
   */
  val isManifestMode: ObservableProperty<Boolean> =
    manifestManager.packages.isNotNull()

  /**
   * Bootstrap and vcpkg programs are resolved inside the builder's work directory, which must not
   * be null for them. git stays a bare name to be found on PATH. For example, a VCPKG builder with
   * work directory <root> gives <root>/vcpkg on a non-Windows host and <root>\vcpkg.exe on
   * Windows. The OS is supplied by the caller: either the environment's host machine or the
   * current machine.
   */
  private fun solveBuilderExe(osType: OSType, builder: ProcessCommandLineBuilder): String {
    return when (builder.commandLineType) {
      ProcessCommandLineType.BOOTSTRAP -> {
        val exe = if (osType == OSType.WIN) "bootstrap-vcpkg.bat" else "bootstrap-vcpkg.sh"
        builder.workDirectory!!.toPath().resolve(exe).toString()
      }
      ProcessCommandLineType.GIT -> {
        "git"
      }
      ProcessCommandLineType.VCPKG -> {
        val exe = if (osType == OSType.WIN) "vcpkg.exe" else "vcpkg"
        builder.workDirectory!!.toPath().resolve(exe).toString()
      }
    }
  }

  /**
   * Accepts MinGW, system Windows, MSVC and system Unix toolsets. Any other toolset is skipped
   * while runner looks for an environment. If no toolset qualifies, the command runs with no
   * toolchain environment at all.
   */
  private fun requirementsForToolchain(toolset: CPPToolSet): Boolean {
    return toolset.isMinGW || toolset.isSystemWindows || toolset.isMSVC || toolset.kind == CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET
  }

  /**
   * Builds a map from the command line's effective environment, combining PATH values with the
   * toolset's path separator under the PREPEND policy. VCPKG_FORCE_SYSTEM_BINARIES asks vcpkg to
   * use tools already on the system rather than its own. That is why the directories of the
   * environment's CMake and Ninja executables are put on PATH. Either one is skipped when the
   * environment has no such tool.
   */
  private fun setForcedCMakeNinjaEnvironmentVariables(generalCommandLine: GeneralCommandLine, cppEnvironment: CPPEnvironment): MutableMap<String, String> {
    return PathEnvVariableCombiningMap(generalCommandLine.effectiveEnvironment, cppEnvironment.toolSet.pathSeparator.getChar(), PathPolicy.PREPEND).apply {
      put("VCPKG_FORCE_SYSTEM_BINARIES", "1")
      cppEnvironment.cMake?.let { put("PATH", NioPathUtil.toNioPath(it.executable.parent).toString()) }
      cppEnvironment.ninja?.let { put("PATH", NioPathUtil.toNioPath(it.executable.parent).toString()) } // Order is important
    }
  }

  /**
   * Returns a function rather than running anything, so that one package manager operation can
   * start several processes, all tied to the same progress indicator. Each call resolves the
   * environment, creates the process, opens a console and blocks until the process ends.
   */
  fun runner(indicator: ProgressIndicator): (ProcessCommandLineBuilder) -> ProcessOutput = fun(builder: ProcessCommandLineBuilder): ProcessOutput {
    val h = run {
      // First choice is the environment of the first CMake profile whose toolset passes
      // requirementsForToolchain; profiles with no environment are skipped.
      val environment = CMakeWorkspace.getInstance(project).profileInfos.firstNotNullOfOrNull {
        if (it.environment?.let { toolset -> requirementsForToolchain(toolset.toolSet) } == true) it.environment else null
      } ?: CPPToolchains.getInstance().toolchains.find {
        requirementsForToolchain(it.toolSet)
      }?.let {
        CPPToolchains.createCPPEnvironment(project, CMakeWorkspace.getInstance(project).projectPath.toFile(), it.name, EnvironmentProblems(), false, null)
      }

      // With no usable environment, the current OS chooses the executable name and the process is
      // a local CapturingProcessHandler. Only the force flag can be set here, with no PATH
      // additions, and the work directory may be null, which is allowed only for git builders.
      if (environment == null) {
        CapturingProcessHandler(
          GeneralCommandLine()
            .withExePath(solveBuilderExe(OSType.getCurrent(), builder))
            .withParameters(builder.parameters)
            .withWorkDirectory(builder.workDirectory)
            .withEnvironment(if (builder.isForcedNinjaCMake) mapOf(Pair("VCPKG_FORCE_SYSTEM_BINARIES", "1")) else mapOf())
        )
      } else {
        // Uses the OS of the environment's host machine instead of OSType.getCurrent(), so the
        // .exe or .bat suffix matches where the toolchain runs.
        val exe = solveBuilderExe(environment.hostMachine.osType, builder)
        val commandLine = CPPBuildUtil.buildCommandLine(
          environment,
          exe,
          builder.workDirectory!!.toPath(),
          builder.parameters,
          true,
          emptyMap(),
          false
        )

        // When forced, the whole effective environment, with the flag and the tool directories
        // added, is applied. Otherwise an empty map leaves the built environment unchanged.
        commandLine.withEnvironment(
          if (builder.isForcedNinjaCMake) setForcedCMakeNinjaEnvironmentVariables(commandLine, environment) else mapOf()
        )

        // The process is created through the environment's host machine rather than as a local
        // CapturingProcessHandler.
        environment.hostMachine.createProcess(
          commandLine,
          true,
          false
        )
      }
    }.also { p ->
      builder.processListeners.forEach { l -> p.addProcessListener(l) }
    }

    // runner is called from background tasks, and the console is a UI component, so it is created
    // through invokeAndWaitIfNeeded and the call waits for it. By this point the builder's process
    // listeners are already attached to the handler.
    val console: VcpkgConsoleViewImpl = invokeAndWaitIfNeeded {
      val console = VcpkgPackageManagerExecutorRunnerConsole(this)
      console
    }
    val commandLine = h.commandLine
    console.printCommandLine(commandLine)
    console.attachToProcess(h)
    // Lets the console relate its output to the builder that produced this process.
    console.linkCommandLine(builder)
    // Blocks under the indicator until the process finishes; a builder with no timeout passes 0.
    return CidrRunProcessUtil.runProcess(h, indicator, builder.timeMilliseconds ?: 0)
  }

  /**
   * Offers edit actions only while vcpkg.json is edited by hand. The actions from onEdit are
   * returned when automatic editing is off and the manifest manager reports that the conditions
   * built from the task result call for a change. Otherwise the list is empty. The remove and
   * upgrade tasks pass this as onSuccess, so the actions end up on their success notification.
   */
  private fun <T> isEditVcpkg(
    additionalConditions: (T) -> List<(ObjectNode) -> Boolean>,
    onEdit: (T) -> List<AnAction>
  ): (T) -> List<AnAction> =
    {
      if (!VCPKGProjectSettings.getInstance(project).isAutomaticEditVcpkgJson && manifestManager.checkForUpdate(additionalConditions(it))) {
        onEdit(it)
      } else {
        emptyList()
      }
    }

  /**
   * Only a failure notification is chained; on success the Boolean result is left to whoever runs
   * the task.
   */
  fun startPackageManager(): CallerEngineBackgroundTask<Boolean> {
    val task =
      CallerEngineBackgroundTask(
        project = project,
        indicatorLabel = PackageManagerBundle.message("vcpkg.toolwindow.task.start.package.manager"),
        executor = { progressIndicator -> packageManager.start(runner(progressIndicator)) }
      )

    return task.addFailedChainNotification(VcpkgPackageManagerExecutorStartPackageManagerFailure)
  }

  /**
   * notificationOnSuccessful goes to the success link together with this executor; failures get
   * the same description-output wrapper as the other classic tasks.
   */
  fun installedPackagesListClassic(
    notificationOnSuccessful: Boolean = false
  ): CallerEngineBackgroundTask<List<VCPKGTripletDescriptionPackage>> {
    val task = CallerEngineBackgroundTask(
      project = project,
      indicatorLabel = PackageManagerBundle.message("vcpkg.indicator.task.label.installed.find"),
      executor = { indicator: CallEngineProgressIndicator -> packageManager.installedList(runner(indicator)) }
    ).addSuccessfulChainLink(VcpkgPackageManagerExecutorInstalledSuccess(notificationOnSuccessful, this))

    // Every classic task is finished with this failure wrapper. Links chained after it, as in the
    // upgrade methods, attach to the wrapped task.
    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(task, packageManager.name, VcpkgPackageManagerExecutorInstalledFailure)
  }

  /**
   * Searches by queryString and hands the found packages to callable through the success link.
   * query reuses this with a fixed result handler.
   */
  fun futureQuery(
    queryString: String,
    callable: (List<VCPKGDescriptionPackage>) -> Unit
  ): CallerEngineBackgroundTask<List<VCPKGDescriptionPackage>> {
    val task = CallerEngineBackgroundTask(
      project = project,
      indicatorLabel = PackageManagerBundle.message("vcpkg.indicator.task.label.search.package"),
      executor = { indicator -> packageManager.query(queryString, runner(indicator)) }
    ).addSuccessfulChainLink(VcpkgPackageManagerExecutorFutureQuerySuccess(callable))

    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(task, packageManager.name, VcpkgPackageManagerExecutorFutureQueryFailure)
  }

  fun query(queryString: String): CallerEngineBackgroundTask<List<VCPKGDescriptionPackage>> {
    return futureQuery(queryString, VcpkgPackageManagerExecutorQueryResult)
  }

  /**
   * Same indicator label as the search, but fetches every package and chains no success link, so
   * callers read the list from the returned task.
   */
  fun reloadAllPackages(): CallerEngineBackgroundTask<List<VCPKGDescriptionPackage>> {
    val t = CallerEngineBackgroundTask(
      project = project,
      indicatorLabel = PackageManagerBundle.message("vcpkg.indicator.task.label.search.package"),
      executor = { indicator -> packageManager.allPackages(runner(indicator)) }
    )
    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(t, packageManager.name, VcpkgPackageManagerExecutorReloadAllFailure)
  }

  fun installPackageClassic(
    pkgs: List<DisplayableDependencyPackage>
  ): CallerEngineBackgroundTask<Pair<List<VCPKGTripletPackage>, String>> {
    // The indicator label names only the first package; an empty list gives an empty name.
    val task = CallerEngineBackgroundTask(
      project = project,
      indicatorLabel = PackageManagerBundle.message("vcpkg.indicator.task.label.install.package", pkgs.firstOrNull()?.name ?: ""),
      executor = { indicator: CallEngineProgressIndicator ->
        packageManager.installPackage(pkgs, indicator, runner = runner(indicator))
      }
    )
      .addSuccessfullyChainNotification(
        { status: CallEngineStatus<Pair<List<VCPKGTripletPackage>, String>> ->
          PackageManagerBundle.message(
            "vcpkg.toolwindow.task.install.successful.top",
            textUtils.getListOfPackagesOnOutput(status.result!!.first, VcpkgPackageManagerExecutorInstallLabel, VcpkgPackageManagerExecutorInstallItem(pkgs))
          )
        },
        notify = { status: CallEngineStatus<Pair<List<VCPKGTripletPackage>, String>>, notification: Notification ->
          if (status.result!!.second.isNotBlank()) {
            // The second part of the result is hint text. When it is not blank, the notification
            // gets an action that shows it in the CMake hints view.
            notification.addAction(CMakeHintsView.CMakeHintsViewAction(status.result!!.second, project))
          }
          if (
            !VCPKGProjectSettings.getInstance(project).isAutomaticEditVcpkgJson
            && manifestManager.checkForUpdate(listOf(manifestManager.packagesCanBeAdded(pkgs)))
          ) {
            // With automatic editing off and the manifest manager agreeing the packages can be
            // added, the user may insert them into vcpkg.json together with the hint text.
            notification.addAction(InsertToVcpkgJsonAction(this, pkgs, status.result!!.second))
          }
        }
      )
      .addSuccessfulChainLink(VcpkgPackageManagerExecutorInstallChain(this, pkgs))

    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(task, packageManager.name, VcpkgPackageManagerExecutorInstallFailure)
  }

  /**
   * Removal reaches vcpkg.json by one of two paths, chosen by the same setting: an offered action
   * when automatic editing is off, or a direct edit after success when it is on.
   */
  fun removePackageClassic(pkgs: List<DisplayableDependencyPackage>, recursive: Boolean): CallerEngineBackgroundTask<List<PackageNameWithTriplet>> {
    val t = with(VCPKGPackageManagerContentUtils) {
      CallerEngineBackgroundTask(
        project = project,
        indicatorLabel = PackageManagerBundle.message("vcpkg.indicator.task.label.remove.package", pkgs.firstOrNull()?.name ?: ""),
        executor = { indicator ->
          packageManager.removePackage(pkgs, recursive, runner(indicator))
        }
      ).addListSuccessfulResultWithCounting(
        project = project,
        onSuccess = isEditVcpkg<List<PackageNameWithTriplet>>(
          { listOf(manifestManager.packagesCanBeDeleted(pkgs)) },
          { listOf(RemoveFromVcpkgJsonAction(this@VcpkgPackageManagerExecutor, pkgs)) }
        ),
        resultMsg = PackageManagerBundle.message("vcpkg.toolwindow.task.remove.successful.no.packages"),
        successMsg = { packages: List<PackageNameWithTriplet> ->
          PackageManagerBundle.message(
            "vcpkg.toolwindow.task.remove.successful.top",
            textUtils.getListOfPackagesOnOutput(packages, VcpkgPackageManagerExecutorRemoveLabel, VcpkgPackageManagerExecutorRemoveItem(pkgs))
          )
        }
      )
    }.addSuccessfulChainLink(
      { status: CallEngineStatus<List<PackageNameWithTriplet>> ->
        if(VCPKGProjectSettings.getInstance(project).isAutomaticEditVcpkgJson)
          // Automatic case: with automatic editing on, isEditVcpkg yields no action, so the
          // removed packages are taken out of vcpkg.json directly.
          RemoveFromVcpkgJsonAction(this, pkgs).run()
      },
    )

    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(t, packageManager.name, VcpkgPackageManagerExecutorRemoveFailure)
  }

  /**
   * In the edit check, the upgraded result from the task is tested against the manifest and handed
   * to UpgradeBaselineAction; the requested list is not.
   */
  fun upgradePackageClassic(pkg: List<DisplayableDependencyPackage>): CallerEngineBackgroundTask<List<VCPKGTripletPackage>> {
    val t = with(VCPKGPackageManagerContentUtils) {
      CallerEngineBackgroundTask(
        project = project,
        indicatorLabel = PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.packages"),
        executor = { indicator -> packageManager.upgradePackages(pkg, runner(indicator)) }
      ).addListSuccessfulResultWithCounting(
        project = project,
        onSuccess = isEditVcpkg<List<VCPKGTripletPackage>>(
          { listOf(manifestManager.packagesCanBeUpdated(it)) },
          { listOf(UpgradeBaselineAction(this@VcpkgPackageManagerExecutor, it)) }
        ),
        resultMsg = PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful.no.packages"),
        successMsg = { packages: List<VCPKGTripletPackage> ->
          PackageManagerBundle.message(
            "vcpkg.toolwindow.task.upgrade.successful",
            textUtils.getListOfPackagesOnOutput(packages, VcpkgPackageManagerExecutorUpgradeLabel, VcpkgPackageManagerExecutorUpgradeItem(pkg))
          )
        }
      )
    }.addSuccessfulChainLink(VcpkgPackageManagerExecutorUpgradeChain(this))

    // A further success link, added after the failure wrapper, starts updateManager without a
    // notification, so update information is gathered again after every successful upgrade.
    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(t, packageManager.name, VcpkgPackageManagerExecutorUpgradeFailure)
      .addSuccessfulChainLink({ updateManager(false).invoke() })
  }

  /**
   * With showNotification false, the counting notification is skipped, as in the calls made after
   * upgrades. Failures are still reported through the wrapper.
   */
  fun updateManager(showNotification: Boolean = true):
    CallerEngineBackgroundTask<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> {
    val updateTask = CallerEngineBackgroundTask(
      project = project,
      indicatorLabel = PackageManagerBundle.message("vcpkg.toolwindow.task.update.packages"),
      executor = { indicator -> packageManager.updateManager(runner(indicator)) }
    )
    val updateTwc =
      if (showNotification) {
        with(VCPKGPackageManagerContentUtils) {
          updateTask.addListSuccessfulResultWithCounting(
            project = updateTask.project,
            resultMsg = PackageManagerBundle.message("vcpkg.toolwindow.task.update.successful.no.packages"),
            successMsg = { packages: List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>> ->
              PackageManagerBundle.message(
                "vcpkg.toolwindow.task.update.successful",
                textUtils.getPackagesWithUpdate(packages)
              )
            }
          )
        }
      } else {
        updateTask
      }

    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(updateTwc, packageManager.name, VcpkgPackageManagerExecutorUpdateManagerFailure)
  }

  /**
   * Like upgradePackageClassic, but with no package list: the package manager decides what to
   * upgrade, and the success text uses only a label formatter.
   */
  fun upgradeManager(): CallerEngineBackgroundTask<List<VCPKGTripletPackage>> {
    val t = with(VCPKGPackageManagerContentUtils) {
      CallerEngineBackgroundTask(
        project = project,
        indicatorLabel = PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.packages"),
        executor = { indicator -> packageManager.upgradeManager(runner(indicator)) }
      ).addListSuccessfulResultWithCounting(
        project = project,
        onSuccess = isEditVcpkg<List<VCPKGTripletPackage>>(
          { listOf(manifestManager.packagesCanBeUpdated(it)) },
          { listOf(UpgradeBaselineAction(this@VcpkgPackageManagerExecutor, it)) }
        ),
        resultMsg = PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.successful.no.packages"),
        successMsg = { packages: List<VCPKGTripletPackage> ->
          PackageManagerBundle.message(
            "vcpkg.toolwindow.task.upgrade.successful",
            textUtils.getListOfPackagesOnOutput(packages, VcpkgPackageManagerExecutorUpgradeManagerLabel)
          )
        }
      )
    }.addSuccessfulChainLink(VcpkgPackageManagerExecutorUpgradeManagerChain(this))

    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(t, packageManager.name, VcpkgPackageManagerExecutorUpgradeManagerFailure)
      .addSuccessfulChainLink({ updateManager(false).invoke() })
  }

  /**
   * A true result shows the information message. False or a null result shows the warning message.
   * The failure link expects status.problem to be set.
   */
  fun checkForUpdate(): CallerEngineBackgroundTask<Boolean> {
    return CallerEngineBackgroundTask(
      project = project,
      indicatorLabel = PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.label"),
      executor = { indicator: CallEngineProgressIndicator -> packageManager.checkForUpdate(indicator, runner(indicator)) }
    )
      .addSuccessfulChainLink({ status: CallEngineStatus<Boolean> ->
        if (status.result == true) {
          PackageManagerUtils.makeNotification(
            project,
            PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.successful.updated"),
            NotificationType.INFORMATION
          )
        } else {
          PackageManagerUtils.makeNotification(
            project,
            PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.successful.can.be.updated"),
            NotificationType.WARNING
          )
        }
      })
      .addFailedChainLink({ status: CallEngineStatus<Boolean> ->
        PackageManagerUtils.makeNotification(
          project,
          PackageManagerBundle.message("vcpkg.toolwindow.task.check.for.update.failed", status.problem!!),
          NotificationType.ERROR
        )
      })
  }

  /**
   * Updates the vcpkg git repository; success only posts a fixed notification.
   */
  fun updateGitRepository(): CallerEngineBackgroundTask<Unit> {
    val t = CallerEngineBackgroundTask(
      project = project,
      indicatorLabel = PackageManagerBundle.message("vcpkg.toolwindow.task.update.git.repository"),
      executor = { indicator -> packageManager.updateGitRepository(indicator, runner(indicator)) }
    ).addSuccessfullyChainNotification(VcpkgPackageManagerExecutorUpdateGitSuccess)

    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(t, packageManager.name, VcpkgPackageManagerExecutorUpdateGitFailure)
  }

  /**
   * Runs the git update first and joins the rest of the work to it with plus, using the same
   * indicator; a git failure has its problem rewritten by withTransformProblem. The extractor
   * takes the list of updates out of the combined result, and that list is what gets counted and
   * formatted.
   */
  fun gitAndVcpkgUpdate(): CallerEngineBackgroundTask<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> {
    val t = with(VCPKGPackageManagerContentUtils) {
      CallerEngineBackgroundTask(
        project = project,
        indicatorLabel = PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.update"),
        executor = { indicator -> packageManager
          .updateGitRepository(indicator, runner(indicator))
          .withTransformProblem(VcpkgPackageManagerExecutorGitUpdateProblem)
          .plus(VcpkgPackageManagerExecutorGitUpdateRest(this@VcpkgPackageManagerExecutor, indicator))
        }
      ).addListSuccessfulResultWithCountingWithExtractor(
        project = project,
        extractor = VcpkgPackageManagerExecutorGitUpdateExtractor,
        resultMsg = PackageManagerBundle.message("vcpkg.toolwindow.task.update.successful.no.packages"),
        successMsg = { packages: List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>> ->
          PackageManagerBundle.message(
            "vcpkg.toolwindow.task.git.update.and.vcpkg.update.successful",
            textUtils.getPackagesWithUpdate(packages)
          )
        }
      )
    }
    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(t, packageManager.name, VcpkgPackageManagerExecutorGitUpdateFailure)
  }

  /**
   * Same git-first chain as gitAndVcpkgUpdate, ending with an upgrade. packagesCanBeUpdated takes
   * description packages, so each upgraded package is rebuilt from its name and vcpkg version with
   * an empty description just for that check.
   */
  fun gitAndVcpkgUpgrade(): CallerEngineBackgroundTask<List<VCPKGTripletPackage>> {
    val t = with(VCPKGPackageManagerContentUtils) {
      CallerEngineBackgroundTask(
        project = project,
        indicatorLabel = PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade"),
        executor = { indicator -> packageManager
          .updateGitRepository(indicator, runner(indicator))
          .withTransformProblem(VcpkgPackageManagerExecutorGitUpgradeProblem)
          .plus(VcpkgPackageManagerExecutorGitUpgradeRest(this@VcpkgPackageManagerExecutor, indicator))
        }
      ).addListSuccessfulResultWithCountingWithExtractor(
        project = project,
        extractor = VcpkgPackageManagerExecutorGitUpgradeExtractor,
        onSuccess = isEditVcpkg<List<VCPKGTripletPackage>>(
          { listOf(manifestManager.packagesCanBeUpdated(it.map { pkg ->
            VCPKGDescriptionPackage(pkg.name, pkg.vcpkgVersion, "")
          })) },
          { listOf(UpgradeBaselineAction(this@VcpkgPackageManagerExecutor, it)) }
        ),
        resultMsg = PackageManagerBundle.message("vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.successful.no.packages"),
        successMsg = { packages: List<VCPKGTripletPackage> ->
          PackageManagerBundle.message(
            "vcpkg.toolwindow.task.git.update.and.vcpkg.upgrade.successful",
            textUtils.getListOfPackagesOnOutput(packages, VcpkgPackageManagerExecutorGitUpgradeLabel)
          )
        }
      )
    }.addSuccessfulChainLink(VcpkgPackageManagerExecutorGitUpgradeChain(this))
    return VCPKGPackageManagerContentUtils.addFailedPairDescriptionOutputAction(t, packageManager.name, VcpkgPackageManagerExecutorGitUpgradeFailure)
  }

  fun installPackagesManifest(
    pkgs: List<DisplayableDependencyPackage>
  ): CallerEngineBackgroundTask<Unit> {
    // Plain manifest install carries no hints, so each package is paired with a null hint.
    return installPackagesManifestWithHints(pkgs.map { Pair(it, null) })
  }

  fun installPackagesManifestWithHints(
    pkgsWithHints: List<Pair<DisplayableDependencyPackage, String?>>
  ): CallerEngineBackgroundTask<Unit> {
    // The manifest manager builds the task itself; this only adds the success and failure
    // notifications, with no description-output wrapper as in classic mode.
    val t = manifestManager.install(pkgsWithHints).addSuccessfullyChainNotification(VcpkgPackageManagerExecutorInstallManifestSuccess)
    return t.addFailedChainNotification(VcpkgPackageManagerExecutorInstallManifestFailure)
  }

  fun removePackagesManifest(
    pkgs: List<DisplayableDependencyPackage>
  ): CallerEngineBackgroundTask<Unit> {
    val t = manifestManager.remove(pkgs).addSuccessfullyChainNotification(VcpkgPackageManagerExecutorRemoveManifestSuccess)
    return t.addFailedChainNotification(VcpkgPackageManagerExecutorRemoveManifestFailure)
  }

  fun updatePackagesManifest(
    pkgs: List<DisplayableDependencyPackage>
  ): CallerEngineBackgroundTask<Unit> {
    val t = manifestManager.update(pkgs).addSuccessfullyChainNotification(VcpkgPackageManagerExecutorUpdateManifestSuccess)
    return t.addFailedChainNotification(VcpkgPackageManagerExecutorUpdateManifestFailure)
  }

  /**
   * isManifestMode is read once when this is called, and the task is chosen then. The result is
   * star-projected because the two branches return tasks with different result types.
   */
  fun installPackages(pkgs: List<DisplayableDependencyPackage>): CallerEngineBackgroundTask<*> {
    return if (isManifestMode.get()) {
      installPackagesManifest(pkgs)
    } else {
      installPackageClassic(pkgs)
    }
  }
}
