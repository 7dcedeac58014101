/*
 * Keeps one console view per vcpkg package manager within a project, creating it on first request
 * and returning that same instance afterwards. Each console is registered as a child disposable of
 * this service, so it goes away when the service is disposed. Both accessors are marked to run on
 * the EDT, which is what keeps the plain linked map consistent.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.console.VcpkgConsoleViewImpl
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class PackageManagerConsolesService(val project: Project) : Disposable {

  /**
   * Insertion-ordered map from package manager to its console; entries are added only by
   * getConsole and dropped only by removeConsole.
   */
  private val consoles = linkedMapOf<VCPKGPackageManager, VcpkgConsoleViewImpl>()

  override fun dispose() = Unit

  @RequiresEdt
  fun removeConsole(name: VCPKGPackageManager): VcpkgConsoleViewImpl? {
    // When the manager has no console, this returns null and hides nothing.
    return consoles.remove(name)?.also { ownerComponent ->
      // in any case, try to hide if possible
      ownerComponent.hideConsole()
    }
  }

  @RequiresEdt
  fun getConsole(packageManager: VCPKGPackageManager): VcpkgConsoleViewImpl {
    // Creates the console only on the first call, so later calls for the same manager get the
    // already registered view.
    if (!consoles.containsKey(packageManager)) {
      val console = VcpkgConsoleViewImpl(project, packageManager)
      consoles[packageManager] = console
      // Parenting the console to this project service ties its lifetime to the service's.
      Disposer.register(this, console)
    }
    return consoles[packageManager]!!
  }

  companion object {

    fun getInstance(project: Project): PackageManagerConsolesService {
      return project.getService(PackageManagerConsolesService::class.java)
    }
  }
}
