/*
 * Turns a missing-package problem (a C++ include or a failed CMake package lookup) into a list of
 * inline fixes, each with a label, a tooltip and an action. resolveProblem takes the active
 * toolchain of the problem's CMake profile and matches it to a registered VCPKG package manager.
 * With a match it offers installing the needed packages there; without one it offers installing a
 * new manager or switching to any registered one. Each action looks up the packages and the target
 * triplet in a background task, then installs one package directly or opens a window to install
 * several. The problem's profile must be set before resolveProblem is called.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder

import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.cmake.model.CMakeCacheFile
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.MinGW
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineProgressIndicator
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.components.PackageManagerContents
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.VCPKGPackageManagerContentWrap
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.utils.CacheDependencyFailedHolder
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows.EditVCPKGPackageManagerWindow
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows.NewVCPKGPackageManagerWindow
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils.Companion.getActiveToolchain
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils.Companion.makeNotification
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils.Companion.setActiveToolchain
import java.nio.charset.StandardCharsets

/**
 * The instance holds a resolver from problems to package names, so fixes can only be offered by an
 * instance; the install helpers live in the companion and need no instance state.
 */
class PackageProblemFinder {
    /**
     * resolve(problem) returns the list of package names that would fix the problem, or null; null
     * makes resolveProblemInType return no fixes.
     */
    private val cacheDependencyFailed = CacheDependencyFailedHolder()

