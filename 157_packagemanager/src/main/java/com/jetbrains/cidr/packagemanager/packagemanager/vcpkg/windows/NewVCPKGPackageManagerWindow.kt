/*
 * Collects the name, source URL, local directory and target profiles for a new vcpkg package
 * manager, then registers it when the user confirms. The default name skips names already taken.
 * On OK, the directory is created and checked for a bootstrap script, and the code takes one of
 * three paths. If a registered manager already sits at that path, it is renamed. If the checkout
 * is unregistered, it is wrapped and registered. Otherwise an install is started and the result
 * registered. Once the content's executor is available, the ticked profiles are pointed at the
 * manager's absolute path, either directly or through the optional callback.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows

import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.SystemProperties
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagersHolder
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.components.PackageManagerContents
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.VCPKGPackageManagerContentUtils.Companion.createProfileTable
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.VCPKGPackageManagerContentWrap
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.TestPropertiesService
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.VcpkgPackageManagerModelService
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows.VCPKGPackageManagerCommon.Companion.localPathWithDirectory
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows.VCPKGPackageManagerCommon.Companion.nameWithBindedText
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import org.jetbrains.annotations.TestOnly
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.JComponent
import kotlin.io.path.absolute
import kotlin.io.path.exists

/**
 * When afterSuccessful is given, it receives the executor and the profile-assignment action and
 * decides whether to run that action. When it is null, the action runs at once.
 */
