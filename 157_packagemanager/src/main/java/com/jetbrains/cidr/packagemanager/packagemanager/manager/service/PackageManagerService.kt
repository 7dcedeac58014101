/*
 * Project-level service that passes package problem resolution to one problem finder and caches
 * vcpkg console views by name. getConsole makes a console the first time a name is asked for and
 * ties it to this service's disposal, so later calls get the same instance until removeConsole
 * drops it. Both console methods are marked for the event dispatch thread and share one
 * unsynchronized map.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder.PackageProblemFinder
import com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder.PackageProblemFinder.InlineSolveOfProblem
import com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder.PackageProblemFinder.TypeOfPackageProblem
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.console.VcpkgConsoleViewImpl

@Service(Service.Level.PROJECT)
class PackageManagerService(val project: Project) : Disposable {
  companion object {
    fun getInstance(project: Project): PackageManagerService {
      return project.getService(PackageManagerService::class.java)
    }
  }

  override fun dispose() {
  }

  private val packageProblemFinder: PackageProblemFinder = PackageProblemFinder()

  /**
   * Returns the inline solutions the finder offers for the problem; afterSuccessfulSolve is handed
   * to the finder to run after a solve.
   */
  fun resolveProblems(problem: TypeOfPackageProblem, afterSuccessfulSolve: () -> Unit): List<InlineSolveOfProblem> {
    return packageProblemFinder.resolveProblem(project, problem, afterSuccessfulSolve)
  }

  @RequiresEdt
  fun getConsole(name: String): VcpkgConsoleViewImpl {
    if (!consoles.containsKey(name)) {
      val console = VcpkgConsoleViewImpl(project, name)
      consoles[name] = console
      Disposer.register(this, console)
    }
    return consoles[name]!!
  }

  @RequiresEdt
  fun removeConsole(name: String): VcpkgConsoleViewImpl? {
    // Returns the console after hiding it, or null when no console had that name.
    return consoles.remove(name)?.also { it.hideConsole() }
  }

  private val consoles: MutableMap<String, VcpkgConsoleViewImpl> = mutableMapOf()
}
