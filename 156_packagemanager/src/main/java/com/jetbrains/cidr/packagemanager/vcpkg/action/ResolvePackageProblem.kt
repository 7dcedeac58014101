/*
 * Builds an inline fix for a vcpkg package problem: a one-line label naming what will be installed
 * and which vcpkg will do it, plus an action that carries out the whole fix. The action is a chain
 * of closures. It picks an existing package manager or opens a window to create one, then looks up
 * the named packages in the background. It installs a single match directly or opens a
 * multi-package window for the rest. Last, it adds the manager to profiles, sets the active
 * toolchain and handles MinGW triplets and an optional CMake reload. Each later step runs only
 * from the success callback of the step before it.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.action

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle.message
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils.ProfilePackageManagerInfo
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.InstallMultiplePackageWindowVcpkg
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder.InlineSolveOfProblem
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder.TypeOfPackageProblem
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.vcpkg.utils.VcpkgTripletUtils
import com.jetbrains.cidr.packagemanager.vcpkg.windows.AddVcpkgForcedMinGWTripletsCMake
import com.jetbrains.cidr.packagemanager.vcpkg.windows.NewVcpkgPackageManagerWindow
import org.jetbrains.annotations.Nls

/**
 * solves holds package names to look up; when it is empty, toAction returns null and no fix is
 * offered.
 */
class ResolvePackageProblem(
  val project: Project,
  private val usedPackageManager: VcpkgPackageManagerExecutor?,
  val problem: TypeOfPackageProblem,
  private val solves: List<String>,
  private val whyGetProblem: @Nls String?,
  private val isReloadCMake: Boolean
) {

    fun toAction(): InlineSolveOfProblem? {
        // When isReloadCMake is false this stays null, so the later steps skip the CMake reload.
        val reloadCMakeAction: (() -> Unit)? = if (isReloadCMake) {
            { ReloadCMakeAfterVcpkgInstallAction(project).run() }
        }
        else {
            null
        }

        // With a profile, the reload is handed to makeMinGWIfNeeded to run as part of that step;
        // with no profile, the reload, if any, runs directly.
        val addMinGWTripletsAction = { forcedTriplet: String? ->
            problem.profile?.let {
                AddVcpkgForcedMinGWTripletsCMake.makeMinGWIfNeeded(project, forcedTriplet, it, reloadCMakeAction)
            } ?: reloadCMakeAction?.invoke()
        }

        // Order matters: the manager is added to the selected profiles first, then the problem's
        // profile gets it as its active toolchain, and only then are MinGW triplets and the reload
        // handled.
        val addToolchainAction =
            { executor: VcpkgPackageManagerExecutor,
              includedProfiles: List<ProfilePackageManagerInfo>,
              forcedTriplet: String? ->
                NewVcpkgPackageManagerWindow.addPackageManagerToSelectedProfilesAction(project)
                    .invoke(executor, includedProfiles)

                problem.profile?.also {
                    PackageManagerUtils.setActiveToolchain(project, it, executor.packageManager.path)
                }
                addMinGWTripletsAction(forcedTriplet)
            }

        // The non-empty branch resolves the names in solves to packages on a background task,
        // dropping names that yield null.
        val installPackageAction: (VcpkgPackageManagerExecutor, List<ProfilePackageManagerInfo>) -> Unit
                = if (solves.isEmpty()) {
            { executor, includedProfiles ->
                addToolchainAction(executor, includedProfiles, null)
            }
        }
        else {
            { executor, includedProfiles ->
                TaskBuilder(project,
                    message("toolwindow.install.multiply.window.task.find.packages"),
                    { indicator ->
                        executor.packageManager.getPackagesByNames(indicator, solves, executor.runner(indicator))
                    }
                )
                    .onSuccess { successComputedFromBackground ->
                        val packages = successComputedFromBackground.result.filterNotNull()
                        // The triplet is guessed once from the problem's profile and reused for
                        // both the install and the MinGW step, so the two agree.
                        val forcedTriplet =
                            VcpkgTripletUtils.guessTripletFromContext(successComputedFromBackground.project, problem.profile)
                        // Exactly one found package is installed directly; zero or several go to
                        // the window, e.g. solves ["fmt","zlib"] with both found gives size 2 and
                        // opens the window.
                        if (packages.size == 1) {
                            executor.installPackages(packages, forcedTriplet)
                                .onSuccess {
                                    // The resolve event is logged only after the install succeeds,
                                    // before the toolchain is set up.
                                    problem.onResolveEvent?.log(it.project)

                                    addToolchainAction(executor, includedProfiles, forcedTriplet)
                                }
                                .launchBackgroundEngineTask()
                        }
                        else {
                            // The window is a Swing dialog, so it is built and shown on the event
                            // dispatch thread.
                            runInEdt {
                                InstallMultiplePackageWindowVcpkg(
                                    successComputedFromBackground.project,
                                    executor,
                                    packages,
                                    forcedTriplet,
                                    problem
                                ) { installedExecutor ->
                                    addToolchainAction(installedExecutor, includedProfiles, forcedTriplet)
                                }.show()
                            }
                        }
                    }
                    .onFailure {
                        // On lookup failure only the error is shown; no install or toolchain step
                        // runs.
                        it.showError(message("toolwindow.install.multiply.window.task.find.packages.failed", it.problem.shortError))
                    }
                    .launchBackgroundEngineTask()
            }
        }

        // Without a known manager, the new-vcpkg window calls installPackageAction with the
        // executor and profiles it creates; with one, no extra profiles are passed.
        val installPackageManagerAction: () -> Unit
                = if (usedPackageManager == null) {
            { NewVcpkgPackageManagerWindow(project, installPackageAction).show() }
        }
        else {
            { installPackageAction(usedPackageManager, listOf()) }
        }

        val installPackageText =
            when (solves.size) {
                // Returning here, after the closures are built, means none of them is ever used
                // when solves is empty.
                0 -> return null
                1 -> message("toolwindow.problem.solve.part.package.install.one", solves.first())
                else -> message("toolwindow.problem.solve.part.package.install.many")
            }

        val bridge = message("toolwindow.problem.solve.part.bridge")
        val installActionText = if (usedPackageManager != null) {
            message("toolwindow.problem.solve.part.package.manager.use.existed", usedPackageManager.packageManager.name)
        }
        else {
            message("toolwindow.problem.solve.part.package.manager.install.new.vcpkg")
        }

        // The label joins three localized parts with spaces; the description puts the reason, if
        // any, on a line above it.
        val resultText = "$installPackageText $bridge $installActionText"
        val resultDescription = if (whyGetProblem != null) "$whyGetProblem\n$resultText" else resultText

        return InlineSolveOfProblem(resultText, resultDescription, installPackageManagerAction)
    }
}
