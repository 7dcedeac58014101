/*
 * Holds the application-wide set of vcpkg package managers and persists it as XML, one repository
 * element per manager. On load each manager is rebuilt from its attributes and registered as a
 * child disposable of the service. Installing, removing and renaming change the set first and
 * publish a PackageManagerEventListener event on the application message bus. Install and remove
 * then return a TaskBuilder whose task does the slow work and reports success or failure.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineContextUtils
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder.Companion.taskBuilder
import com.jetbrains.cidr.packagemanager.fus.PackageManagerCollector
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.PackageManagerEventListener
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import org.jdom.Element
import org.jetbrains.annotations.TestOnly
import java.nio.file.Path

/**
 * Saved under component name PackageManager in packageManager.xml; with reloadable set to false,
 * outside edits to that file are not reloaded into the running component.
 */
@State(
  name = "PackageManager",
  storages = [Storage("packageManager.xml")],
  reloadable = false
)
/**
 * No level is given, so this is an application-level service shared by all open projects.
 */
@Service
class VcpkgPackageManagerModelService : PersistentStateComponent<Element>, Disposable.Default {
  /**
   * A LinkedHashSet, so managers are saved in the order they were loaded or added.
   */
  private var packagesModel = mutableSetOf<VCPKGPackageManager>()

  /**
   * Exposes the backing set itself rather than a copy; loadState swaps in a new set, so a
   * reference held from before a load keeps the old entries.
   */
  val packages: Set<VCPKGPackageManager>
    get() {
      return packagesModel
    }

  /**
   * For example, a manager named main at /opt/vcpkg is written as a repository element with name
   * main, path /opt/vcpkg, its baseUrl and forcedCMakeNinja false, under a single mainNode root.
   */
  override fun getState(): Element {
    val mainElement = Element("mainNode")
    for (packageManager in packagesModel) {
      val packageManagerElement = Element("repository")
      packageManagerElement.setAttribute("name", packageManager.name)
      packageManagerElement.setAttribute("path", packageManager.path.toString())
      packageManagerElement.setAttribute("baseUrl", packageManager.baseUrl)
      packageManagerElement.setAttribute("forcedCMakeNinja", packageManager.isForcedBundledNinjaCMake.get().toString())
      mainElement.addContent(packageManagerElement)
    }
    return mainElement
  }

  private fun Element.getElementName(): String {
    return getAttributeValue("name")
  }

  override fun loadState(state: Element) {
    val packages = state
      .getChildren("repository").filterIsInstance<Element>()
      .map { repository ->
        val name = repository.getElementName()
        val path = Path.of(repository.getAttributeValue("path"))
        val baseUrl = repository.getAttributeValue("baseUrl")
        // Older state without this attribute loads as false, and toBoolean turns any value other
        // than true in any letter case into false.
        val forcedCMakeNinja = repository.getAttributeValue("forcedCMakeNinja") ?: "false"
        val packageManager = VCPKGPackageManager(name, path, baseUrl, AtomicProperty(forcedCMakeNinja.toBoolean()))
        // Registering each loaded manager with the service means it is disposed along with the
        // service.
        Disposer.register(this@VcpkgPackageManagerModelService, packageManager)
        packageManager
      }
    // Replaces the whole set instead of merging into it, so only the managers in the loaded XML
    // remain in the model.
    packagesModel = packages.toMutableSet()
  }

  private fun addWithDispose(packageManager: VCPKGPackageManager) {
    packagesModel.add(packageManager)
    Disposer.register(this@VcpkgPackageManagerModelService, packageManager)
  }

  /**
   * Disposes the manager right after taking it out of the set; callers must not use it afterwards.
   */
  private fun removeWithDispose(packageManager: VCPKGPackageManager) {
    packagesModel.remove(packageManager)
    Disposer.dispose(packageManager)
  }

  @TestOnly
  fun add(packageManager: VCPKGPackageManager) {
    addWithDispose(packageManager)
  }

  @TestOnly
  fun remove(packageManager: VCPKGPackageManager) {
    removeWithDispose(packageManager)
  }

