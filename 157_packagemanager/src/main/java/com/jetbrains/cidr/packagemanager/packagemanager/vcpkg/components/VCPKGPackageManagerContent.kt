/*
 * Builds the vcpkg tool-window content as a horizontal splitter: the left side holds a search
 * field, an actions toolbar and a package tree table, and the right side shows details for the
 * selected packages. Every package operation is passed to one VcpkgPackageManagerExecutor, which
 * returns a CallerEngineBackgroundTask that the caller starts with `()`. The search text lives in
 * a shared `query` property that the search field writes and the tree model and table read. Tree
 * selection flows through `selectData` to the details panel, and on construction the installed
 * list, an empty search and a full reload run one after another.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.manager.service.PackageManagerService
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.components.PackageManagerUtilsComponents
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.PackageNameWithTriplet
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packageinfo.VcpkgPackageManagerPackageDataInfo
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.PackageTreeSelectable
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.PackagesTreeTable
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister.VCPKGRegistryPackageManager
import org.jetbrains.annotations.TestOnly
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants
import javax.swing.tree.TreeNode

/**
 * Splits horizontally with the divider at 35% of the width, and the user can move it only between
 * 25% and 45%; as a Disposable it owns the tree model and the details panel.
 */
class VCPKGPackageManagerContent(val packageManager: VCPKGPackageManager, val project: Project) :
  OnePixelSplitter(false, 0.35f, 0.25f, 0.45f), PackageTreeSelectable, Disposable {

  /**
   * Current search text, starting empty; the tree model and the table both observe it, so changing
   * it refilters the tree.
   */
  @TestOnly
  val query: AtomicProperty<@NlsSafe String> = AtomicProperty("")

  /**
   * The helper's callback writes each entered text into `query`; the field itself runs no vcpkg
   * query.
   */
  internal val search: SearchTextField = PackageManagerUtilsComponents.queryWithDelay { query.set(it) }

  /**
   * Every operation method below delegates here, and the manifest manager and manifest-mode flag
   * are read from it too.
   */
  val executionManager = VcpkgPackageManagerExecutor(packageManager, project)
  val isManifestMode: ObservableProperty<Boolean> = executionManager.isManifestMode

  @TestOnly
  val packagesTreeModel: PackagesTreeTableModel

  private val packagesTreeTable: PackagesTreeTable

  internal val scrollableTable: JBScrollPane

  init {
    // The model combines installed packages, manifest packages, all known packages and packages
    // with updates, filtered by `query`; the fourth argument is a fresh property starting at null.
    packagesTreeModel =
      PackagesTreeTableModel(packageManager.installedPackagesList,
                             executionManager.manifestManager.packages,
                             packageManager.packages,
                             AtomicProperty(null),
                             packageManager.updatePackages,
                             query)
    // Tying the model to this content disposes it when the content is disposed.
    Disposer.register(this, packagesTreeModel)
    // The table gets the same `query` and model, plus this content as its PackageTreeSelectable,
    // so selection changes and actions come back through `selectData` and `actionOnSelected`.
    packagesTreeTable = PackagesTreeTable(query, packagesTreeModel, this)
    // Horizontal scrolling is disabled, so the table must fit the width of the left pane.
    scrollableTable = JBScrollPane(packagesTreeTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER).apply {
      border = JBEmptyBorder(UIUtil.PANEL_REGULAR_INSETS)
    }
  }

  /**
   * Starts with three empty lists, meaning nothing is selected. It must be declared before
   * `packagesInfo`, because Kotlin runs property initializers in source order and the details
   * panel reads this property when it is built.
   */
  override val selectData: ObservableMutableProperty<PackageTreeSelectable.SelectData> =
    AtomicProperty(PackageTreeSelectable.SelectData(emptyList(), emptyList(), emptyList()))

  private val packagesInfo = VcpkgPackageManagerPackageDataInfo(this, selectData)

  init {
    // The details panel is disposed together with this content.
    Disposer.register(this, packagesInfo)
    // When a model node changes, only that subtree is reloaded, and the table's saved state is
    // then reapplied so the reload does not reset what the user sees.
    packagesTreeModel.treeNode.listeners.add(object : PackagesTreeTableModel.ModelChangedListener {
      override fun nodeChanged(node: TreeNode) {
        packagesTreeModel.reload(node)
        packagesTreeTable.restoreState()
      }
    })
  }

  /**
   * Declared after the init blocks that create `search` and `scrollableTable`, because
   * initializers run top to bottom and this panel places both. The table row is resizable, so it
   * takes any spare height.
   */
  private val packagesPanel = panel {
    row {
      cell(search).align(AlignX.FILL).resizableColumn()
      cell(getPackageManagerActionsComponent())
    }
    row {
      cell(scrollableTable).align(Align.FILL)
    }.layout(RowLayout.INDEPENDENT)
      .resizableRow()
  }

  init {
    // Left side is the search and table panel; right side is the details panel, which
    // `actionOnSelected` looks up again later.
    firstComponent = packagesPanel
    secondComponent = packagesInfo
    // Load the installed packages first, then the package list, then reload all packages
    installedPackagesList()
      .addSuccessfulChainLink {
        // Each follow-up step is queued with invokeLater, so it starts on the UI thread after the
        // previous task succeeds. If any step fails, the later steps never run.
        invokeLater {
          // An empty query string asks for the unfiltered package list before the full reload
          // starts.
          query("")
            .addSuccessfulChainLink {
              invokeLater {
                // The first `()` builds the reload task and the second one starts it.
                reloadAllPackages()()
              }
            }()
        }
      }()
  }

  /**
   * Returns the task without starting it; the caller must invoke it.
   */
  fun startPackageManager(): CallerEngineBackgroundTask<Boolean> {
    return executionManager.startPackageManager()
  }

  /**
   * By default the listing completes without a success notification; it always uses classic mode,
   * whatever the manifest flag says.
   */
  private fun installedPackagesList(notificationOnSuccessful: Boolean = false): CallerEngineBackgroundTask<List<VCPKGTripletDescriptionPackage>> {
    return executionManager.installedPackagesListClassic(notificationOnSuccessful)
  }

  private fun futureQuery(query: String, callable: (List<VCPKGDescriptionPackage>) -> Unit):
    CallerEngineBackgroundTask<List<VCPKGDescriptionPackage>> {
    return executionManager.futureQuery(query, callable)
  }

  fun query(queryString: String): CallerEngineBackgroundTask<List<VCPKGDescriptionPackage>> {
    return executionManager.query(queryString)
  }

  internal fun reloadAllPackages(): CallerEngineBackgroundTask<List<VCPKGDescriptionPackage>> {
    return executionManager.reloadAllPackages()
  }

  /**
   * Of the install, remove and upgrade methods, only this one marks its task cancellable; the
   * result pairs the installed packages with a string.
   */
  fun installPackageClassic(pkgs: List<DisplayableDependencyPackage>)
    : CallerEngineBackgroundTask<Pair<List<VCPKGTripletPackage>, String>> {
    return executionManager.installPackageClassic(pkgs).addStandardCancellability()
  }

  /**
   * When `recursive` is true, the flag is passed to the executor; the result lists the removed
   * name and triplet pairs.
   */
  fun removePackageClassic(pkgs: List<DisplayableDependencyPackage>, recursive: Boolean)
    : CallerEngineBackgroundTask<List<PackageNameWithTriplet>> {
    return executionManager.removePackageClassic(pkgs, recursive)
  }

  fun upgradePackageClassic(pkg: List<DisplayableDependencyPackage>)
    : CallerEngineBackgroundTask<List<VCPKGTripletPackage>> {
    return executionManager.upgradePackageClassic(pkg)
  }

  /**
   * Result pairs each package name and triplet with two versions; the toolbar's update-repository
   * action calls this.
   */
  internal fun updateManager()
    : CallerEngineBackgroundTask<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> {
    return executionManager.updateManager()
  }

  /**
   * Called by the toolbar's upgrade-repository action.
   */
  internal fun upgradeManager(): CallerEngineBackgroundTask<List<VCPKGTripletPackage>> {
    return executionManager.upgradeManager()
  }

  /**
   * Called by the toolbar's check-for-update action; the task yields a Boolean.
   */
  internal fun checkForUpdate() : CallerEngineBackgroundTask<Boolean> {
    return executionManager.checkForUpdate()
  }

  /**
   * Called by the toolbar's update-git-repository action.
   */
  internal fun updateGitRepository(): CallerEngineBackgroundTask<Unit> {
    return executionManager.updateGitRepository()
  }

  /**
   * Same result shape as `updateManager`; the toolbar's pull-and-update action calls this.
   */
  fun gitAndVcpkgUpdate(): CallerEngineBackgroundTask<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> {
    return executionManager.gitAndVcpkgUpdate()
  }

  /**
   * Called by the toolbar's upgrade-all action.
   */
  fun gitAndVcpkgUpgrade(): CallerEngineBackgroundTask<List<VCPKGTripletPackage>> {
    return executionManager.gitAndVcpkgUpgrade()
  }

  fun installPackagesManifest(pkgs: List<DisplayableDependencyPackage>): CallerEngineBackgroundTask<Unit> {
    return executionManager.installPackagesManifest(pkgs)
  }

  /**
   * Each package can carry an optional string hint, which may be null.
   */
  fun installPackagesManifestWithHints(pkgsWithHints: List<Pair<DisplayableDependencyPackage, String?>>): CallerEngineBackgroundTask<Unit> {
    return executionManager.installPackagesManifestWithHints(pkgsWithHints)
  }

  fun removePackagesManifest(pkgs: List<DisplayableDependencyPackage>): CallerEngineBackgroundTask<Unit> {
    return executionManager.removePackagesManifest(pkgs)
  }

  fun updatePackagesManifest(pkgs: List<DisplayableDependencyPackage>): CallerEngineBackgroundTask<Unit> {
    return executionManager.updatePackagesManifest(pkgs)
  }

  /**
   * Passes the tree's action to the details panel only if that panel is still the right component;
   * otherwise the action is silently dropped.
   */
  override fun actionOnSelected(actionType: PackageTreeSelectable.Action) {
    val component = this.secondComponent as? VcpkgPackageManagerPackageDataInfo ?: return
    component.onAction(actionType)
  }

  /**
   * The star result type means the caller gets no typed result from this task.
   */
  fun installPackages(pkgs: List<DisplayableDependencyPackage>): CallerEngineBackgroundTask<*> {
    return executionManager.installPackages(pkgs)
  }

  fun addSource(registry: VCPKGRegistryPackageManager) {}

  fun removeSource(registry: VCPKGRegistryPackageManager) {}

  fun changeSource() {}

  /**
   * Marks the task cancellable and returns the same task, so it can be chained inside a return
   * expression.
   */
  private fun <R> CallerEngineBackgroundTask<R>.addStandardCancellability(): CallerEngineBackgroundTask<R> {
    return apply {
      cancellable()
    }
  }

  /**
   * Passes straight to the table's manifest-mode expansion.
   */
  fun expandManifestModeTable() {
    packagesTreeTable.expandManifestMode()
  }

  /**
   * Builds a horizontal toolbar. Console, pull-and-update and upgrade-all are top-level buttons,
   * and four repository maintenance actions are grouped behind a "More" popup button.
   */
  internal fun getPackageManagerActionsComponent(): JComponent {

    // Texts are wrapped in Suppliers so they are read from the bundle when shown, not fixed at
    // construction time.
    val checkForUpdateName = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.check.for.update.name") }
    val checkForUpdateDescription = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.check.for.update.description") }
    val checkForUpdateIcon = AllIcons.Actions.DependencyAnalyzer
    val checkForUpdate = object : AnAction(checkForUpdateName, checkForUpdateDescription, checkForUpdateIcon) {
      override fun actionPerformed(e: AnActionEvent) {
        // The qualified `this` calls the content's method rather than the anonymous action's; the
        // trailing `()` starts the returned task.
        this@VCPKGPackageManagerContent.checkForUpdate()()
      }
    }

    val updateRepositoryName = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.update.repository.name") }
    val updateRepositoryDescription = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.update.repository.description") }
    val updateRepositoryIcon = AllIcons.Actions.Refresh
    val updateRepository = object : AnAction(updateRepositoryName, updateRepositoryDescription, updateRepositoryIcon) {
      override fun actionPerformed(e: AnActionEvent) {
        this@VCPKGPackageManagerContent.updateManager()()
      }
    }

    val upgradeRepositoryName = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.upgrade.repository.name") }
    val upgradeRepositoryDescription = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.upgrade.repository.description") }
    val upgradeRepositoryIcon = AllIcons.Actions.ForceRefresh
    val upgradeRepository = object : AnAction(upgradeRepositoryName, upgradeRepositoryDescription, upgradeRepositoryIcon) {
      override fun actionPerformed(e: AnActionEvent) {
        this@VCPKGPackageManagerContent.upgradeManager()()
      }
    }

    val updateGitRepositoryName = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.update.git.repository.name") }
    val updateGitRepositoryDescription = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.update.git.repository.description") }
    val updateGitRepositoryIcon = AllIcons.Actions.Download
    val updateGitRepository = object : AnAction(updateGitRepositoryName, updateGitRepositoryDescription, updateGitRepositoryIcon) {
      override fun actionPerformed(e: AnActionEvent) {
        this@VCPKGPackageManagerContent.updateGitRepository()()
      }
    }

    // Together with `isPopup`, the group opens as a dropdown menu instead of adding its four
    // actions inline.
    val group = DefaultActionGroup(*arrayOf(checkForUpdate, updateRepository, upgradeRepository, updateGitRepository))
    group.isPopup = true

    // Uses `messagePointer` where the other actions build Suppliers by hand; both forms resolve
    // text lazily.
    val showConsoleName = PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.show.console.name")
    val showConsoleDescription = PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.show.console.description")
    val showConsoleIcon = AllIcons.Nodes.Console
    val showConsole = object : AnAction(showConsoleName, showConsoleDescription, showConsoleIcon) {
      override fun actionPerformed(e: AnActionEvent) {
        project.service<PackageManagerService>().getConsole(packageManager.name).showConsole(true)
      }
      // Tells the platform to update this action's presentation on the event dispatch thread.
      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    }

    val pullAndUpdateName = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.pull.and.update.name") }
    val pullAndUpdateDescription = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.pull.and.update.description") }
    val pullAndUpdateIcon = AllIcons.Actions.CheckOut
    val pullAndUpdate = object : AnAction(pullAndUpdateName, pullAndUpdateDescription, pullAndUpdateIcon) {
      override fun actionPerformed(e: AnActionEvent) {
        gitAndVcpkgUpdate()()
      }
    }

    val updateAllName = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.upgrade.all.name") }
    val updateAllDescription = Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.upgrade.all.description") }
    val updateAllIcon = AllIcons.Actions.BuildLoadChanges
    val updateAll = object : AnAction(updateAllName, updateAllDescription, updateAllIcon) {
      override fun actionPerformed(e: AnActionEvent) {
        gitAndVcpkgUpgrade()()
      }
    }

    val moreActions = DefaultActionGroup()
    moreActions.add(showConsole)
    moreActions.add(pullAndUpdate)
    moreActions.add(updateAll)
    moreActions.add(group)

    // The group's presentation is set after it is added; it changes the same template object, so
    // the toolbar still shows the "More" icon without a dropdown arrow.
    group.templatePresentation.icon = AllIcons.Actions.More
    group.templatePresentation.putClientProperty(ActionButton.HIDE_DROPDOWN_ICON, true)
    val moreActionsToolbar: ActionToolbar = ActionManager.getInstance()
      .createActionToolbar("ToolwindowContent", moreActions, true)
    // Makes this content the context component for the toolbar's actions, so their data context
    // comes from this panel.
    moreActionsToolbar.targetComponent = this
    return moreActionsToolbar.component
  }
}
