/*
 * Builds the list of inline fixes for a package problem: one per candidate vcpkg installation,
 * plus one that first sets up a new vcpkg using the bundled package cache. solveProblem reads the
 * problem's profile and its active toolchain, then decides which managers to offer and in what
 * order. Each helper resolves package names with a problem finder and wraps them in a
 * ResolvePackageProblem. Its toAction yields null when no names resolve, and listOfNotNull then
 * drops that entry.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.action.ResolvePackageProblem
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder
import com.jetbrains.cidr.packagemanager.vcpkg.service.BundledPackageCacheHolder
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import com.jetbrains.cidr.packagemanager.vcpkg.utils.VcpkgPathUtils

internal class VcpkgPackageManagerTypeProblemFinder {
  private fun solveProblemForPackageManager(
    whyGetIt: String?,
    project: Project,
    problem: PackageProblemFinder.TypeOfPackageProblem,
    packageManager: VCPKGPackageManager,
    isReloadCMake: Boolean,
  ): List<PackageProblemFinder.InlineSolveOfProblem> {
    // The manager's finder may be absent; then no package names resolve, the resulting action is
    // null and this manager contributes nothing.
    val packageManagerFinder = packageManager.problemFinder.get() as PackageProblemFinder?
    val packages = packageManagerFinder?.resolve(problem) ?: emptyList()
    val vcpkgExecutor = VcpkgExecutorService.getInstance(project).getExecutor(packageManager)
    return listOfNotNull(ResolvePackageProblem(project, vcpkgExecutor, problem, packages, whyGetIt, isReloadCMake).toAction())
  }

  private fun solveProblemForAllPackageManagers(
    whyGetIt: String?,
    project: Project,
    problem: PackageProblemFinder.TypeOfPackageProblem,
    currentLinked: VCPKGPackageManager?,
    isReloadCMake: Boolean,
  ): List<PackageProblemFinder.InlineSolveOfProblem> {
    // Skips the manager the caller already handled so it is not offered twice; passing null keeps
    // every known manager.
    return VcpkgPackageManagerType.packageManagers
      .filter { it != currentLinked }
      .map { solveProblemForPackageManager(whyGetIt, project, problem, it, isReloadCMake) }
      .flatten()
  }

  private fun solveProblemForNotInstalledPackageManager(
    whyGetIt: String?,
    project: Project,
    problem: PackageProblemFinder.TypeOfPackageProblem,
    isReloadCMake: Boolean,
  ): List<PackageProblemFinder.InlineSolveOfProblem> {
    // No installed manager is involved here, so names are resolved against the bundled package
    // cache. The executor is null, which makes the action open the new-vcpkg window first.
    val packages = PackageProblemFinder(BundledPackageCacheHolder.getInstance().getPackagesCache()).resolve(problem) ?: emptyList()
    return listOfNotNull(ResolvePackageProblem(project, null, problem, packages, whyGetIt, isReloadCMake).toAction())
  }

  fun solveProblem(
    project: Project,
    problem: PackageProblemFinder.TypeOfPackageProblem,
    isReloadCMake: Boolean,
  ): List<PackageProblemFinder.InlineSolveOfProblem> {
    // Without a profile there is nothing to attach a toolchain to, so no fixes are offered.
    val currentProfile = problem.getProfile() ?: return emptyList()
    val usedToolchain = PackageManagerUtils.getActiveToolchain(currentProfile.profile)
    val packageManagers = VcpkgPackageManagerType.packageManagers
    if (usedToolchain != null) {
      // Compares the profile's active toolchain with the toolchain path derived from each
      // manager's path; the first match is treated as the manager the profile currently uses.
      val currentPackageManager = packageManagers.firstOrNull { VcpkgPathUtils.getToolchainPathFromPackageManagerPath(it.path) == usedToolchain }
      return if (currentPackageManager == null) {
        solveProblemForAllPackageManagers(
          PackageManagerBundle.message("toolwindow.problem.notification.profile.cant.find.package.manager"),
          project,
          problem,
          null,
          isReloadCMake
        ) + solveProblemForNotInstalledPackageManager(
          PackageManagerBundle.message("toolwindow.problem.notification.profile.cant.find.package.manager"),
          project,
          problem,
          isReloadCMake
        )
      }
      else {
        // Sets the order of the offered fixes: the profile's own manager first, then the other
        // managers, then the new-installation option. No reason text is attached in this case.
        solveProblemForPackageManager(null, project, problem, currentPackageManager, isReloadCMake) +
        solveProblemForAllPackageManagers(null, project, problem, currentPackageManager, isReloadCMake) +
        solveProblemForNotInstalledPackageManager(null, project, problem, isReloadCMake)
      }
    }
    // Reached only when the profile has no active toolchain; every manager is offered along with a
    // new installation, each labelled with this reason.
    return solveProblemForAllPackageManagers(
      PackageManagerBundle.message("toolwindow.problem.notification.profile.cant.found.toolchain"),
      project,
      problem,
      null,
      isReloadCMake
    ) + solveProblemForNotInstalledPackageManager(
      PackageManagerBundle.message("toolwindow.problem.notification.profile.cant.found.toolchain"), project, problem, isReloadCMake
    )
  }
}
