/*
 * Keeps an application-wide, persisted set of vcpkg package manager entries and ties each entry's
 * lifetime to this service through Disposer. getState writes every entry as a "repository"
 * element, and loadState rebuilds the whole set from those elements. install, remove and rename
 * change the set or an entry and publish the matching event synchronously on the application
 * message bus. install and remove then return a TaskBuilder that does the slow work under a
 * progress indicator. Entries are registered as Disposer children of the service when added and
 * disposed when removed.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.service

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.calling.map
import com.jetbrains.cidr.packagemanager.fus.PackageManagerCollector
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.PackageManagerEventListener
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import java.nio.file.Path
import org.jdom.Element
import org.jetbrains.annotations.TestOnly

@State(name = "PackageManager",
  storages = [Storage("packageManager.xml")],
  reloadable = false)
@Service
class VcpkgPackageManagerModelService : PersistentStateComponent<Element>, Disposable.Default {
  /**
   * Replaced as a whole by loadState and changed only through addWithDispose and
   * removeWithDispose.
   */
  private var packagesModel = mutableSetOf<VCPKGPackageManager>()

  override fun getState(): Element {
    val mainElement = Element("mainNode")
    for (packageManager in packagesModel) {
      val packageManagerElement = Element("repository").apply {
        setAttribute("name", packageManager.name)
        setAttribute("path", packageManager.path.toString())
        setAttribute("baseUrl", packageManager.baseUrl)
        // Saved as the text "true" or "false", taken from the property's value at save time.
        setAttribute("forcedCMakeNinja", packageManager.isForcedBundledNinjaCMake.get().toString())
      }
      mainElement.addContent(packageManagerElement)
    }
    return mainElement
  }

  private fun getElementName(element: Element): String = element.getAttributeValue("name")

  override fun loadState(state: Element) {

    // Each "repository" child becomes one entry. A missing name, path or baseUrl attribute makes
    // loading throw, while forcedCMakeNinja is optional.
    packagesModel = state.getChildren("repository").map {
      val name = getElementName(it)
      val path = Path.of(it.getAttributeValue("path"))
      val baseUrl: String = it.getAttributeValue("baseUrl")
      // Entries saved without this attribute load as not forced. toBoolean gives true only for
      // "true" in any letter case, so "yes" loads as false.
      val forcedValue = it.getAttributeValue("forcedCMakeNinja") ?: "false"
      val packageManager = VCPKGPackageManager(name, path, baseUrl, AtomicProperty(forcedValue.toBoolean()))
      // Loaded entries are disposed together with the service, the same as entries added later.
      Disposer.register(this, packageManager)
      packageManager
    }.toMutableSet()
  }

  /**
   * Returns the live set rather than a copy, so callers see later additions and removals.
   */
  fun getPackages(): Set<VCPKGPackageManager> {
    return packagesModel;
  }

  private fun addWithDispose(packageManager: VCPKGPackageManager) {
    packagesModel.add(packageManager)
    Disposer.register(this, packageManager)
  }

  /**
   * The entry is disposed whether or not it was in the set.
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
   * The entry is added and announced at once, before the returned task runs. The task runs the
   * install through the project's executor runner and then maps the result to the entry itself.
   */
  fun install(project: Project, name: String, path: Path, url: String): TaskBuilder<VCPKGPackageManager> {
    val packageManager = VCPKGPackageManager(name = name, path = path, baseUrl = url)
    addWithDispose(packageManager)
    ApplicationManager.getApplication().messageBus.syncPublisher(PackageManagerEventListener.TOPIC)
      .onPackageManagerAdded(packageManager)
    return TaskBuilder(project, PackageManagerBundle.message("progress.title.checking.for.install")) { indicator ->
      packageManager.safeStartWithInstall(project, VcpkgExecutorService.getInstance(project).getExecutor(packageManager).runner(indicator),
                                          indicator).map { packageManager }
    }
      .onSuccess { showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.clone.and.bootstrap.successful")) }
      .onFailure { showErrorWithOutputLink(problem.shortError, packageManager) }
  }

  /**
   * Registers and announces the entry the same way as install, but the task calls testInstall with
   * no executor and shows no success or failure message.
   */
  @TestOnly
  fun testInstall(project: Project, name: String, path: Path, url: String): TaskBuilder<VCPKGPackageManager> {
    val packageManager = VCPKGPackageManager(name = name, path = path, baseUrl = url)
    addWithDispose(packageManager)
    ApplicationManager.getApplication().messageBus.syncPublisher(PackageManagerEventListener.TOPIC)
      .onPackageManagerAdded(packageManager)
    return TaskBuilder(project, PackageManagerBundle.message("progress.title.checking.for.install")) {
      packageManager.testInstall().map { packageManager }
    }
  }

  /**
   * First clears the active toolchain of every profile that uses this entry. Listeners are then
   * notified synchronously, so they get the entry before it is disposed. The returned task deletes
   * the folder only when isRemoveFolder is true.
   */
  fun remove(project: Project, vcpkgPackageManager: VCPKGPackageManager, isRemoveFolder: Boolean): TaskBuilder<Unit> {
    PackageManagerUtils.getProfilesPackageManagerWithLocks(project) { false }.forEach {
      if (it.packageManager == vcpkgPackageManager) {
        PackageManagerUtils.setActiveToolchain(project, it.profile, null);
      }
    }
    ApplicationManager.getApplication().messageBus.syncPublisher(PackageManagerEventListener.TOPIC)
      .onPackageManagerRemoved(vcpkgPackageManager)
    removeWithDispose(vcpkgPackageManager)
    PackageManagerCollector.countOfRemoveVCPKG.log()
    return TaskBuilder(project, PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager",
                                                             vcpkgPackageManager.name)) { indicator ->
      vcpkgPackageManager.safeRemove(indicator, isRemoveFolder)
    }
      .onSuccess { showInfo(PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager.success")) }
      .onFailure {
        showError(PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager.failed", problem.shortError))
      }
  }

  /**
   * Only the name changes. oldName is passed through to listeners unchecked, and the new name is
   * saved at the next getState.
   */
  fun rename(vcpkgPackageManager: VCPKGPackageManager, oldName: String, newName: String) {
    vcpkgPackageManager.name = newName;
    ApplicationManager.getApplication().messageBus.syncPublisher(PackageManagerEventListener.TOPIC)
      .onPackageManagerRenamed(vcpkgPackageManager, oldName, newName)
  }

  companion object {
    /**
     * Throws with the class loader and client id when the service cannot be resolved, which makes
     * lookup failures easier to diagnose.
     */
    fun getInstance(): VcpkgPackageManagerModelService {
      val serviceClass = VcpkgPackageManagerModelService::class.java
      return ApplicationManager.getApplication().getService(serviceClass)
             ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
    }

    /**
     * Suspending lookup that goes through ComponentManagerEx instead of the blocking getService.
     */
    suspend fun getInstanceAsync(): VcpkgPackageManagerModelService =
      (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(VcpkgPackageManagerModelService::class.java)
  }
}