  /**
   * The manager is added and the added event is published before the task runs, so listeners see
   * it even if the clone and bootstrap later fail. The task gets a runner from the project's
   * executor for this manager and turns the install result into the manager itself.
   */
  fun install(project: Project, name: String, path: Path, url: String): TaskBuilder<VCPKGPackageManager> {
    val packageManager = VCPKGPackageManager(name, path, url)
    addWithDispose(packageManager)
    ApplicationManager.getApplication().messageBus
      .syncPublisher(PackageManagerEventListener.TOPIC).onPackageManagerAdded(packageManager)
    return taskBuilder(project, PackageManagerBundle.message("progress.title.checking.for.install"))
      .task { indicator ->
        packageManager.safeStartWithInstall(project, VcpkgExecutorService.getInstance(project).getExecutor(packageManager).runner(indicator), indicator).withTransformResult { packageManager }
      }.onSuccess {
        CallEngineContextUtils.showInfo(this, PackageManagerBundle.message("vcpkg.toolwindow.task.clone.and.bootstrap.successful"))
      }.onFailure {
        // The error shows a link to this manager's output for details.
        CallEngineContextUtils.showErrorWithOutputLink(this, problem.shortError, packageManager)
      }
  }

  @TestOnly
  fun testInstall(project: Project, name: String, path: Path, url: String): TaskBuilder<VCPKGPackageManager> {
    val packageManager = VCPKGPackageManager(name, path, url)
    addWithDispose(packageManager)
    ApplicationManager.getApplication().messageBus
      .syncPublisher(PackageManagerEventListener.TOPIC).onPackageManagerAdded(packageManager)
    return taskBuilder(project, PackageManagerBundle.message("progress.title.checking.for.install"))
      .task {
        packageManager.testInstall().withTransformResult { packageManager }
      }
  }

  /**
   * Runs in a fixed order: clear the manager from profiles that use it, announce the removal,
   * dispose it, log the usage count, then return the task that runs safeRemove, deleting files
   * only when isRemoveFolder is set.
   */
  fun remove(project: Project, vcpkgPackageManager: VCPKGPackageManager, isRemoveFolder: Boolean): TaskBuilder<Unit> {
    PackageManagerUtils.getProfilesPackageManagerWithLocks(project) { false }.forEach { info ->
      if (info.packageManager == vcpkgPackageManager) {
        // Clears the active toolchain of each profile bound to this manager so that no profile
        // points at it after removal.
        PackageManagerUtils.setActiveToolchain(project, info.profile, null)
      }
    }

    // Published before removeWithDispose, so listeners get the manager while it is still
    // undisposed.
    ApplicationManager.getApplication().messageBus.syncPublisher(PackageManagerEventListener.TOPIC).onPackageManagerRemoved(vcpkgPackageManager)
    removeWithDispose(vcpkgPackageManager)
    PackageManagerCollector.countOfRemoveVCPKG.log()

    return taskBuilder(project, PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager", vcpkgPackageManager.name))
      .task { indicator ->
        vcpkgPackageManager.safeRemove(indicator, isRemoveFiles = isRemoveFolder)
      }.onSuccess {
        CallEngineContextUtils.showInfo(this, PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager.success"))
      }.onFailure {
        CallEngineContextUtils.showError(this, PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager.failed", problem.shortError))
      }
  }

  /**
   * The name is changed before the event is sent, and oldName comes from the caller, not from the
   * manager. The new name is written out on the next getState.
   */
  fun rename(vcpkgPackageManager: VCPKGPackageManager, oldName: String, newName: String) {
    vcpkgPackageManager.name = newName

    ApplicationManager.getApplication().messageBus
      .syncPublisher(PackageManagerEventListener.TOPIC).onPackageManagerRenamed(vcpkgPackageManager, oldName, newName)
  }

  companion object {
    fun getInstance(): VcpkgPackageManagerModelService = service<VcpkgPackageManagerModelService>()

    /**
     * The suspending variant used from the startup activity, so getting the service does not block
     * the coroutine.
     */
    suspend fun getInstanceAsync(): VcpkgPackageManagerModelService {
      return ApplicationManager.getApplication().serviceAsync<VcpkgPackageManagerModelService>()
    }
  }
}
