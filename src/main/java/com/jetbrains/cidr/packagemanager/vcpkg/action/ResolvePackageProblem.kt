/*
 * Turns one package problem and its resolved package names into an inline fix made of a label, a
 * description and a runner. The runner either uses the given vcpkg executor or first lets the user
 * create a new vcpkg. It then looks up the packages, installs a single match directly or lets the
 * user pick among several. Finally it points the profile's toolchain at that vcpkg, applying MinGW
 * triplet settings and reloading CMake as configured.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.action

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineContextUtils.Companion.showError
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.InstallMultiplePackageWindowVcpkg
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder
import com.jetbrains.cidr.packagemanager.vcpkg.utils.VcpkgTripletUtils
import com.jetbrains.cidr.packagemanager.vcpkg.windows.AddVcpkgForcedMinGWTripletsCMake
import com.jetbrains.cidr.packagemanager.vcpkg.windows.NewVCPKGPackageManagerWindow

class ResolvePackageProblem(
  val project: Project,
  private val usedPackageManager: VcpkgPackageManagerExecutor?,
  val problem: PackageProblemFinder.TypeOfPackageProblem,
  private val solves: List<String>,
  private val whyGetProblem: String?,
  private val isReloadCMake: Boolean,
) {
  fun toAction(): PackageProblemFinder.InlineSolveOfProblem? {
    // Null when no reload was requested, so later steps can call it with ?.invoke or pass it on
    // unchanged.
    val runReloadCmake = if (isReloadCMake) { { ReloadCMakeAfterVcpkgInstallAction(project).run() } } else { null }
    val addToolchain = { forcedTriplet: String? ->
      val currentProfile = problem.getProfile()
      if (currentProfile != null) {
        // Receives both the forced triplet and the reload callback; the else branch, used when the
        // problem has no profile, only reloads.
        AddVcpkgForcedMinGWTripletsCMake.makeMinGWIfNeeded(project, forcedTriplet, currentProfile, runReloadCmake)
      }
      else {
        runReloadCmake?.invoke()
      }
    }
    // Final step after installing: register the manager with the chosen profiles, make its
    // toolchain the profile's active one, then apply the toolchain settings and reload.
    val installSelectedPackages = { executor: VcpkgPackageManagerExecutor, addToSelectedProfiles: () -> Unit, forcedTriplet: String? ->
      addToSelectedProfiles()
      problem.getProfile()?.let { config -> PackageManagerUtils.setActiveToolchain(project, config, executor.packageManager.path) }
      addToolchain(forcedTriplet)
      Unit
    }
    val runWindow = { executor: VcpkgPackageManagerExecutor, addToSelectedProfiles: () -> Unit ->
      if (solves.size == 0) {
        installSelectedPackages(executor, addToSelectedProfiles, null)
      }
      else {
        CallerEngineBackgroundTask.launchBackgroundEngineTask(
          TaskBuilder.taskBuilder(
            project,
            PackageManagerBundle.message("toolwindow.install.multiply.window.task.find.packages")
          )
            .task { task -> executor.packageManager.getPackagesByNames(task, solves, executor.runner(task)) }
            .onSuccess getNames@{
              // Names the manager does not know come back as null and are dropped here.
              val foundPackages = result.filterNotNull()
              // The same guessed triplet is passed to the install and to the toolchain step, so
              // both use one triplet.
              val forcedTriplet = VcpkgTripletUtils.guessTripletFromContext(this@getNames.project, this@ResolvePackageProblem.problem.getProfile())
              // Exactly one match installs at once without asking. Zero or several matches go to
              // the selection window; for example, three found packages let the user choose among
              // those three.
              if (foundPackages.size == 1) {
                CallerEngineBackgroundTask.launchBackgroundEngineTask(
                  executor.installPackages(foundPackages, forcedTriplet).onSuccess install@{
                    // The resolve event is logged only after the install succeeds, before the
                    // toolchain is configured.
                    this@ResolvePackageProblem.problem.getOnResolveEvent()?.log(this@install.project)
                    installSelectedPackages(executor, addToSelectedProfiles, forcedTriplet)
                  }
                )
              }
              else {
                // runInEdt moves the window's creation and display onto the event dispatch thread,
                // where Swing UI has to be created.
                runInEdt {
                  val window = InstallMultiplePackageWindowVcpkg(
                    this@getNames.project, executor, foundPackages, forcedTriplet,
                    this@ResolvePackageProblem.problem
                  ) { executorWindow -> installSelectedPackages(executorWindow, addToSelectedProfiles, forcedTriplet) }
                  window.show()
                }
              }
            }
            .onFailure {
              // The failure message identifies the problem by its short error text.
              showError(
                PackageManagerBundle.message("toolwindow.install.multiply.window.task.find.packages.failed", this.problem.shortError)
              )
            }
        )
      }
    }

    // Without an executor, the runner first shows the new-vcpkg window. Its callback supplies the
    // new executor and a step that adds it to the chosen profiles. With an existing executor, that
    // step is a no-op.
    val packageManagerRunner = if (usedPackageManager == null) {
      { -> NewVCPKGPackageManagerWindow(project) { (executor, addToProfiles) -> runWindow(executor, addToProfiles) }.show() }
    }
    else {
      { -> runWindow(usedPackageManager) {} }
    }

    val packageManagerType = if (usedPackageManager != null) {
      PackageManagerBundle.message("toolwindow.problem.solve.part.package.manager.use.existed", usedPackageManager.packageManager.name)
    }
    else {
      PackageManagerBundle.message("toolwindow.problem.solve.part.package.manager.install.new.vcpkg")
    }

    // With no package names there is nothing to install, so no fix is offered and callers drop the
    // null.
    val packageName = when (solves.size) {
      0 -> return null
      1 -> PackageManagerBundle.message("toolwindow.problem.solve.part.package.install.one", solves.first())
      else -> PackageManagerBundle.message("toolwindow.problem.solve.part.package.install.many")
    }

    val bridge = PackageManagerBundle.message("toolwindow.problem.solve.part.bridge")
    val actionPhrase = "${packageName} ${bridge} ${packageManagerType}"
    // When a reason is given, it becomes the first line of the description above the action
    // phrase; otherwise the description equals the phrase.
    val resolveDescription = whyGetProblem?.let { "$whyGetProblem\n$actionPhrase" }
                             ?: actionPhrase
    return PackageProblemFinder.InlineSolveOfProblem(actionPhrase, resolveDescription, packageManagerRunner)
  }
}