    companion object {
        // Finds the VCPKG_TARGET_TRIPLET for the problem's profile, or returns null when the
        // triplet is unknown. It reads the loaded CMake model first, then CMakeCache.txt. As a
        // last resort it returns a fixed MinGW triplet. It may read a file from disk, so it must
        // run off the UI thread. A null profile gives null at once.
        @RequiresBackgroundThread
        private fun getTriplet(
            project: Project,
            problem: TypeOfPackageProblem
        ): String? {
            val profileInfo = problem.profile ?: return null
            val generationDir = profileInfo.generationDir
            val workspace = CMakeWorkspace.getInstance(project)
            val modelConfigurationData = workspace.modelConfigurationData
            // Profiles are matched by name; if none matches, indexOfFirst gives -1, getOrNull(-1)
            // gives null, and the cache file on disk is read instead.
            val indexOfProfile = workspace.profileInfos.indexOfFirst {
                it.profile.name == profileInfo.profile.name
            }
            // modelConfigurationData is read by the same index as profileInfos, so the two lists
            // are treated as parallel.
            val data = modelConfigurationData.getOrNull(indexOfProfile)
            if (data == null) { // no loaded model for this profile: read the triplet from CMakeCache.txt
                // The cache file sits in the profile's generation directory and is read as UTF-8;
                // when the variable is absent, the MinGW check below still runs.
                val cacheFile = CMakeCacheFile(generationDir.resolve("CMakeCache.txt"), StandardCharsets.UTF_8.name())
                val variable = cacheFile.getVariable("VCPKG_TARGET_TRIPLET")
                if (variable != null) {
                    return variable.value
                }
            } else {
                val variable = data.cacheConfigurator.findVariable("VCPKG_TARGET_TRIPLET")
                if (variable != null) {
                    return variable.value
                }
            }
            // Only reached when neither the model nor the cache file defines the triplet.
            if (profileInfo.environment?.isMinGW == true) {
                val toolSet = profileInfo.environment?.toolSet as MinGW?
                val homePath = toolSet?.homePath
                val bundledPath = MinGW.getBundledPath()
                // The fallback triplet applies only to the bundled MinGW. The absolute bundled
                // path is compared as a string with the toolset home, so a MinGW at any other home
                // path leaves the triplet null.
                if (homePath == bundledPath.toAbsolutePath().toString()) {
                    return "x64-mingw-dynamic"
                }
            }
            return null
        }

        // Looks up the given names in the manager's repository through a runner built from a new
        // executor. On success it returns the lookup list paired with the profile's triplet.
        // Entries in the list can be null, and callers treat a null entry as a package that was
        // not found. The triplet is computed only after a successful lookup. It runs on a
        // background thread.
        @RequiresBackgroundThread
        internal fun getPackageNamesWithTriplet(
            project: Project,
            packageManager: VCPKGPackageManager,
            problem: TypeOfPackageProblem,
            indicator: CallEngineProgressIndicator,
            names: List<String>
        ): CallEngineStatus<Pair<List<DisplayableDependencyPackage?>, String?>> {
            val namesResult = packageManager.getPackagesByNames(
                indicator,
                names,
                packageManager.createExecutor(project).runner(indicator)
            )

            // A null lookup result becomes a failed status that carries only the lookup's problem,
            // so callers' failure handlers see the original error.
            if (namesResult.result == null) {
                return CallEngineStatus(problem = namesResult.problem)
            }
            return CallEngineStatus(Pair(namesResult.result, getTriplet(project, problem)))
        }

        // Installs a single named package into a VCPKG manager's tool-window content. It first
        // checks on the calling thread that the content exists and loaded successfully, and shows
        // an error notification otherwise. Lookup runs as a background task. After a successful
        // install, the problem's resolve event is logged, then afterSuccessful runs. Any non-VCPKG
        // manager or content type throws IllegalArgumentException.
        fun installPackage(
            project: Project,
            packageManager: PackageManager,
            packageName: String,
            problem: TypeOfPackageProblem,
            afterSuccessful: (() -> Unit)? = null
        ) {
            when (packageManager) {
                is VCPKGPackageManager -> {

                    // Both the tool-window contents service and the content for this manager may
                    // be missing; either case ends in the same notification.
                    val packageManagerUI =
                        PackageManagerContents.getInstance(project)?.getContentOfPackageManager(packageManager)

                    if (packageManagerUI == null) {
                        makeNotification(
                            project,
                            PackageManagerBundle.message("toolwindow.install.multiply.window.notification.can't.find.package.manager"),
                            NotificationType.ERROR
                        )
                        return
                    }
                    // getSuccessfulContent returning null means the manager's content failed to
                    // load; the notification names the broken manager.
                    if (packageManagerUI is VCPKGPackageManagerContentWrap) {
                        val managerContentUI = packageManagerUI.getSuccessfulContent()
                        if (managerContentUI == null) {
                            makeNotification(
                                project,
                                PackageManagerBundle.message(
                                    "toolwindow.install.multiply.window.notification.broken.package.manager",
                                    packageManagerUI.name
                                ),
                                NotificationType.ERROR
                            )
                            return
                        }
                        // The lambda receives the task's progress indicator as it. It uses the
                        // manager held by the loaded content, not the packageManager argument.
                        CallerEngineBackgroundTask(
                            PackageManagerBundle.message(
                                "toolwindow.install.multiply.window.task.find.packages"
                            ),
                            {
                                getPackageNamesWithTriplet(
                                    project,
                                    managerContentUI.packageManager,
                                    problem,
                                    it,
                                    listOf(packageName)
                                )
                            },
                            project
                        ).addSuccessfulChainLink { packagesWithError ->
                            val result = packagesWithError.result!!
                            // Exactly one name was requested, so the first entry is the only
                            // result; null means the repository has no package with that name.
                            val foundPackage = result.first[0]
                            if (foundPackage == null) {
                                makeNotification(
                                    project,
                                    "Can't find package $packageName in repository.",
                                    NotificationType.ERROR
                                )
                            } else {
                                // The found package is tagged with the triplet, which may be null.
                                // The chain runs its links in order: log the resolve event, then
                                // the caller's callback. Nothing runs until invoke starts the
                                // chain.
                                managerContentUI.installPackages(
                                    listOf(
                                        VCPKGTripletPackage.withTriplet(
                                            foundPackage,
                                            result.second
                                        )
                                    )
                                )
                                    .addSuccessfulChainLink { problem.onResolveEvent?.log(project) }
                                    .addSuccessfulChainLink { afterSuccessful?.invoke() }
                                    .invoke()
                            }
                        }.addFailedChainNotification({
                            "Can't load packages from repository. ${it.problem!!}"
                        }).invoke()
                    } else {
                        // The manager is VCPKG but its content wrapper is some other type, so
                        // installing through it is refused.
                        throw IllegalArgumentException("Unsupported action install for type of package manager: ${packageManager.type.name}")
                    }
                }

                else -> throw IllegalArgumentException("Unsupported package manager")
            }
        }

        // Same checks and background lookup as installPackage, but for several names. Instead of
        // installing directly, it opens a window with the found packages, the triplet, the problem
        // and the callback. Names the repository does not know are dropped silently: with three
        // names of which one is unknown, the window receives two packages and no notification is
        // shown.
        fun installMultiplyPackages(
            project: Project,
            packageManager: PackageManager,
            packageNames: List<String>,
            problem: TypeOfPackageProblem,
            afterSuccessful: (() -> Unit)? = null
        ) {
            when (packageManager) {
                is VCPKGPackageManager -> {

                    val packageManagerUI =
                        PackageManagerContents.getInstance(project)?.getContentOfPackageManager(packageManager)

                    if (packageManagerUI == null) {
                        makeNotification(
                            project,
                            PackageManagerBundle.message("toolwindow.install.multiply.window.notification.can't.find.package.manager"),
                            NotificationType.ERROR
                        )
                        return
                    }
                    if (packageManagerUI is VCPKGPackageManagerContentWrap) {
                        val managerContentUI = packageManagerUI.getSuccessfulContent()
                        if (managerContentUI == null) {
                            makeNotification(
                                project,
                                PackageManagerBundle.message(
                                    "toolwindow.install.multiply.window.notification.broken.package.manager",
                                    packageManagerUI.name
                                ),
                                NotificationType.ERROR
                            )
                            return
                        }
                        CallerEngineBackgroundTask(
                            PackageManagerBundle.message(
                                "toolwindow.install.multiply.window.task.find.packages"
                            ),
                            {
                                getPackageNamesWithTriplet(
                                    project,
                                    managerContentUI.packageManager,
                                    problem,
                                    it,
                                    packageNames
                                )
                            },
                            project
                        ).addSuccessfulChainLink { packages ->
                            val result = packages.result!!
                            // The window is created and shown through invokeLater, which places it
                            // on the UI thread.
                            invokeLater {
                                InstallMultiplePackageWindowVCPKG(
                                    project,
                                    managerContentUI,
                                    result.first.filterNotNull(),
                                    result.second,
                                    problem,
                                    afterSuccessful
                                ).show()
                            }
                        }.addFailedChainNotification({
                            "Can't load packages from repository. ${it.problem!!}"
                        }).invoke()
                    } else {
                        throw IllegalArgumentException("Unsupported action install for type of package manager: ${packageManager.type.name}")
                    }
                }

                else -> throw IllegalArgumentException("Unsupported package manager")
            }
        }

        // Opens the window for creating a new VCPKG manager. Once that succeeds, the callback
        // installs the packages through the new executor's manager. The pair's second function
        // runs first, then afterSuccessfulSolve, both only after the package install succeeds.
        fun installNewPackageManagerInstallPackagesChainProfile(
            project: Project,
            packageNames: List<String>,
            problem: TypeOfPackageProblem,
            afterSuccessfulSolve: () -> Unit
        ) {
            // Exactly one name takes the direct install path; any other count, including an empty
            // list, goes to the multi-package window.
            val actionAfterInstallPackageManager: (Pair<VcpkgPackageManagerExecutor, () -> Unit>) -> Unit = {
                if (packageNames.size == 1) {
                    installPackage(project, it.first.packageManager, packageNames[0], problem) {
                        it.second.invoke()
                        afterSuccessfulSolve()
                    }
                } else {
                    installMultiplyPackages(project, it.first.packageManager, packageNames, problem) {
                        it.second.invoke()
                        afterSuccessfulSolve()
                    }
                }
            }
            NewVCPKGPackageManagerWindow(project, actionAfterInstallPackageManager).show()
        }

        // Installs the packages into an existing VCPKG manager, then binds that manager to the
        // problem. Without a profile, the manager's edit window is opened; with a profile, the
        // manager's absolute path becomes the profile's active toolchain. afterSuccessfulSolve
        // runs last in both cases.
        fun editVCPKGPackageManagerWithoutProfileInstallPackagesChainProfile(
            project: Project,
            packageManager: VCPKGPackageManager,
            packageNames: List<String>,
            problem: TypeOfPackageProblem,
            afterSuccessfulSolve: () -> Unit
        ) {
            // This lambda runs only as the install's success callback, so problem.profile is read
            // at that moment, not when the fix is built.
            val actionAfterSuccessful = {
                val profile = problem.profile
                if (profile == null) {
                    EditVCPKGPackageManagerWindow(project, packageManager).show()
                } else {
                    val path = packageManager.path.toAbsolutePath()
                    setActiveToolchain(project, profile, path)
                }
                afterSuccessfulSolve()
            }
            // One name installs directly; otherwise the selection window is used, as in
            // installNewPackageManagerInstallPackagesChainProfile.
            if (packageNames.size == 1) {
                installPackage(project, packageManager, packageNames[0], problem, actionAfterSuccessful)
            } else {
                installMultiplyPackages(project, packageManager, packageNames, problem, actionAfterSuccessful)
            }
        }
    }

