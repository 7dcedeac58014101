/*
 * Shows a popup listing applications installed on a device and blocks the caller until one is
 * picked or the popup goes away. The constructor builds the list, speed-search filter and loading
 * panel, then wraps them in the popup. showAndGetApp schedules the popup on the UI thread, starts
 * a background coroutine that fetches the application list and then icons, and waits on a shared
 * AsyncPromise. Clicks, Enter, Escape, popup cancellation and project disposal all funnel into
 * setSelectedApp, which completes that promise, and the background job is cancelled once the wait
 * returns.
 */
package com.jetbrains.cidr.execution

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.ListUtil
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.ScrollingUtil
import com.intellij.ui.SortedListModel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.speedSearch.ListWithFilter
import com.intellij.util.Alarm
import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.appExtensions.ExtensionsDebuggingHelper
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Comparator
import java.util.concurrent.CancellationException
import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.jetbrains.concurrency.AsyncPromise

/**
 * Select the application whose extensions you want to debug
 */
class AppCodeSelectHostAppPopup(
  private val myContainerAppBundleId: String?,
  private val myProject: Project,
  private val myDevice: ExtensionsDebuggingHelper,
  private val myPlatform: ApplePlatform) : CoroutineScope {


  /**
   * Recomputed on each access and holds no Job, so each launch here starts a root coroutine;
   * stopping the fetch relies on the Job returned by getApplicationListAndUpdateUI.
   */
  override val coroutineContext: CoroutineContext
    get() = CoroutineName("Application info fetch from device") + Dispatchers.Default

  /**
   * Resumes coroutines on the UI thread through AppUIExecutor; every Swing model, panel and
   * repaint change below goes through it.
   */
  private val edtDispatchContext: ContinuationInterceptor =
    coroutineDispatchingContext(AppUIExecutor.onUiThread())

  /**
   * Completed with the chosen app, or null for any dismissal; showAndGetApp blocks on it.
   */
  private val mySelectedHostApp: AsyncPromise<HostApplicationInfo> = AsyncPromise()
  /**
   * Keeps entries sorted by displayedName, so the order the device reports them in does not
   * matter.
   */
  private val myModel = SortedListModel(Comparator.comparing(HostApplicationInfo::displayedName))

  private lateinit var myLoadingPanel: JBLoadingPanel
  private lateinit var myListWithFilter: ListWithFilter<*>
  private lateinit var myList: JBList<HostApplicationInfo>

  /**
   * Assigned in init; initAppListPanel has to run before initPopup because the popup is built
   * around myLoadingPanel and myListWithFilter.
   */
  private lateinit var myPopup: JBPopup

  companion object {
    private val DIALOG_DIMENSION = Dimension(400, 400)

    /**
     * Returns the index of the cell actually under the mouse, or -1. locationToIndex gives the
     * nearest cell even for empty space, so a click below a three-item list yields 2, whose cell
     * bounds do not contain the point, and the result is -1.
     */
    private fun getListIndexOverMouse(list: JList<HostApplicationInfo>, e: MouseEvent): Int {
      if (e.source === list) {
        val point = e.point
        val index = list.locationToIndex(point)
        if (index >= 0) {
          val model = list.model
          if (index < model.size && list.getCellBounds(index, index).contains(point)) {
            return index
          }
        }
      }
      return -1
    }
  }

  init {
    initAppListPanel()
    initPopup()
  }

  /**
   * The popup's own cancel key is disabled because the list binds Escape itself to
   * closePopup(null).
   */
  private fun initPopup() {
    myPopup = JBPopupFactory.getInstance()
      .createComponentPopupBuilder(myLoadingPanel, myListWithFilter)
      .setProject(myProject)
      .setFocusable(true)
      .setRequestFocus(true)
      .setCancelOnClickOutside(true)
      .setCancelOnWindowDeactivation(true)
      .setCancelOnOtherWindowOpen(true)
      .setCancelKeyEnabled(false)
      .setMovable(true)
      .setTitle(AppCodeBundle.message("run.configuration.extension.chooseHostApp"))
      .setFocusOwners(arrayOf<Component>(myListWithFilter))
      .setModalContext(false)
      .setMayBeParent(true)
      .setCancelCallback {
        // Clicking outside, window deactivation or another window opening all resolve the wait
        // with null; returning true lets the popup close.
        setSelectedApp(null)
        true
      }
      .createPopup()
  }

  private fun initAppListPanel() {
    myList = createApplicationJBList()
    val scrollPane = ScrollPaneFactory.createScrollPane(myList, 20, 30)
    scrollPane.preferredSize = DIALOG_DIMENSION
    // Speed search filters rows by displayedName.
    myListWithFilter = ListWithFilter.wrap(myList, scrollPane) {
      it.displayedName
    } as ListWithFilter<*>
    // Blank while loading so no "nothing to show" text sits under the spinner; replaced by the
    // default text or the error message once the fetch ends.
    myList.setEmptyText("")
    myLoadingPanel = JBLoadingPanel(BorderLayout(), myProject)
    myLoadingPanel.add(myListWithFilter, BorderLayout.CENTER)
    myLoadingPanel.setLoadingText(AppCodeBundle.message("run.configuration.extension.loadingApplications"))
    myLoadingPanel.startLoading()
  }

  private fun createApplicationJBList(): JBList<HostApplicationInfo> {
    val list = JBList(myModel)
    list.cellRenderer = MyAppListCellRenderer()
    list.selectedIndex = 0
    list.selectionMode = ListSelectionModel.SINGLE_SELECTION
    val mouseClickListener = object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // Skips clicks another listener already handled, and consumes handled ones so they are not
        // processed twice.
        if (e.isConsumed) return
        val mouseSelectedIndex = getListIndexOverMouse(list, e)
        val listModel = list.model
        if (mouseSelectedIndex >= 0 && mouseSelectedIndex < listModel.size) {
          val selectedValue = listModel.getElementAt(mouseSelectedIndex)
          if (selectedValue == null) return
          e.consume()
          closePopup(selectedValue)
        }
      }
    }
    list.addMouseListener(mouseClickListener)
    // Hovering moves the selection, so Enter acts on the row under the mouse.
    ListUtil.installAutoSelectOnMouseMove(list)
    ScrollingUtil.installActions(list)
    list.registerKeyboardAction(object : ActionListener {
      override fun actionPerformed(e: ActionEvent) {
        closePopup(null)
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    // selectedValue is null when nothing is selected, which resolves the wait with null.
    list.registerKeyboardAction(object : ActionListener {
      override fun actionPerformed(e: ActionEvent) {
        closePopup(list.selectedValue)
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    return list
  }

  /**
   * Blocks the calling thread until the promise completes; the popup itself is shown from a
   * UI-thread coroutine.
   */
  fun showAndGetApp(): HostApplicationInfo? {
    launch(edtDispatchContext) {
      if (myProject.isDisposed) return@launch
      // Tied to the project, so disposing the project disposes the alarm, whose override resolves
      // the wait with null.
      val alarm = object : Alarm(myProject) {
        override fun dispose() {
          setSelectedApp(null)
          super.dispose()
        }
      }
      // Once a result exists the alarm is disposed, which also drops a pending show request.
      mySelectedHostApp.onProcessed { Disposer.dispose(alarm) }
      // The show runs on the alarm after a 10 ms delay, and focus goes to the filter so typing
      // starts speed search.
      alarm.addRequest(
        {
          myPopup.showCenteredInCurrentWindow(myProject)
          IdeFocusManager.findInstanceByComponent(myListWithFilter).requestFocus(myListWithFilter, true)
        },
        10)
    }
    val updateUiJob = getApplicationListAndUpdateUI()
    try {
      // Any failure while waiting, such as interruption, yields null.
      return mySelectedHostApp.get()
    }
    catch (ignored: Exception) {
      return null
    }
    finally {
      // Stops list or icon fetching that is still running after the selection is made.
      updateUiJob.cancel()
    }
  }

  fun setSelectedApp(hostApp: HostApplicationInfo?) {
    mySelectedHostApp.setResult(hostApp)
  }

  private fun closePopup(selectedHostApp: HostApplicationInfo?) {
    setSelectedApp(selectedHostApp)
    myPopup.closeOk(null)
  }

  private fun getApplicationListAndUpdateUI() = launch {
    try {
      // Blocking device query, run on Dispatchers.Default rather than the UI thread.
      var appsList = myDevice.getInstalledApplications(myPlatform.familyIdentifier)
      // Checks for cancellation before touching the UI, in case the popup has already closed.
      yield()
      withContext(edtDispatchContext) {
        myModel.addAll(appsList)
        myLoadingPanel.stopLoading()
        myList.setEmptyText(StatusText.getDefaultEmptyText())
      }
      // Icons are fetched only after names are shown, so the list is usable without them.
      getOrCacheAppIconsAndUpdateUI(appsList)
    }
    catch (e: Exception) {
      // Cancellation is expected when the popup closes early, so only other failures are logged.
      val shouldReportWarning = e !is CancellationException
      val errorMessage = AppCodeBundle.message("run.configuration.extension.failedToObtainAppsList")
      if (shouldReportWarning) {
        OCDeviceLog.LOG.warn(errorMessage, e)
      }
      withContext(edtDispatchContext) {
        myLoadingPanel.stopLoading()
        myList.setEmptyText(errorMessage)
      }
    }
  }

  private suspend fun getOrCacheAppIconsAndUpdateUI(installedAppsList: List<HostApplicationInfo>) {
    for (appInfo in installedAppsList) {
      yield()
      // The app whose bundle id matches myContainerAppBundleId always has its icon refetched
      // instead of taken from the cache.
      val forceIconFetch = myContainerAppBundleId == appInfo.bundleId
      myDevice.fetchOrCacheAppIcon(appInfo, forceIconFetch)
      withContext(edtDispatchContext) {
        // Repaint makes the renderer read the icon that was just cached.
        myListWithFilter.repaint()
      }
    }
  }

  /**
   * Builds a fresh label for every cell, taking the icon from myDevice's cache.
   */
  private inner class MyAppListCellRenderer : DefaultListCellRenderer() {

    override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
      // Assumes the model holds only HostApplicationInfo, as myModel does.
      val comp = createLabel(value as HostApplicationInfo)
      comp.isOpaque = true
      var backgroundColor = list.background
      var foregroundColor = list.foreground
      if (isSelected) {
        backgroundColor = list.selectionBackground
        foregroundColor = list.selectionForeground
      }
      UIUtil.changeBackGround(comp, backgroundColor)
      comp.foreground = foregroundColor
      return comp
    }

    private fun createLabel(appInfo: HostApplicationInfo): JBLabel {
      // Reads the cache only and never fetches; getOrCacheAppIconsAndUpdateUI fills the cache and
      // triggers the repaint that shows the icon.
      val appIcon = myDevice.getCachedIcon(appInfo.bundleId)
      val appLabel = JBLabel(appInfo.displayedName, appIcon, SwingConstants.LEFT)
      UIUtil.addInsets(appLabel, 2, 4, 2, 2)
      return appLabel
    }
  }
}