class NewVCPKGPackageManagerWindow(val project: Project,
                                   private val afterSuccessful: ((Pair<VcpkgPackageManagerExecutor, () -> Unit>) -> Unit)? = null
) : DialogWrapper(project) {

  private val packageManagers: Set<VCPKGPackageManager> = VcpkgPackageManagerModelService.getInstance().packages

  /**
   * The numbered suffix is used only when plain "vcpkg" is taken. For example, with "vcpkg",
   * "vcpkg (1)" and "vcpkg (3)" present, usedNumbers is {1, 3} and the loop stops at 2, giving
   * "vcpkg (2)". If only "vcpkg (1)" exists, the default is plain "vcpkg".
   */
  private val nameOfPackageManager: AtomicProperty<String> = AtomicProperty(
      if (packageManagers.any { it.name == VCPKG_PREFIX }) {
        val usedNumbers = packageManagers
            .filter { it.name.matches(Regex("$VCPKG_PREFIX \\(\\d+\\)")) }
            .mapNotNull { it.name.substringAfter("$VCPKG_PREFIX (").substringBefore(")").toIntOrNull() }
            .toSet()
        var i = 1
        while (i in usedNumbers) i++
        "$VCPKG_PREFIX ($i)"
      } else {
        VCPKG_PREFIX
      }
  )

  /**
   * The default path is built once from the initial name, giving the user's home, then
   * .vcpkg-clion, then the name. Editing the name field later does not move this path.
   */
  private val localPathToPackageManager: AtomicProperty<String> = AtomicProperty(
      Paths.get(SystemProperties.getUserHome()).resolve(VCPKG_DEFAULT_DIRECTORY).resolve(nameOfPackageManager.get()).toString()
  )
  private val urlOfOriginalPackageManager: AtomicProperty<String> = AtomicProperty("https://github.com/microsoft/vcpkg")
  /**
   * The list is read once at construction. It backs both the profile table and
   * addPackageManagerToProfiles, so ticks made in the table are read back through each entry's
   * isAdd.
   */
  private val profileGet: List<PackageManagerUtils.ProfilePackageManagerInfo> = PackageManagerUtils.getProfilesPackageManagerWithLocks(project) { shouldNotBeProject -> shouldNotBeProject == null }

  init {
    title = PackageManagerBundle.message("vcpkg.add.new.package.manager.window.name")
    init()
  }

  override fun createCenterPanel(): JComponent {
    return panel {

      row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.name")) {
        nameWithBindedText(nameOfPackageManager, packageManagers.map { it.name })
      }

      row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.url")) {
        textField()
          .bindText(urlOfOriginalPackageManager)
          .align(AlignX.FILL)
          .validationInfo {
            // Empty text is rejected. Otherwise the URI constructor throws on malformed syntax,
            // which maps to the same error. Returning null marks the field valid, and the parsed
            // path itself is discarded.
            if (it.text.isNullOrEmpty()) error(PackageManagerBundle.message("vcpkg.add.new.package.manager.url.must.be.valid")) else {
              try {
                URI(it.text).path; null
              }
              catch (e: Exception) {
                error(PackageManagerBundle.message("vcpkg.add.new.package.manager.url.must.be.valid"))
              }
            }
          }
      }

      row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.local.path")) {
        localPathWithDirectory(project, localPathToPackageManager)
      }

      createProfileTable(profileGet)

    }
  }


  /**
   * Each ticked profile gets this manager's absolute path as its active toolchain. Unticked
   * profiles are left unchanged.
   */
  private fun addPackageManagerToProfiles(addToPackageManager: VCPKGPackageManager) {
    for (profilePackageManagerInfo in profileGet) {
      if (profilePackageManagerInfo.isAdd.get()) {
        val toolPath = addToPackageManager.path.toAbsolutePath()
        PackageManagerUtils.setActiveToolchain(project, profilePackageManagerInfo.profile, toolPath)
      }
    }
  }


  override fun doOKAction() {
    val nameToSet = nameOfPackageManager.get()
    val urlToSet = urlOfOriginalPackageManager.get()
    val localPathToSet = localPathToPackageManager.get()

    // This creates any missing parent directories and does not fail if the directory already
    // exists, so the install branch always has a target folder.
    Files.createDirectories(Path.of(localPathToSet))

    // This action runs only once content creation hands back an executor. Profiles are therefore
    // assigned only after the manager's panel exists.
    val afterResultActionMarker = { packageManager: VCPKGPackageManager, executor: VcpkgPackageManagerExecutor ->
      val afterAction: () -> Unit = {
        addPackageManagerToProfiles(packageManager)
      }
      afterSuccessful?.invoke(executor to afterAction)
      if (afterSuccessful == null) afterAction.invoke()
    }

    // Finding either bootstrap script is taken to mean the directory already holds a vcpkg
    // checkout, so nothing is downloaded.
    if (Path.of(localPathToSet).resolve("bootstrap-vcpkg.sh").exists() ||
        Path.of(localPathToSet).resolve("bootstrap-vcpkg.bat").exists()
    ) {
      val pathToExistingVcpkg = Path.of(localPathToSet).absolute()
      // Matching uses Path equality against the absolute path, so only an identical stored path
      // counts as the same manager.
      val theoryPackageManager = packageManagers.firstOrNull { pathToExistingVcpkg == it.path }
      if (theoryPackageManager != null) {
        PackageManagerUtils.makeNotification(project, PackageManagerBundle.message("vcpkg.add.new.package.manager.rename.package.manager", theoryPackageManager.name, nameToSet), NotificationType.INFORMATION)
        theoryPackageManager.name = nameToSet
        // The already registered manager is renamed in place, and its existing tool window content
        // is reused rather than registered again.
        val panelWrap = PackageManagerContents.getInstance(project)?.getContentOfPackageManager(theoryPackageManager) as VCPKGPackageManagerContentWrap
        panelWrap.afterContentCreated {
          /*todo a little bit doubtful that we sould add existing useless package manager by this way*/
          afterResultActionMarker(theoryPackageManager, it.executionManager)
        }
      }
      else {
        // This is a checkout on disk that is not registered yet. It is wrapped with WITH_CHECK
        // status and added to the holder.
        val newWrappedVCPKGPackageManager = VCPKGPackageManager(nameToSet, Path.of(localPathToSet), urlToSet)
        val newPackageManagerContent = VCPKGPackageManagerContentWrap(newWrappedVCPKGPackageManager, project, VCPKGPackageManagerContentWrap.PanelInitStatus.WITH_CHECK)
        newPackageManagerContent.afterContentCreated {
          afterResultActionMarker(newWrappedVCPKGPackageManager, it.executionManager)
        }
        PackageManagersHolder.addPackageManager(project, newWrappedVCPKGPackageManager, newPackageManagerContent)
      }
    }
    else {
      // With no bootstrap script, the content starts as INSTALL_LATER. The install chain runs the
      // profile action only after it succeeds.
      val newWrappedVCPKGPackageManager = VCPKGPackageManager(nameToSet, Path.of(localPathToSet), urlToSet)
      val newPackageManagerContent = VCPKGPackageManagerContentWrap(newWrappedVCPKGPackageManager, project, VCPKGPackageManagerContentWrap.PanelInitStatus.INSTALL_LATER)

      (if (ApplicationManager.getApplication().isUnitTestMode) {
        newPackageManagerContent.testInstallPackageManager()
      }
       else {
         newPackageManagerContent.installPackageManager()
       }).addSuccessfulChainLink {
        newPackageManagerContent.afterContentCreated { content ->
          afterResultActionMarker(newWrappedVCPKGPackageManager, content.executionManager)
        }
      }.invoke()

      // Registration follows the call to invoke(), so it does not wait for profile assignment,
      // which runs only inside the success link.
      PackageManagersHolder.addPackageManager(project, newWrappedVCPKGPackageManager, newPackageManagerContent)
    }

    // The dialog closes only after one of the three branches has registered or updated a manager.
    super.doOKAction()
  }

  @TestOnly
  fun testInstall() {
    val testService = TestPropertiesService.getInstance()
    nameOfPackageManager.set(testService.getAndRemoveNotNullUserData(TestPropertiesService.PACKAGE_MANAGER_NEW_NAME_KEY))
    localPathToPackageManager.set(testService.getAndRemoveNotNullUserData(TestPropertiesService.PACKAGE_MANAGER_NEW_PATH_KEY))
    doOKAction()
  }

  companion object {
    private const val VCPKG_PREFIX = "vcpkg"
    /**
     * This is the folder under the user's home that holds default install locations.
     */
    const val VCPKG_DEFAULT_DIRECTORY = ".vcpkg-clion"
  }
}
