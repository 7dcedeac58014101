/*
 * Builds the vcpkg tool window view as a horizontal splitter. The left side holds a search field,
 * a toolbar and the package tree, and the right side holds the package details. A single query
 * property is shared by the search field, the tree model and the tree table, so typed text filters
 * the tree. The selectData property carries the tree selection to the details panel. Construction
 * starts a background load of the installed packages and, once that succeeds, a full reload.
 * Toolbar actions and the public methods hand work to one executor looked up for this project and
 * package manager.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.components.packageinfo.VcpkgPackageManagerPackageDataInfo
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackageTreeSelectable
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackagesTreeTable
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components.PackageManagerUtilsComponents
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants
import javax.swing.tree.TreeNode
import org.jetbrains.annotations.TestOnly

/**
 * View of VCPKG package manager
 *
 * Class contains Package tree and package information components
 */
internal class VcpkgPackageManagerContent(
  val packageManager: VCPKGPackageManager,
  val project: Project,
) : OnePixelSplitter(false, 0.35f, 0.25f, 0.45f), PackageTreeSelectable, Disposable.Default {
  /**
   * Filter text shared by the search callback, the tree model and the tree table, so one set()
   * reaches all three.
   */
  private val query: AtomicProperty<String> = AtomicProperty("")
  /**
   * The callback copies each text it receives into query. The component itself is placed in the
   * first panel row in init.
   */
  private val search = PackageManagerUtilsComponents.queryWithDelay {
    query.set(it)
  }
  /**
   * Every package operation in this class delegates to this executor. The service returns it for
   * this project and package manager.
   */
  val executionManager = VcpkgExecutorService.getInstance(project).getExecutor(packageManager)
  val isManifestMode = executionManager.isManifestMode

  /**
   * The model is built from the installed, manifest, available and upgradable package sources plus
   * the query. It is created before init runs because property initializers and init execute in
   * declaration order.
   */
  @get:TestOnly
  val packagesTreeModel = PackagesTreeTableModel(
    packageManager.installedPackagesList,
    executionManager.manifestManager.packages,
    packageManager.packages,
    packageManager.upgradable,
    query)
  /**
   * Assigned in init, since it needs both the model and this view as its PackageTreeSelectable.
   */
  private val packagesTreeTable: PackagesTreeTable
  private val scrollableTable: JBScrollPane
  /**
   * Starts with three empty lists. The same property object is passed to the details panel in
   * init, so changes made through this view's PackageTreeSelectable side reach that panel.
   */
  override val selectData: ObservableMutableProperty<PackageTreeSelectable.SelectData> = AtomicProperty(
    PackageTreeSelectable.SelectData(emptyList(),
                                     emptyList(),
                                     emptyList())
  )

  private val packagesInfo: VcpkgPackageManagerPackageDataInfo
  private val packagesPanel: DialogPanel

  init {
    // Disposing this view also disposes the model. Disposable.Default gives the view an empty
    // dispose of its own.
    Disposer.register(this, packagesTreeModel)
    packagesTreeTable = PackagesTreeTable(query,
                                          packagesTreeModel,
                                          this)
    scrollableTable = JBScrollPane(packagesTreeTable,
                                   ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
      .apply {
        // Insets keep the table off the splitter edge, and the horizontal scrollbar is disabled so
        // columns must fit the width.
        border = JBEmptyBorder(UIUtil.PANEL_REGULAR_INSETS)
      }

    packagesInfo = VcpkgPackageManagerPackageDataInfo(this,
                                                      selectData)
    // Ties the details panel's lifetime to this view, like the model above.
    Disposer.register(this, packagesInfo)

    // When a tree node reports a change, the model reloads from that node first. Only then does
    // the table restore its state, so the saved state is applied to the reloaded rows.
    packagesTreeModel.treeNode.listeners.add(object : PackagesTreeTableModel.ModelChangedListener {
      override fun nodeChanged(e: TreeNode) {
        packagesTreeModel.reload(e)
        packagesTreeTable.restoreState()
      }
    })
    // The first row pairs search with the toolbar aligned right. In the second row the table fills
    // the cell, and resizableRow gives that row the extra height. RowLayout.INDEPENDENT keeps its
    // cells off the first row's column grid.
    packagesPanel = panel {
      row {
        cell(search).applyToComponent {
          border = JBUI.Borders.empty(0, 8)
        }
        cell(getPackageManagerActionsComponent()).align(AlignX.RIGHT)
      }
      row {
        cell(scrollableTable).align(Align.FILL)
      }.layout(RowLayout.INDEPENDENT).resizableRow()
    }
    // The split proportion starts at 0.35 and is bounded between 0.25 and 0.45 by the constructor
    // arguments.
    firstComponent = packagesPanel
    secondComponent = packagesInfo

    // Load the installed packages first, then reload the full package list
    CallerEngineBackgroundTask.launchBackgroundEngineTask(installedPackagesList(false).onSuccess {
      // The full reload runs only after the installed-list task succeeds. It is scheduled through
      // invokeLater, so a failed first load leaves the full list unloaded.
      invokeLater {
        CallerEngineBackgroundTask.launchBackgroundEngineTask(reloadAllPackages())
      }
    })
  }


  /**
   * Returns a toolbar with three always-visible buttons (console, pull and update, upgrade all)
   * and a popup group holding four more. DumbAwareAction keeps the buttons usable while the IDE is
   * indexing.
   */
  private fun getPackageManagerActionsComponent(): JComponent {
    val packageManagerActions = listOf(
      object : DumbAwareAction(Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.check.for.update.name") },
                               Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.check.for.update.description") },
                               AllIcons.Actions.DependencyAnalyzer) {
        override fun actionPerformed(e: AnActionEvent) {
          CallerEngineBackgroundTask.launchBackgroundEngineTask(checkForUpdate())
        }
      },
      object : DumbAwareAction(Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.update.repository.name") },
                               Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.update.repository.description") },
                               AllIcons.Actions.Refresh) {
        override fun actionPerformed(e: AnActionEvent) {
          CallerEngineBackgroundTask.launchBackgroundEngineTask(updateManager())
        }
      },
      object : DumbAwareAction(Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.upgrade.repository.name") },
                               Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.upgrade.repository.description") },
                               AllIcons.Actions.ForceRefresh) {
        override fun actionPerformed(e: AnActionEvent) {
          CallerEngineBackgroundTask.launchBackgroundEngineTask(upgradeManager())
        }
      },
      object : DumbAwareAction(Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.update.git.repository.name") },
                               Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.update.git.repository.description") },
                               AllIcons.Actions.Download) {
        override fun actionPerformed(e: AnActionEvent) {
          CallerEngineBackgroundTask.launchBackgroundEngineTask(updateGitRepository())
        }
      }
    )

    val moreActionGroup = DefaultActionGroup(
      *packageManagerActions.toTypedArray()).apply {
      // Shows the group as a single More button whose dropdown arrow is hidden. Clicking it opens
      // the four actions as a popup.
      isPopup = true
      templatePresentation.icon = AllIcons.Actions.More
      templatePresentation.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, true)
    }

    val forceMoreActions = listOf(
      object : DumbAwareAction(PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.show.console.name"),
                               PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.show.console.description"),
                               AllIcons.Nodes.Console) {
        override fun actionPerformed(e: AnActionEvent) {
          // Opens the console directly instead of launching a background task like the other
          // buttons.
          executionManager.showConsole()
        }
      },
      object : DumbAwareAction(Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.pull.and.update.name") },
                               Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.pull.and.update.description") },
                               AllIcons.Actions.CheckOut) {
        override fun actionPerformed(e: AnActionEvent) {
          CallerEngineBackgroundTask.launchBackgroundEngineTask(gitAndVcpkgUpdate())
        }
      },
      object : DumbAwareAction(Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.upgrade.all.name") },
                               Supplier { PackageManagerBundle.message("vcpkg.toolwindow.button.upgrade.all.description") },
                               AllIcons.Actions.BuildLoadChanges) {
        override fun actionPerformed(e: AnActionEvent) {
          CallerEngineBackgroundTask.launchBackgroundEngineTask(gitAndVcpkgUpgrade())
        }
      }
    )

    // The popup group is added after the three direct buttons, so it sits at the end of the
    // toolbar.
    val actionGroup = DefaultActionGroup(forceMoreActions).apply {
      add(moreActionGroup)
    }
    // targetComponent makes the actions take their data context from this view. Only the toolbar's
    // Swing component is returned.
    return ActionManager.getInstance().createActionToolbar("ToolwindowContent", actionGroup, true).run {
      targetComponent = this@VcpkgPackageManagerContent
      component
    }
  }

  /**
   * Defaults to no success notification, which is how the initial load in init calls it.
   */
  private fun installedPackagesList(notificationOnSuccessful: Boolean = false) =
    executionManager.installedPackagesListClassic(notificationOnSuccessful)

  private fun reloadAllPackages() =
    executionManager.reloadAllPackages()

  /**
   * Public pass-throughs like this one let other components act through the view without holding
   * the executor. The classic-mode variants take a package list.
   */
  fun installPackageClassic(pkgs: List<DisplayableDependencyPackage>, forceDefaultTriplet: String?) =
    executionManager.installPackageClassic(pkgs, forceDefaultTriplet)

  fun removePackageClassic(pkgs: List<DisplayableDependencyPackage>, recursive: Boolean) =
    executionManager.removePackageClassic(pkgs, recursive)

  /**
   * Hands the whole list to the executor in one call.
   */
  fun upgradePackageClassic(pkg: List<DisplayableDependencyPackage>) =
    executionManager.upgradePackageClassic(pkg)


  /**
   * Internal wrappers used by the More popup actions.
   */
  internal fun updateManager() = executionManager.updateManager()

  internal fun upgradeManager() = executionManager.upgradeManager()

  internal fun checkForUpdate() = executionManager.checkForUpdate()

  internal fun updateGitRepository() = executionManager.updateGitRepository()

  /**
   * Public wrappers used by the pull-and-update and upgrade-all buttons.
   */
  fun gitAndVcpkgUpdate() = executionManager.gitAndVcpkgUpdate()

  fun gitAndVcpkgUpgrade() = executionManager.gitAndVcpkgUpgrade()

  fun loadDependencies(pkg: DisplayableDependencyPackage) = executionManager.loadDependencies(pkg)

  /**
   * Forwards the action only when the right component is still the details panel. Otherwise the
   * safe cast yields null and the call does nothing.
   */
  override fun actionOnSelected(actionType: PackageTreeSelectable.Action) {
    (secondComponent as? VcpkgPackageManagerPackageDataInfo)?.onAction(actionType) ?: return
  }

  /**
   * A null forceDefaultTriplet is passed through unchanged to the executor.
   */
  fun installPackages(pkgs: List<DisplayableDependencyPackage>, forceDefaultTriplet: String? = null) =
    executionManager.installPackages(pkgs, forceDefaultTriplet)

  /**
   * Delegates to the tree table, which owns the expansion of the manifest-mode rows.
   */
  fun expandManifestModeTable() {
    packagesTreeTable.expandManifestMode()
  }

}
