/*
 * Shows the details of the packages selected in the vcpkg package tree and runs install, remove
 * and upgrade on them. Changes to the selection, the known triplets or the manifest packages each
 * call rebuild, which writes into AtomicProperty fields that the Kotlin UI DSL rows in mainPanel
 * are bound to or made visible by. Dependencies of a single selected package are loaded in a
 * background task, debounced by an Alarm, and a newer load cancels the previous one under a lock.
 * Every action goes through getPackages, which splits the selection into a classic list and a
 * manifest list and launches one task per non-empty list.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packageinfo

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.Alarm
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask.Companion.launchBackgroundEngineTask
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.UpgradeBaselineAction
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.vcpkg.components.VcpkgPackageManagerContent
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackageTreeSelectable
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackageTreeSelectable.SelectData
import java.awt.BorderLayout
import java.util.concurrent.locks.ReentrantLock
import javax.swing.JPanel
import kotlin.concurrent.withLock

/**
 * Info panel bound to the tree selection; rebuild keeps its properties in step with the package
 * manager's triplets, installed packages and manifest packages.
 */
internal class VcpkgPackageManagerPackageDataInfo(
  private val packageManagerContent: VcpkgPackageManagerContent,
  private val selectedData: ObservableProperty<SelectData>,
) : JPanel(), Disposable {

  /**
   * Called without a triplet, so getPackages splits the selection by manifest mode rather than
   * forcing one target.
   */
  fun onAction(action: PackageTreeSelectable.Action) {
    when (action) {
      is PackageTreeSelectable.Action.Install -> install()
      is PackageTreeSelectable.Action.Remove -> remove()
      is PackageTreeSelectable.Action.Upgrade -> upgrade()
    }
  }

  /**
   * Stays true until rebuild sees at least one selected name; it switches between the detail rows
   * and the empty placeholder.
   */
  private val isEmptySelected = AtomicProperty(true)
  val name = AtomicProperty("")
  val version = AtomicProperty("")
  private val isVersionVisible = AtomicProperty(true)
  val description = AtomicProperty("")
  /**
   * Mirrors the package manager's triplet list; the listener is registered with this panel as its
   * disposable.
   */
  private val triplets = AtomicProperty(packageManagerContent.packageManager.triplets.get()).apply {
    packageManagerContent.packageManager.triplets.afterChange(this@VcpkgPackageManagerPackageDataInfo) { set(it) }
  }
  private val dependencies = AtomicProperty("")

  /**
   * Indicator of the latest dependency load, read and replaced only under dependenciesLock so a
   * newer load can cancel it.
   */
  private var previousDependenciesIndicator: ProgressIndicator? = null

  /**
   * Debounces dependency loading so quick selection changes start only the last scheduled load.
   */
  private val dependenciesAlarm = Alarm()

  private val dependenciesLock = ReentrantLock()

  /**
   * Maps each triplet name to a pair of (shown as installed, label text); the whole map is
   * replaced when the triplet set changes, and the triplets sub-panel receives this property.
   */
  private val tripletsPanelsVisibility =
      AtomicProperty<Map<String, Pair<AtomicProperty<Boolean>, AtomicProperty<String>>>>(mutableMapOf())
  private val isAnyInstalled = AtomicProperty(false)
  /**
   * Display entry meaning "no explicit triplet"; choosing it makes the install button pass null.
   */
  private val letsVcpkgDecide = PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.lets.cmake.decide")
  private val selectedToInstallTriplet = AtomicProperty(letsVcpkgDecide)
  /**
   * Combo box entries: the sentinel first, then the known triplets, or only the sentinel while
   * triplets are null.
   */
  private val listTriplets =
      triplets.transform { listOf(letsVcpkgDecide) + (it ?: emptyList()) }

  /**
   * A non-null value switches the panel to the manifest install/remove row instead of the classic
   * install and remove rows.
   */
  private val manifestManagerPackages = packageManagerContent.executionManager.manifestManager.packages
  private val isShowManifest = AtomicProperty(false)

  /**
   * Each set by rebuild only while both the manifest packages and the installed packages are
   * loaded; otherwise the previous values stay.
   */
  private val isShowInstallManifest = AtomicProperty(false)
  private val isShowRemoveManifest = AtomicProperty(false)

  /**
   * Classic install and remove rows and the manifest row are mutually exclusive through
   * isShowManifest; the placeholder row shows only when nothing is selected.
   */
  private val mainPanel = panel {
    row {
      packageNameRow(this)
    }.visibleIf(!isEmptySelected)
    row {
      packageVersionRow(this)
    }.visibleIf(!isEmptySelected)
    row {
      installClassicRow(this)
    }.visibleIf(!isEmptySelected and !isShowManifest)
    row {
      installManifestRow(this)
    }.visibleIf(!isEmptySelected and isShowManifest)
    row {
      removeRow(this)
    }.visibleIf(!isEmptySelected and !isShowManifest)
    row {
      descriptionRow(this)
    }.visibleIf(!isEmptySelected)
    row {
      dependenciesRow(this)
    }.visibleIf(!isEmptySelected)
    row {
      emptyTestRow(this)
    }.resizableRow().visibleIf(isEmptySelected)
  }

  /**
   * Each listener passes its new value to rebuild, which reads the other two sources' current
   * values through its defaults.
   */
  init {
    selectedData.afterChange {
      rebuild(currentData = it)
    }
    triplets.afterChange {
      rebuild(currentTriplets = it)
    }
    manifestManagerPackages.afterChange {
      rebuild(currentManifestPackages = it)
    }

    // Fills the properties once so the panel is correct before any change arrives.
    rebuild()

    layout = BorderLayout()

    border = JBUI.Borders.empty(8)

    add(JBScrollPane(mainPanel, JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER))
  }

  /**
   * Initial text comes from the current value; bindText keeps it updated afterwards.
   */
  private fun packageNameRow(row: Row) {
    row.text(name.get())
        .applyToComponent {
          font = JBFont.label().asBold().deriveFont(JBUI.scale(20).toFloat())
        }
        .bindText(name)
  }

  private fun packageVersionRow(row: Row) {
    row.label(version.get())
        .applyToComponent {
          font = JBFont.label().asPlain().deriveFont(JBUI.scale(12).toFloat())
        }
        .bindText(version)
        .visibleIf(isVersionVisible)
  }

  /**
   * The sentinel maps to null, so install falls through to the mode-based split in getPackages;
   * any other entry forces that triplet on every selected package.
   */
  private fun installClassicRow(row: Row) {
    row.button(PackageManagerBundle.message("vcpkg.toolwindow.button.install.package.name")) {
      val get = selectedToInstallTriplet.get()
      val triplet = if (get == letsVcpkgDecide) {
        null
      } else {
        get
      }

      install(triplet)
    }
    row.label(PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.name"))
    row.cell(SelectTripletComboBox(listTriplets, selectedToInstallTriplet))
  }

  /**
   * Both buttons pass the fake triplet, which makes getPackages send the whole selection to the
   * manifest list.
   */
  private fun installManifestRow(row: Row) {
    row.button(PackageManagerBundle.message("vcpkg.toolwindow.package.info.vcpkg.json.install")) {
      install(MANIFEST_MODE_TRIPLET_SIMULATION)
    }.visibleIf(isShowInstallManifest)
    row.button(PackageManagerBundle.message("vcpkg.toolwindow.package.info.vcpkg.json.remove")) {
      remove(MANIFEST_MODE_TRIPLET_SIMULATION)
    }.visibleIf(isShowRemoveManifest)
  }

  /**
   * Exactly one of the two labels is visible, chosen by isAnyInstalled; the triplets panel draws a
   * row per entry of tripletsPanelsVisibility.
   */
  private fun removeRow(row: Row) {
    row.label(PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.no.triplets.found"))
        .applyToComponent {
          font = JBFont.label().asPlain().deriveFont(JBUI.scale(12).toFloat())
        }.visibleIf(!isAnyInstalled)
        .align(AlignY.TOP)
    row.label(PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.installed.triplets"))
        .applyToComponent {
          font = JBFont.label().asPlain().deriveFont(JBUI.scale(12).toFloat())
        }.visibleIf(isAnyInstalled).align(AlignY.TOP)
        .customize(UnscaledGaps(top = 11))

    row.cell(
      VcpkgPackageManagerPackageTripletsInfo(
        tripletsPanelsVisibility,
        this@VcpkgPackageManagerPackageDataInfo
      )
    )
  }

  private fun descriptionRow(row: Row) {
    row.text(description.get()).bindText(description)
  }

  private fun dependenciesRow(row: Row) {
    row.text(dependencies.get()).bindText(dependencies)
  }

  /**
   * Placeholder shown while no package is selected.
   */
  private fun emptyTestRow(row: Row) {
    val text =
        JBPanelWithEmptyText().withEmptyText(PackageManagerBundle.message("vcpkg.toolwindow.package.not.selected"))

    row.cell(text).align(Align.FILL)
  }

  /**
   * Defaults read current values, so each listener only supplies the source that changed.
   */
  private fun rebuild(
    currentData: SelectData = selectedData.get(),
    currentTriplets: List<String>? = triplets.get(),
    currentManifestPackages: List<DisplayableDependencyPackage>? = manifestManagerPackages.get(),
  ) {
    // Order-insensitive comparison: keys {x64-linux, arm64} and list [arm64, x64-linux] both give
    // "arm64, x64-linux", so the map is left alone.
    val tripletsString = tripletsPanelsVisibility.get().keys.sorted().joinToString()
    val currentTripletsString = currentTriplets?.sorted()?.joinToString()

    if (tripletsString != currentTripletsString) {
      val newTripletsVisibility = tripletsPanelsVisibility.get().toMutableMap()

      // putIfAbsent keeps existing property objects, so UI already bound to them keeps working.
      currentTriplets?.forEach { triplet ->
        newTripletsVisibility.putIfAbsent(triplet, Pair(AtomicProperty(false), AtomicProperty("")))
      }

      // Iterates a copy of the keys because entries are removed from the map during the loop; with
      // null triplets nothing is removed.
      newTripletsVisibility.keys.toList().forEach {
        if (currentTriplets != null && !currentTriplets.contains(it)) {
          newTripletsVisibility.remove(it)
        }
      }

      tripletsPanelsVisibility.set(newTripletsVisibility)
    }

    val currentTripletVisibility = tripletsPanelsVisibility.get()

    isShowManifest.set(currentManifestPackages != null)

    // Names from all three selection lists; a name present in two lists counts twice and moves the
    // panel to the multi-selection branch.
    val names =
        currentData.selectedGlobal.map { it.name } + currentData.selectedInstalledClassic.map { it.name } + currentData.selectedInstalledManifest.map { it.name }
    name.set(names.joinToString())

    val installed = packageManagerContent.packageManager.installedPackages.get()
    if (currentManifestPackages != null && installed != null) {
      // Install is offered when some selected package is not yet in the manifest
      isShowInstallManifest.set(names.any { searchName ->
        !currentManifestPackages.any { it.name == searchName }
      })

      // Remove is offered when some selected name is in the manifest; a mixed selection shows both
      // buttons.
      isShowRemoveManifest.set(names.any { searchName ->
        currentManifestPackages.any { it.name == searchName }
      })
    }

    // Zero names shows the placeholder, one shows full details, more shows only the combined
    // installed triplets.
    when (names.size) {
      0 -> isEmptySelected.set(true)
      1 -> {
        isEmptySelected.set(false)

        // The single package comes from whichever list holds it.
        val pkg =
            (currentData.selectedGlobal + currentData.selectedInstalledClassic + currentData.selectedInstalledManifest).first()
        version.set(pkg.version?.toString() ?: "")
        isVersionVisible.set(true)

        // When installedPackages is not loaded yet, the package is treated as not installed.
        val installedPkgs = packageManagerContent.packageManager.installedPackages.get()?.get(pkg.name)

        // First clear all
        currentTripletVisibility.values.forEach { it.first.set(false) }

        // The pair's first element maps triplet to installed package; triplets missing from the
        // visibility map are skipped by the safe calls.
        if (installedPkgs?.first?.isNotEmpty() == true) {
          isAnyInstalled.set(true)

          for ((triplet, installedPkg) in installedPkgs.first) {
            val text = if (installedPkg.version == null) {
              triplet
            } else {
              PackageManagerBundle.message(
                "vcpkg.toolwindow.package.triplet.name.and.version",
                triplet,
                installedPkg.version
              )
            }

            currentTripletVisibility[triplet]?.second?.set(text)
            currentTripletVisibility[triplet]?.first?.set(true)
          }

        } else {
          isAnyInstalled.set(false)
        }

        // Uses the description the package carries, else looks it up by name in the full package
        // list, else empty.
        when (val ddp = pkg) {
          is VCPKGDescriptionPackage -> description.set(ddp.description)
          is VCPKGTripletDescriptionPackage -> description.set(ddp.description)
          else -> {
            val newPkg = packageManagerContent.packageManager.packages.get()?.firstOrNull { it.name == pkg.name }
            description.set(newPkg?.description ?: "")
          }
        }

        // Cancelling first means only the last selection within 500 ms starts a load; the
        // placeholder text shows meanwhile.
        dependenciesAlarm.cancelAllRequests()
        dependencies.set(PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.dependencies.load"))
        dependenciesAlarm.addRequest({
          launchBackgroundEngineTask(
            packageManagerContent.loadDependencies(pkg)
                .beforeRun {
                  // Cancels the previous load if still running and records this one; the lock
                  // serialises this across concurrently starting tasks.
                  dependenciesLock.withLock {
                    previousDependenciesIndicator?.let { prev ->
                      if (prev.isRunning && !prev.isCanceled) {
                        prev.cancel()
                      }
                    }

                    previousDependenciesIndicator = it
                  }
                }
                .onSuccess {
                  // An empty result shows the "no dependencies" message, otherwise the joined
                  // dependency names.
                  dependencies.set(
                    if ((result as List<*>).isEmpty()) {
                      PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.dependencies.no")
                    } else {
                      PackageManagerBundle.message(
                        "vcpkg.toolwindow.package.triplet.dependencies",
                        (result as List<*>).joinToString()
                      )
                    }
                  )
                }
                .onFailure {
                  dependencies.set(PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.dependencies.failed"))
                }
          )
        }, 500)

      }
      else -> {
        // Multi-selection: no version, description or dependencies are shown.
        isEmptySelected.set(false)

        val packages = currentData.selectedGlobal + currentData.selectedInstalledClassic + currentData.selectedInstalledManifest

        isVersionVisible.set(false)

        // First clear all
        currentTripletVisibility.values.forEach { it.first.set(false) }

        // When installedPackages is not loaded yet, no triplet is shown as installed.
        val installedPackages = packageManagerContent.packageManager.installedPackages.get().orEmpty()

        // Union of installed triplets of all selected packages; e.g. A on x64-windows and B on
        // x64-windows and x86-windows shows two triplets, labelled by name only.
        installedPackages
            .toList()
            .filter { namePair ->
              packages.any { it.name == namePair.first }
            }
            .map { it.second.first.keys }
            .flatten()
            .distinct()
            .forEach {
              currentTripletVisibility[it]?.first?.set(true)
              currentTripletVisibility[it]?.second?.set(it)
            }

        description.set("")
        // Drops a pending dependency load so its result is not scheduled for a stale selection.
        dependenciesAlarm.cancelAllRequests()
        dependencies.set("")
      }
    }
  }

  /**
   * Null returns the list unchanged; otherwise each package is wrapped with the triplet,
   * description packages keeping their description.
   */
  private fun forceTriplet(pkgs: List<DisplayableDependencyPackage>, triplet: String?): List<DisplayableDependencyPackage> {
    if (triplet == null) {
      return pkgs
    }

    return pkgs.map {
      when (it) {
        is VCPKGDescriptionPackage -> VCPKGTripletDescriptionPackage.withTriplet(it, triplet)
        else -> VCPKGTripletPackage.withTriplet(it, triplet)
      }
    }
  }

  /**
   * Returns (classic list, manifest list). The fake triplet sends everything to the manifest, a
   * real triplet sends everything to classic with that triplet forced.
   */
  private fun getPackages(triplet: String?): Pair<List<DisplayableDependencyPackage>, List<DisplayableDependencyPackage>> {
    if (triplet == MANIFEST_MODE_TRIPLET_SIMULATION) {
      val selected = selectedData.get()
      return Pair(
        emptyList(),
        selected.selectedGlobal + selected.selectedInstalledClassic + selected.selectedInstalledManifest // Take all
      )
    } else if (triplet != null) {
      val selected = selectedData.get()
      return Pair(
        forceTriplet(
          selected.selectedGlobal + selected.selectedInstalledClassic + selected.selectedInstalledManifest, // Take all
          triplet
        ),
        emptyList()
      )
    }

    val selected = selectedData.get()

    // With no triplet, installed-classic packages always go classic and installed-manifest ones to
    // the manifest; globally selected ones follow the current mode.
    val isManifestMode = packageManagerContent.isManifestMode.get()
    val forPackageManager = selected.selectedInstalledClassic + (if (!isManifestMode) selected.selectedGlobal else emptyList())
    val forJson = selected.selectedInstalledManifest + (if (isManifestMode) selected.selectedGlobal else emptyList())

    return Pair(
      forPackageManager, forJson
    )
  }

  /**
   * Each non-empty list gets its own background task, so a mixed selection starts two.
   */
  private fun install(triplet: String? = null) {
    val pkgs = getPackages(triplet)

    if (pkgs.first.isNotEmpty()) {
      launchBackgroundEngineTask(
        packageManagerContent.installPackageClassic(pkgs.first, null),
      )
    }

    if (pkgs.second.isNotEmpty()) {
      launchBackgroundEngineTask(
        packageManagerContent.executionManager.installPackagesManifest(pkgs.second, null),
      )
    }
  }

  fun remove(triplet: String? = null) {
    val pkgs = getPackages(triplet)

    if (pkgs.first.isNotEmpty()) {
      launchBackgroundEngineTask(packageManagerContent.removePackageClassic(pkgs.first, true))
    }

    if (pkgs.second.isNotEmpty()) {
      launchBackgroundEngineTask(packageManagerContent.executionManager.removePackagesManifest(pkgs.second))
    }
  }

  /**
   * The manifest side runs a baseline upgrade for those packages rather than a per-package engine
   * task.
   */
  fun upgrade(triplet: String? = null) {
    val pkgs = getPackages(triplet)

    if (pkgs.first.isNotEmpty()) {
      launchBackgroundEngineTask(packageManagerContent.upgradePackageClassic(pkgs.first))
    }

    if (pkgs.second.isNotEmpty()) {
      UpgradeBaselineAction(packageManagerContent.executionManager, pkgs.second).run()
    }
  }

  override fun dispose() = Unit

  companion object {
    /**
     * Compared by equality in getPackages only; the manifest branch never forces it onto a
     * package.
     */
    private const val MANIFEST_MODE_TRIPLET_SIMULATION = "MANIFEST MODE FAKE TRIPLET"
  }
}