    /**
     * One offered fix: text is the clickable label, tooltip explains it, and action starts the
     * install flow when the user picks it.
     */
    data class InlineSolveOfProblem(
        val text: String,
        val tooltip: String,
        val action: () -> Unit
    )

    /**
     * A missing-package problem; name is the include or CMake package that failed. The mutable
     * fields are set by whoever creates the problem. onOfferResolve is logged each time a
     * direct-install fix is built. onResolveEvent is logged after a single-package install chain
     * succeeds. profile drives triplet lookup and toolchain matching, and resolveProblem requires
     * it to be non-null.
     */
    sealed class TypeOfPackageProblem(val name: String) {
        var onOfferResolve: EventId? = null
        var onResolveEvent: EventId? = null
        var profile: CMakeProfileInfo? = null
        /**
         * Each subtype builds its text from the bundle with name as the argument, on every read.
         */
        abstract val description: String

        class CPPFileNotFind(name: String) : TypeOfPackageProblem(name) {
            override val description: String
                get() = PackageManagerBundle.message(
                    "toolwindow.problem.cpp.description",
                    name
                )
        }

        class CMakePackageFindFailed(name: String) : TypeOfPackageProblem(name) {
            override val description: String
                get() = PackageManagerBundle.message(
                    "toolwindow.problem.cmake.description",
                    name
                )
        }
    }

