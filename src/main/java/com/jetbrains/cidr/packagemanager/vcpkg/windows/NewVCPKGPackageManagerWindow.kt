/*
 * Shows a dialog that adds a vcpkg package manager, either by adopting an existing checkout or by
 * installing a new one. The constructor picks the first default name and folder under the user's
 * home that no known manager uses. On OK, the target directory is created, and the dialog reuses
 * or installs a manager depending on whether a bootstrap script is already there. Install tasks
 * run in the background. When a manager becomes available, the ticked profiles get its path,
 * either directly or through the afterSuccessful callback, which receives the executor and a
 * deferred action that does the profile update.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows

import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.SystemProperties
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.components.VcpkgPackageManagerContentUtils.Companion.createProfileTable
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.vcpkg.service.TestPropertiesService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService
import com.jetbrains.cidr.packagemanager.vcpkg.windows.VcpkgPackageManagerCommon.Companion.nameWithBindText
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.JComponent
import org.jetbrains.annotations.TestOnly

/**
 * When afterSuccessful is given, the dialog does not update profiles itself and passes that step
 * to the callback as a function.
 */
internal class NewVCPKGPackageManagerWindow(
  val project: Project,
  private val afterSuccessful: ((Pair<VcpkgPackageManagerExecutor, () -> Unit>) -> Unit)? = null
) : DialogWrapper(project) {
  companion object {
    private const val VCPKG_PREFIX = "vcpkg"

    /**
     * The folder under the user home that holds the default checkouts, one subfolder per generated
     * name.
     */
    const val VCPKG_DEFAULT_DIRECTORY = ".vcpkg-clion"
  }

  internal val packageManagers = VcpkgPackageManagerModelService.getInstance().packages
  internal val nameOfPackageManager: AtomicProperty<String>
  internal val localPathToPackageManager: AtomicProperty<String>
  internal val urlOfOriginalPackageManager = AtomicProperty("https://github.com/microsoft/vcpkg")
  /**
   * The predicate never matches, so no profile is linked to the new manager at the start.
   */
  private val profileGet = PackageManagerUtils.getProfilesPackageManagerWithLocks(project) { false }

  init {
    // For example, 0 gives "vcpkg" at ~/.vcpkg-clion/vcpkg, and 2 gives "vcpkg (2)" at
    // ~/.vcpkg-clion/vcpkg (2).
    fun getStandardPackageManagerInfo(number: Int): PackageManagerInfo {
      val name = if (number == 0) {
        VCPKG_PREFIX
      }
      else {
        "$VCPKG_PREFIX ($number)"
      }
      val path = Paths.get(SystemProperties.getUserHome()).resolve(VCPKG_DEFAULT_DIRECTORY).resolve(name)
      return PackageManagerInfo(name, path)
    }

    // A number is taken if an existing manager has either the same name or the same path.
    fun isMatchExistedPackageManager(number: Int): Boolean {
      val packageManagerInfo = getStandardPackageManagerInfo(number)
      return packageManagers.any {
        it.name == packageManagerInfo.name || it.path == packageManagerInfo.path
      }
    }

    // pick the first default name/path not used by an existing package manager
    var currentNumber = 0
    // If "vcpkg" and "vcpkg (1)" are taken, the loop stops at 2.
    while (isMatchExistedPackageManager(currentNumber)) {
      currentNumber++
    }
    val totalPackageManagerInfo = getStandardPackageManagerInfo(currentNumber)
    nameOfPackageManager = AtomicProperty(totalPackageManagerInfo.name)
    localPathToPackageManager = AtomicProperty(totalPackageManagerInfo.path.toString())
    title = PackageManagerBundle.message("vcpkg.add.new.package.manager.window.name")
    // init() runs last because building the center panel reads the properties assigned above.
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.name")) {
      nameWithBindText(nameOfPackageManager, packageManagers.map { it.name })
    }
    row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.url")) {
      textField().bindText(urlOfOriginalPackageManager)
    }
    row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.local.path")) {
      textField().bindText(localPathToPackageManager)
    }
    createProfileTable(project, profileGet)
  }

  /**
   * Only profiles ticked in the table are changed, and each gets the manager's absolute path.
   */
  internal fun addPackageManagerToProfiles(packageManager: VCPKGPackageManager) {
    for (info in profileGet) {
      if (info.isAdd.get()) {
        val path = packageManager.path.toAbsolutePath()
        PackageManagerUtils.setActiveToolchain(project, info.profile, path)
      }
    }
  }

  override fun doOKAction() {
    val name = nameOfPackageManager.get()
    val url = urlOfOriginalPackageManager.get()
    val directory = localPathToPackageManager.get()
    // The directory is created before any install starts, and the call does not fail if it already
    // exists.
    Files.createDirectories(Path.of(directory))
    // The callback path also hands over the executor for the manager, and the direct profile
    // update runs only when there is no callback.
    val addingToProfiles: (VCPKGPackageManager) -> Unit = { addable ->
      afterSuccessful?.invoke(Pair(VcpkgExecutorService.getInstance(project).getExecutor(addable), { addPackageManagerToProfiles(addable) }))
      if (afterSuccessful == null) {
        addPackageManagerToProfiles(addable)
      }
    }

    // an existing vcpkg checkout is recognized by its bootstrap script
    if (Files.exists(Path.of(directory).resolve("bootstrap-vcpkg.sh")) ||
        Files.exists(Path.of(directory).resolve("bootstrap-vcpkg.bat"))) {
      val pathToExistingVcpkg = Path.of(directory).toAbsolutePath()
      // A known manager stored at the same absolute path is reused instead of being installed
      // again.
      packageManagers.firstOrNull { pathToExistingVcpkg == it.path }?.also { theoryPackageManager ->
        PackageManagerUtils.makeNotification(
          project,
          PackageManagerBundle.message(
            "vcpkg.add.new.package.manager.rename.package.manager",
            theoryPackageManager.name,
            name),
          NotificationType.INFORMATION)
        // The user is notified first, and then the existing manager takes the name typed in the
        // dialog.
        VcpkgPackageManagerModelService
          .getInstance()
          .rename(theoryPackageManager, theoryPackageManager.name, name)
        addingToProfiles(theoryPackageManager)
      } ?: CallerEngineBackgroundTask.launchBackgroundEngineTask(
        VcpkgPackageManagerModelService
          .getInstance()
          .install(project, name, Path.of(directory), url)
          .onSuccess { addingToProfiles(it) }
      )
    } else {
      // In unit test mode, testInstall replaces install, and the rest of the flow stays the same.
      val builder = if (ApplicationManager.getApplication().isUnitTestMode) {
        VcpkgPackageManagerModelService
          .getInstance()
          .testInstall(project, name, Path.of(directory), url)
      } else {
        VcpkgPackageManagerModelService
          .getInstance()
          .install(project, name, Path.of(directory), url)
      }
      CallerEngineBackgroundTask.launchBackgroundEngineTask(
        builder.onSuccess { addingToProfiles(it) }
      )
    }
    // The dialog closes right after the background tasks are launched, so profiles are updated
    // later, in onSuccess.
    super.doOKAction()
  }

  @TestOnly
  fun testInstall() {
    val properties = TestPropertiesService.getInstance()
    nameOfPackageManager.set(properties.getAndRemoveNotNullUserData(TestPropertiesService.PACKAGE_MANAGER_NEW_NAME_KEY))
    localPathToPackageManager.set(properties.getAndRemoveNotNullUserData(TestPropertiesService.PACKAGE_MANAGER_NEW_PATH_KEY))
    doOKAction()
  }
}