    /**
     * Builds fixes for one manager type, and only VCPKG is accepted; any other type throws. When
     * the resolver has no names, it returns an empty list. The arguments choose the branch: no
     * reason plus a known manager gives one direct-install fix, while a reason with no manager
     * gives install-new and switch-manager fixes. Passing both, or neither, gives an empty list
     * even when names exist.
     */
    private fun resolveProblemInType(
        project: Project,
        problem: TypeOfPackageProblem,
        type: PackageManagerType,
        anotherPackageManagerReason: String? = null,
        packageManager: PackageManager? = null,
        afterSuccessfulSolve: () -> Unit
    ): List<InlineSolveOfProblem> {
        if (type == PackageManagerType.VCPKG) {
            val solveName = cacheDependencyFailed.resolve(problem) ?: return emptyList()
            val solveAction = ArrayList<InlineSolveOfProblem>()

            // The active manager matched the profile, so the fix installs straight into it; one
            // name gets a fix naming that package, several get one fix listing all names in the
            // tooltip.
            if (anotherPackageManagerReason == null && packageManager != null) {
                if (solveName.size == 1) {
                    solveAction.add(
                        InlineSolveOfProblem(
                            text = PackageManagerBundle.message(
                                "toolwindow.problem.solve.by.installing.one.package.name",
                                solveName[0]
                            ),
                            action = {
                                installPackage(project, packageManager, solveName[0], problem) {
                                    afterSuccessfulSolve()
                                }
                            },
                            tooltip = PackageManagerBundle.message(
                                "toolwindow.problem.solve.by.installing.one.package.description",
                                problem.description,
                                solveName[0]
                            )
                        )
                    )
                    // The offer event is logged when the fix is built, not when it is clicked, so
                    // each call to this method logs again.
                    problem.onOfferResolve?.log(project)
                } else {
                    solveAction.add(
                        InlineSolveOfProblem(
                            text = PackageManagerBundle.message(
                                "toolwindow.problem.solve.by.installing.many.packages.name"
                            ),
                            action = {
                                installMultiplyPackages(project, packageManager, solveName, problem) {
                                    afterSuccessfulSolve()
                                }
                            },
                            tooltip = PackageManagerBundle.message(
                                "toolwindow.problem.solve.by.installing.many.packages.description",
                                problem.description,
                                solveName.joinToString()
                            )
                        )
                    )
                    problem.onOfferResolve?.log(project)
                }
            }
            // No usable manager is bound to the profile; the reason text is shown in every tooltip
            // of this branch.
            if (anotherPackageManagerReason != null && packageManager == null) {
                solveAction.add(
                    InlineSolveOfProblem(
                        text = PackageManagerBundle.message(
                            "toolwindow.problem.solve.by.installing.another.package.manager.install.new.name",
                            type.name
                        ),
                        action = {
                            installNewPackageManagerInstallPackagesChainProfile(
                                project, solveName, problem, afterSuccessfulSolve
                            )
                        },
                        tooltip = PackageManagerBundle.message(
                            "toolwindow.problem.solve.by.installing.another.package.manager.install.new.description",
                            anotherPackageManagerReason, type.name
                        )
                    )
                )
                // Every registered VCPKG manager gets its own switch fix, so with two registered
                // managers this branch yields three fixes in total.
                PackageManagerType.VCPKG.packageManagers.filterIsInstance<VCPKGPackageManager>().forEach { pm ->
                    solveAction.add(
                        InlineSolveOfProblem(
                            text = PackageManagerBundle.message(
                                "toolwindow.problem.solve.by.use.another.package.manager.name",
                                pm.name
                            ),
                            action = {
                                editVCPKGPackageManagerWithoutProfileInstallPackagesChainProfile(
                                    project,
                                    pm,
                                    solveName,
                                    problem,
                                    afterSuccessfulSolve
                                )
                            },
                            tooltip = PackageManagerBundle.message(
                                "toolwindow.problem.solve.by.use.another.package.manager.description",
                                anotherPackageManagerReason, pm.name
                            )
                        )
                    )
                }

            }

            return solveAction
        } else {
            // Only VCPKG has a fix flow here.
            throw IllegalArgumentException("Unsupported Package Manager: ${type.name}")
        }
    }

    /**
     * Collects fixes from every known manager type, passing the reason and no manager, so each
     * type yields only install-new and switch-manager fixes. The lists are appended in the order
     * of PACKAGE_MANAGER_TYPES.
     */
    private fun resolveProblemInAll(
        whyGetIt: String,
        project: Project,
        problem: TypeOfPackageProblem,
        afterSuccessfulSolve: () -> Unit
    ): List<InlineSolveOfProblem> {
        val solves = ArrayList<InlineSolveOfProblem>()
        PackageManagerType.PACKAGE_MANAGER_TYPES.forEach { type ->
            solves.addAll(resolveProblemInType(project, problem, type, whyGetIt, afterSuccessfulSolve = afterSuccessfulSolve))
        }

        return solves
    }

    /**
     * Entry point that returns the fixes to show for a problem. It fails at once if the problem
     * has no profile. The resulting list may be empty, for example when the resolver knows no
     * package names for the problem.
     */
    fun resolveProblem(
        project: Project,
        problem: TypeOfPackageProblem,
        afterSuccessfulSolve: () -> Unit
    ): List<InlineSolveOfProblem> {

        val profile = problem.profile!!
        // getActiveToolchain gives the profile's active toolchain path, or null when none is set.
        val currentPackageManager = getActiveToolchain(profile.profile)
        // Without an active toolchain there is no manager to install into, so only new-manager and
        // switch options are offered.
        if (currentPackageManager == null) {
            return resolveProblemInAll(
                PackageManagerBundle.message("toolwindow.problem.notification.profile.cant.found.toolchain"),
                project,
                problem,
                afterSuccessfulSolve
            )
        }
        // the vcpkg root lies three levels above the active toolchain path
        val packageManager = PackageManagerType.VCPKG.packageManagers.firstOrNull {
            (it as VCPKGPackageManager).path == currentPackageManager.parent.parent.parent
        }

        // The toolchain is set but no registered VCPKG manager has the derived root as its path,
        // so the same fallback is used with a different reason.
        if (packageManager == null) {
            return resolveProblemInAll(
                PackageManagerBundle.message("toolwindow.problem.notification.profile.cant.find.package.manager"),
                project,
                problem,
                afterSuccessfulSolve
            )
        }

        // A matched manager is passed without a reason, which selects the direct-install branch
        // only.
        return resolveProblemInType(
            project,
            problem,
            packageManager.type,
            packageManager = packageManager,
            afterSuccessfulSolve = afterSuccessfulSolve
        )
    }
}
