/*
 * Edits one C/C++ toolchain in a Swing grid panel. `init` lays out the fields: name, optional
 * environment file, toolset path and MSVC options, SSH or Docker connection, CMake with its build
 * tool and compilers, and the debugger. `reset` fills those fields from a `Toolchain`, `apply`
 * writes them back, and `isModified` compares them with it. Fields that carry a status are wired
 * through `addChecker`: state is prepared on the UI thread, checked on a pooled thread after a 300
 * ms delay, and shown back on the UI thread. `myUpdating` suppresses these checks while `reset`
 * runs, and `selected` defers them until `onSelected`.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ssh.ui.unified.SshConfigComboBox
import com.intellij.ssh.ui.unified.SshConfigVisibility
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.SeparatorWithText
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.DropDownLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.util.Alarm
import com.intellij.util.ui.GridBag
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.FileName
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolSetFactory
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains.Toolchain
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsPanel
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsUIUtils
import com.jetbrains.cidr.cpp.toolchains.CheckedVersion
import com.jetbrains.cidr.cpp.toolchains.Checker
import com.jetbrains.cidr.cpp.toolchains.CustomEditableToolchainItem
import com.jetbrains.cidr.cpp.toolchains.MSVC
import com.jetbrains.cidr.cpp.toolchains.ToolSetInstallations
import com.jetbrains.cidr.cpp.toolchains.ToolsetCMakeItem
import com.jetbrains.cidr.cpp.toolchains.ToolsetGDBItem
import com.jetbrains.cidr.cpp.toolchains.VersionChecker
import com.jetbrains.cidr.cpp.toolchains.docker.DockerHelper
import com.jetbrains.cidr.cpp.toolchains.docker.DockerSettingsConfigurable
import com.jetbrains.cidr.cpp.ui.toUIStatus
import com.jetbrains.cidr.system.HostData
import com.jetbrains.cidr.system.RemoteDeploymentHelper
import com.jetbrains.cidr.system.RemoteUtil
import com.jetbrains.cidr.toolchains.OSType
import com.jetbrains.cidr.toolchains.SettingsHandler
import com.jetbrains.cidr.ui.ActionComboItem
import com.jetbrains.cidr.ui.SortedCollectionComboBoxModel

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionListener
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashSet

import javax.swing.Box
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

import unnamed.SshCredentialsComponent

/**
 * The panel registers itself under `parentDisposable` in `init`, so disposing the parent sets
 * `isDisposed` and cancels every checker's indicator. `nameChangedListener` is only exposed here;
 * nothing in this class calls it directly.
 */
class ToolchainPanel(
  parentDisposable: Disposable,
  private val myToolSetKind: CPPToolSet.Kind,
  private var myToolSetInstallations: ToolSetInstallations? = null,
  private var mySystemGdbFromPath: FileName? = null,
  val nameChangedListener: (ToolchainPanel) -> Unit
) : JPanel(GridBagLayout()), Disposable {
  /**
   * Set at the start of `reset`; reading it before any `reset` throws
   * `UninitializedPropertyAccessException`.
   */
  lateinit var originalToolchainName: String
  private val myName: JBTextField
  private val myEnvironment: TextFieldWithBrowseButton
  private val myEnvironmentLabel: JBLabel
  private val myToolSetPath: ComboBox<Any>
  private val myToolSetOptions: MSVC.OptionsConfigurable
  internal val mySshCredentialsComponent: SshCredentialsComponent
  private var myDockerSettingsComponent: DockerSettingsConfigurable? = null
  internal val myCMake: ToolchainActionItemsComboboxWithBrowseExtension
  private val myCMakeBuildTool: ComboBox<Any>
  private val myCMakeCCompiler: ComboBox<Any>
  private val myCMakeCXXCompiler: ComboBox<Any>
  internal val myDebugger: ToolchainActionItemsComboboxWithBrowseExtension
  /**
   * While false, each checker run is queued in `myPendingCheckers` instead of starting background
   * work.
   */
  private var selected = false
  private val myCMakeModel: CMakeComboboxModel
  private val myToolSetPathModel: ToolchainComboBoxModel = ToolchainComboBoxModel(ToolSetPathComparator())
  private val myDebuggersModel: DebuggerComboboxModel
  /**
   * True only while `doReset` repopulates the fields, so the listeners those writes fire neither
   * start checks nor rebuild the debugger list.
   */
  private var myUpdating = false
  /**
   * Holds every runnable made by `addChecker`, in creation order; `runChecks` runs them all.
   */
  private val myAllCheckers = ArrayList<Runnable>()
  /**
   * A set, so a checker triggered many times while the panel is hidden is queued once and replayed
   * in first-trigger order.
   */
  private val myPendingCheckers = LinkedHashSet<Runnable>()
  /**
   * Holds the environment path typed before the option was switched off, so switching it back on
   * restores that path.
   */
  private var environmentCached: String? = null
  /**
   * Gates the `environment` getter: when false, `apply` and `isModified` see no environment,
   * whatever the field holds.
   */
  private var environmentSelected = false
  private var isDisposed = false
  val toolSetIcon: Icon = myToolSetKind.icon

  /**
   * Builds a popup with a single toggle action that shows or hides the environment row, keeping
   * the text in `environmentCached` across toggles.
   */
  fun showEnvironmentOptions(): JBPopup {
    val actionGroup = DefaultActionGroup()
    val s = ToolchainsBundle.message("action.environment.from.file.text")
    class EnvironmentAction constructor(text: String) : ToggleAction(text), DumbAware {
      override fun isSelected(e: AnActionEvent): Boolean {
        return environmentSelected
      }

      override fun setSelected(e: AnActionEvent, state: Boolean) {
        environmentSelected = state
        myEnvironment.isVisible = state
        myEnvironmentLabel.isVisible = state
        if (state) {
          val environment: String? = environmentCached
          if (environment != null) {
            myEnvironment.text = environment
          }
        }
        else {
          // The text is cached before the field is cleared; reversing these two lines would cache
          // an empty string and lose the path on re-enable.
          environmentCached = myEnvironment.text
          myEnvironment.textField.text = null
        }
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    }
    val action1 = EnvironmentAction(s)
    actionGroup.add(action1)
    val popup: ListPopup = JBPopupFactory.getInstance().createActionGroupPopup(
      ToolchainsBundle.message("popup.title.environment"), actionGroup, DataManager.getInstance().getDataContext(this),
      JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true, {},
      -1)
    return popup
  }

  /**
   * Picks the browse behaviour from the toolset kind. Remote kinds are tested first and browse the
   * host of the SSH config selected at click time, wrapping the chosen remote path as a `File` for
   * the callback. WSL kinds browse the distribution, computing `toolSet` lazily so the current
   * path selection is used. All other kinds get a local single-file chooser.
   */
  private fun getActionListener(textField: JTextField,
                                @NlsContexts.DialogTitle title: String,
                                callback: ((File) -> Unit)? = null): ActionListener {
    val browseRemoteActionListener: ActionListener
    when {
      isRemote() -> {
        browseRemoteActionListener = RemoteDeploymentHelper.getBrowseRemoteActionListener(
          textField, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT, title,
          { consumer -> consumer.consume(selectedSshConfig?.copyToCredentials()) },
          { remotePath: String ->
            if (callback != null) callback.invoke(File(remotePath))
          })
      }
      isWSL() -> {
        browseRemoteActionListener = CPPToolchainsUIUtils.getBrowseWslDistributionAction(textField, { toolSet }, callback)
      }
      else -> {
        val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor()
        browseRemoteActionListener = FileBrowseActionListener(textField, title, callback, descriptor)
      }
    }
    return browseRemoteActionListener
  }

  /**
   * Attaches the listener only when the combo's editor component is a `JTextField`; otherwise the
   * null-returning cast leaves the combo without a listener and the call does nothing.
   */
  private fun addCmakeToolsCheckerListener(comboBox: ComboBox<*>, cmakeToolsChecker: Runnable) =
    (comboBox.editor.editorComponent as? JTextField)?.document?.addDocumentListener(DocumentChangeListener(cmakeToolsChecker))


  /**
   * `hideExtension` defaults to `isDocker()`, which reads only the constructor-set kind and so
   * works during `init`. The browse listener is produced through `getActionListener`, so it
   * follows the kind of this panel.
   */
  private fun createActionItemsComboBox(
    model: ToolchainComboBoxModel,
    @NlsContexts.DialogTitle browseTitle: String,
    hideExtension: Boolean = isDocker()
  ) =
    ToolchainActionItemsComboboxWithBrowseExtension(model, ActionItemsPathProvider, browseTitle, this,
            { textField, title, callback ->
              getActionListener(textField, title, callback)
            }, hideExtension)

  private fun createComboBox(
    @NlsContexts.DialogTitle browseTitle: String,
    hideExtension: Boolean = isDocker()
  ) =
    ToolchainComboBoxWithBrowseAction(browseTitle, this, hideExtension) { textField, title, callback ->
      getActionListener(textField, title, callback)
    }

  /**
   * Only sets the flag; the alarms and indicator cancellations registered with `Disposer` against
   * this panel are released by the disposer itself.
   */
  override fun dispose() {
    isDisposed = true
  }

  /**
   * Keeps the panel at least 500 scaled pixels wide while preserving the superclass height.
   */
  override fun getMinimumSize(): Dimension = super.getMinimumSize().apply {
    width = width.coerceAtLeast(JBUI.scale(500))
  }

  /**
   * When debug support is disabled, `myDebugger` is never added to the panel, so tree-wide UI
   * refreshes would not reach it; refreshing it directly keeps its look in step with the theme.
   */
  override fun updateUI() {
    super.updateUI()
    // the field is still null while the superclass constructor runs
    myDebugger?.let { SwingUtilities.updateComponentTreeUI(it) }
  }

  override fun toString(): String {
    // Returns the same normalized name that `apply` stores and `isModified` compares.
    return effectiveToolchainName
  }

  /**
   * Mutable holder pairing a toolset with a selected combo item; `checkedVersion` stays null until
   * something sets it.
   */
  class MyState<ItemT> constructor(var toolSet: CPPToolSet, var selectedItem: ItemT?) {
    var checkedVersion: CheckedVersion? = null
  }

  /**
   * Each checker tests `selected` itself, so calling this while the panel is hidden only queues
   * them.
   */
  fun runChecks() {
    for (checker in myAllCheckers) {
      checker.run()
    }
  }

  fun onDeselected() {
    selected = false
  }

  fun onSelected() {
    selected = true
    // Iterates over a copy, because each checker removes itself from `myPendingCheckers` when it
    // runs, which would break iteration over the live set.
    for (checker in ArrayList(myPendingCheckers)) {
      checker.run()
    }
  }

  internal fun updateToolSetsList(installations: ToolSetInstallations, updateKind: CPPToolchainsPanel.UpdateKind) {
    myToolSetInstallations = installations
    updateToolSetsList(updateKind)
  }

  /**
   * Rebuilds the toolset-path list from detected installations. MSVC and Cygwin use absolute
   * paths, MinGW keeps the bundled name, WSL uses the detected entries as they are, REMOTE gets an
   * empty list, and other kinds return without touching the model. A null list means detection has
   * not finished: the model then holds only the "searching" message and has no selection.
   */
  private fun updateToolSetsList(updateKind: CPPToolchainsPanel.UpdateKind) {
    val toolSets: List<Any>? = when (myToolSetKind) {
      CPPToolSet.Kind.MSVC -> myToolSetInstallations?.msvc?.map { it.absolutePath }
      CPPToolSet.Kind.MINGW -> myToolSetInstallations?.mingw?.map { i ->
        if ("BUNDLED_MINGW" == i.name) "BUNDLED_MINGW" else i.absolutePath
      }
      CPPToolSet.Kind.CYGWIN -> myToolSetInstallations?.cygwin?.map { it.absolutePath }
      CPPToolSet.Kind.WSL -> myToolSetInstallations?.wsl
      CPPToolSet.Kind.REMOTE -> emptyList()
      else -> return
    }
    // The old selection is read before `reset`, because both branches clear the model's selection.
    val selection0 = myToolSetPathModel.selectedItem
    var selection = selection0
    var newSelection: Any? = null
    try {
      val emptyText: String
      if (toolSets == null) {
        val s = ToolchainsBundle.message("cpp.toolchains.searching")
        emptyText = s
        myToolSetPathModel.reset(listOf(s))
        myToolSetPathModel.selectedItem = null
      }
      else {
        emptyText = ""
        val list: List<Any> = if (myToolSetKind == CPPToolSet.Kind.MINGW) {
          // For MinGW, the bundled name becomes the sentinel item and the "custom installation"
          // entry is appended. For example, `["BUNDLED_MINGW", "C:/m"]` becomes
          // `[BUNDLED_MINGW_ITEM, "C:/m", CUSTOM_MINGW_ITEM]`.
          toolSets.map { if ("BUNDLED_MINGW" == it) BUNDLED_MINGW_ITEM else it } + CUSTOM_MINGW_ITEM
        }
        else {
          toolSets
        }
        myToolSetPathModel.reset(list)
        myToolSetPathModel.selectedItem = null
        newSelection = list.firstOrNull()
      }
      CPPToolchainsUIUtils.setComboboxEmptyText(myToolSetPath, emptyText)
    }
    finally {
      // `FORCE_UPDATE` always takes the first new item, `WHEN_NO_SELECTION` takes it only when
      // nothing was selected before, and `DO_NOT_UPDATE` restores the old value. For example,
      // `WHEN_NO_SELECTION` with no prior pick and the MinGW list above selects
      // `BUNDLED_MINGW_ITEM`. While detection is still running, `newSelection` is null, so
      // `FORCE_UPDATE` leaves nothing selected.
      if (updateKind == CPPToolchainsPanel.UpdateKind.FORCE_UPDATE || updateKind == CPPToolchainsPanel.UpdateKind.WHEN_NO_SELECTION && selection == null) {
        selection = newSelection
      }
      myToolSetPathModel.selectedItem = selection
    }
  }

  /**
   * Creates a fresh status field, places it in the grid at `bag` with a zero top inset, then wires
   * the checker to it.
   */
  private fun <ItemT> addVersionChecker(
    component: JComboBox<Any>,
    bag: GridBag,
    checker: VersionChecker<ItemT>,
    onTextChange: () -> Unit = {}
  ): Runnable {
    val versionField = createStatusField()
    add(versionField, bag.insets(0, -1, -1, -1))
    return addVersionChecker(component, versionField, checker, onTextChange)
  }

  /**
   * Runs the check, then `onTextChange`, on every edit of the combo's text and on every pick that
   * is not an `ActionComboItem`; both are skipped while `myUpdating`. Precondition: the combo's
   * editor component must be a `JTextField`, or the cast below throws.
   */
  private fun <ItemT> addVersionChecker(
    component: JComboBox<Any>,
    versionField: SimpleColoredComponent,
    checker: VersionChecker<ItemT>,
    onTextChange: () -> Unit = {}
  ): Runnable {
    val checkerRunnable = addChecker(VersionFieldChecker(versionField, this@ToolchainPanel, checker), VersionProgressIcon(versionField))
    val doUpdate: () -> Unit = {
      if (!myUpdating) {
        checkerRunnable.run()
        onTextChange()
      }
    }
    (component.editor.editorComponent as JTextField).document.addDocumentListener(DocumentUpdateListener(doUpdate))
    component.addActionListener {
      if (component.selectedItem !is ActionComboItem) {
        doUpdate()
      }
    }
    return checkerRunnable
  }

  /**
   * Checks SSH reachability for remote toolchains. The credentials are captured on the UI thread,
   * re-fetched by id from `SshConfigManager`, and null when no config is selected. They are
   * verified on the pool, the result is converted to an icon and text there, and both are written
   * into `status` back on the UI thread.
   */
  private fun addConnectionChecker(status: SimpleColoredComponent, component: SshConfigComboBox, bag: GridBag, onTextChange: () -> Unit = {}): Runnable {
    class MySshState(val credentials: RemoteCredentials?) {
      var icon: Icon? = null
      var text: String = ""
    }

    add(status, bag.insets(0, -1, -1, -1))
    val runnable = addChecker(object : Checker<MySshState> {
      override fun prepareOnAWT(): MySshState {
        val sshConfig = selectedSshConfig
        return MySshState(sshConfig?.let { SshConfigManager.getInstance(null).findCurrentDataById(it.id) }?.copyToCredentials())
      }

      override fun runInBackground(state: MySshState) {
        val result = RemoteUtil.verifyConnectionAndRemoteEnvironment(state.credentials)
        val uiStatus = result.toUIStatus()
        state.icon = uiStatus.first
        state.text = uiStatus.second
      }

      override fun applyOnAWT(state: MySshState) {
        status.clear()
        status.icon = state.icon
        status.append(state.text)
      }
    }, SshStatusProgressIcon(status))
    // Reruns the connection check whenever the combo's SSH data changes, except while `reset` is
    // filling the fields.
    component.setDataListener {
      if (!myUpdating) {
        runnable.run()
        onTextChange()
      }
    }
    return runnable
  }

  /**
   * The tools checker reads the build-tool and both compiler combos together and reports into
   * `cmakeToolsCheckLabel`.
   */
  private fun addCMakeToolsChecker(cmakeToolsCheckLabel: HyperlinkLabel): Runnable {
    return addChecker(CMakeToolsStateChecker(
      cmakeToolsCheckLabel,
      myCMakeBuildTool,
      myCMakeCCompiler,
      myCMakeCXXCompiler,
      this),
            CMakeProgressIcon(cmakeToolsCheckLabel))
  }

  // Checks run in the background after a short delay; while the panel is not selected they are postponed.
  private fun <StateT> addChecker(checker: Checker<StateT>, setProgressIcon: (Icon?) -> Unit): Runnable {
    // Each checker owns one pooled-thread alarm, disposed with the panel. `currentIndicator` is a
    // `var` read by the disposer lambda, so disposal cancels whichever run is current at that
    // moment.
    val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
    var currentIndicator = AbstractProgressIndicatorBase()
    Disposer.register(this) { currentIndicator.cancel() }
    val runnable = object : Runnable {
      override fun run() {
        if (isDisposed) {
          return
        }
        // Must run on the UI thread: it touches Swing state, `myPendingCheckers` and
        // `currentIndicator` without locking.
        ApplicationManager.getApplication().assertIsDispatchThread()
        // Cancelling first means any trigger, even one that only gets queued, stops an in-flight
        // check whose input is now stale.
        currentIndicator.cancel()
        if (!selected) {
          setProgressIcon(null)
          myPendingCheckers.add(this)
          return
        }
        // A fresh indicator per run; the run captures `localIndicator` so that later runs
        // replacing `currentIndicator` cancel this one without this run ever seeing the new
        // indicator.
        myPendingCheckers.remove(this)
        currentIndicator = AbstractProgressIndicatorBase()
        val localIndicator = currentIndicator
        val state = checker.prepareOnAWT()
        setProgressIcon(AnimatedIcon.Default())
        // Earlier requests are not removed from the alarm; they simply bail out. For example,
        // three keystrokes within 300 ms queue three requests: the first two find their indicators
        // cancelled and skip, and only the third does the work.
        alarm.addRequest({
                           if(!localIndicator.isCanceled){
          try {
            // Running under `localIndicator` lets cancellation surface inside the check as
            // `ProcessCanceledException`, which is swallowed; the newer run then owns the progress
            // icon.
            ProgressManager.getInstance().executeProcessUnderProgress({checker.runInBackground(state)}, localIndicator)
            UIUtil.invokeLaterIfNeeded {
              // Checked again on the UI thread, because a newer run may have started while the
              // background work was running.
              if (!localIndicator.isCanceled) {
                setProgressIcon(null)
                checker.applyOnAWT(state)
              }
            }
          }
                            catch (e:ProcessCanceledException) {
                            }
          }
        }, 300)
      }
    }
    myAllCheckers.add(runnable)
    return runnable
  }

  /**
   * Paths are compared with `FileUtil.pathsEqual` rather than `==`. Since `&&` binds tighter than
   * `||`, the debugger is compared only when the stored toolset reports no disabled-debug reason.
   */
  fun isModified(toolchain: Toolchain): Boolean{
    return toolchain.name != effectiveToolchainName
           || toolchain.environment != environment
           || toolchain.getToolSetKind() != myToolSetKind
           || !FileUtil.pathsEqual(toolchain.getToolSetPath(), selectedToolSetPath)
           || myToolSetOptions.isModified(toolchain.getToolSetOptions())
           || toolchain.getHostData() != mySshCredentialsComponent.hostData
           || toolchain.getDockerSettingsHandler() != selectedDockerSettings
           || !FileUtil.pathsEqual(toolchain.getCustomCMakePath(), selectedCMake?.path)
           || !FileUtil.pathsEqual(toolchain.getCustomBuildToolPath(), selectedCMakeBuildToolPath)
           || !FileUtil.pathsEqual(toolchain.getCustomCCompilerPath(), selectedCMakeCCompilerPath)
           || !FileUtil.pathsEqual(toolchain.getCustomCXXCompilerPath(), selectedCMakeCXXCompilerPath)
           || toolchain.getToolSet().isDebugSupportDisabled() == null && toolchain.getDebugger() != selectedDebugger
  }

  /**
   * Writes every field into `toolchain`. Host data is passed as null for non-remote kinds, and the
   * result of `HostData.updateHostData` is what gets stored. When `save` is true, that result is
   * also pushed back into the credentials component so the panel matches the stored value. Docker
   * settings are stored only for the Docker kind. The debugger is written unconditionally, unlike
   * in `isModified`.
   */
  fun apply(toolchain: Toolchain, save: Boolean = false) {
    toolchain.name = effectiveToolchainName
    toolchain.environment = this.environment
    toolchain.setToolSetKind(myToolSetKind)
    toolchain.setToolSetPath(this.selectedToolSetPath)
    toolchain.setToolSetOptions(this.selectedToolSetOptions)
    toolchain.setCustomCMakePath(this.selectedCMake?.path)
    val curHostData = mySshCredentialsComponent.hostData
    val newHostData = if (isRemote()) curHostData else null
    val actualHostData = HostData.updateHostData(newHostData, curHostData, effectiveToolchainName, save)
    toolchain.hostData = actualHostData
    if (save) {
      mySshCredentialsComponent.hostData = actualHostData
    }
    toolchain.setDockerSettingsHandler(if (isDocker()) selectedDockerSettings else null)
    toolchain.setCustomBuildToolPath(this.selectedCMakeBuildToolPath)
    toolchain.setCustomCCompilerPath(this.selectedCMakeCCompilerPath)
    toolchain.setCustomCXXCompilerPath(this.selectedCMakeCXXCompilerPath)
    toolchain.setDebugger(this.selectedDebugger)
  }

  /**
   * Sets `myUpdating` so the listeners fired while fields are written stay quiet. The finally
   * block then clears it and refreshes the toolset list: a new toolchain gets the first detected
   * install if none is selected, while an existing one keeps its path. Finally it rebuilds the
   * debuggers and runs every check exactly once.
   */
  fun reset(toolchain: Toolchain, newToolchain: Boolean = false) {
    try {
      originalToolchainName = toolchain.name
      myUpdating = true
      doReset(toolchain)
    }
    finally {
      myUpdating = false
      updateToolSetsList(if (newToolchain) CPPToolchainsPanel.UpdateKind.WHEN_NO_SELECTION else CPPToolchainsPanel.UpdateKind.DO_NOT_UPDATE)
      updateComponentsOnToolSetChange()
    }
  }

  /**
   * The model always starts with `""`, shown as the "detect" entry. The renderer maps row `i > 0`
   * to `optValues[i - 1]`; for example, `optValues = [a, b]` gives the model `["", a, b]`, and row
   * 2 shows `b`. With null or empty values, the model is just `[""]`.
   */
  private fun resetCMakeToolComboBox(cb: ComboBox<Any>, optValues: List<String>?, @NlsContexts.ListItem value: String?) {
    if (optValues.isNullOrEmpty()) {
      cb.model = CollectionComboBoxModel(listOf(""))
      cb.renderer = SimpleListCellRenderer.create("") { ToolchainsBundle.message("cpp.toolchains.cmake.detect") }
    }
    else {
      cb.renderer = SimpleListCellRenderer.create { label: JBLabel, _: Any?, index: Int ->
        when {
          index == 0 -> {
            label.text = ToolchainsBundle.message("cpp.toolchains.cmake.detect")
          }
          index > 0 -> {
            val selected = optValues.get(index - 1)
            label.text = selected
          }
        }
      }
      cb.model = CollectionComboBoxModel((listOf("") + optValues))
    }
    cb.setSelectedComboBoxValue(value)
  }

  private fun doReset(toolchain: Toolchain) {
    setToolchainName(toolchain.name)
    myEnvironment.text = toolchain.environment
    val text = myEnvironment.text
    // The environment row is visible only when the stored environment is non-empty; a null or
    // empty value hides it and clears `environmentSelected`.
    environmentSelected = text?.length?.let { it > 0 } ?: false
    myEnvironment.isVisible = environmentSelected
    myEnvironmentLabel.isVisible = environmentSelected
    // Must precede `resetCMakeModel` and the debugger reset: both read `toolSet`, which is built
    // from the toolset path selected here.
    resetToolSetPathModel(toolchain)
    myToolSetOptions.reset(toolchain.getToolSetOptions())
    mySshCredentialsComponent.hostData = toolchain.hostData
    val sshConfig = toolchain.hostData?.sshConfig
    mySshCredentialsComponent.combo.reload(sshConfig?.createPresentableId(), SshConfigVisibility.App)
    myDockerSettingsComponent?.reset(toolchain.getDockerSettingsHandler())
    resetCMakeModel(toolchain)
    val toolSet1 = toolchain.getToolSet()
    val debugger = toolchain.getDebugger()
    resetDebuggersModel(toolSet1, debugger)
    resetCMakeToolComboBox(myCMakeBuildTool, null, toolchain.getCustomBuildToolPath())
    // For MSVC without autodetected compiler lists, detection runs on the pool 300 ms later, after
    // which the toolchain's lists are re-read. The compiler combos are refilled on the UI thread
    // only if the toolset path is still the one captured here. Until then, the lines below fill
    // them with what is currently known, which may be only the detect entry.
    if (toolchain.getToolSetKind() == CPPToolSet.Kind.MSVC && null == toolchain.getCustomAutodetectedCCompilerPaths()) {
      val currentToolSetPath = myToolSetPath.selectedComboBoxPathValue
      val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
      alarm.addRequest({
        CPPToolchains.autodetectCustomMSVCCompiler()
        UIUtil.invokeLaterIfNeeded {
          if (currentToolSetPath != myToolSetPath.selectedComboBoxPathValue) return@invokeLaterIfNeeded
          resetCMakeToolComboBox(myCMakeCCompiler, toolchain.getCustomAutodetectedCCompilerPaths(), toolchain.getCustomCCompilerPath())
          resetCMakeToolComboBox(myCMakeCXXCompiler, toolchain.getCustomAutodetectedCXXCompilerPaths(),
                                 toolchain.getCustomCXXCompilerPath())
        }
      }, 300)
    }
    resetCMakeToolComboBox(myCMakeCCompiler, toolchain.getCustomAutodetectedCCompilerPaths(), toolchain.getCustomCCompilerPath())
    resetCMakeToolComboBox(myCMakeCXXCompiler, toolchain.getCustomAutodetectedCXXCompilerPaths(), toolchain.getCustomCXXCompilerPath())
  }

  /**
   * Builds the CMake list in a fixed order: bundled (if the toolchain supports it), then
   * `/usr/bin/cmake` for remote, WSL or Docker kinds, then the stored custom path unless it equals
   * that default item's file, then the "custom" entry. `toolSet` here is the panel's getter and
   * reflects the toolset path just reset.
   */
  private fun resetCMakeModel(toolchain: Toolchain) {
    val items = ArrayList<Any>()
    val bundledCMakeItem = if (toolchain.supportsBundledCMake()) BUNDLED_CMAKE_ITEM else null
    if (bundledCMakeItem != null) {
      items.add(bundledCMakeItem)
    }
    val toolsetCMake = if (isRemoteOrWslOrDocker()) ToolsetCMakeItem(toolSet, DEFAULT_REMOTE_CMAKE_PATH) else null
    if (toolsetCMake != null) {
      items.add(toolsetCMake)
    }
    val customCMake = toolchain.getCustomCMakePath()?.let { File(it) }
    if (customCMake != null) {
      if (toolsetCMake != null && items.contains(toolsetCMake)) {
        if (toolsetCMake.value as? File != customCMake) {
          items.add(customCMake)
        }
      }
      else {
        items.add(customCMake)
      }
    }
    items.add(CUSTOM_CMAKE_ITEM)
    myCMakeModel.reset(items)
    // When the stored path counts as the toolset's own CMake, the default item is preferred. For
    // example, a remote toolchain storing `/usr/bin/cmake` selects the `ToolsetCMakeItem`;
    // otherwise the custom path wins, then bundled, then the first item.
    val o = when {
      CPPToolchainsUIUtils.isToolSetCMake(toolSet, customCMake) -> toolsetCMake ?: customCMake ?: bundledCMakeItem ?: items.firstOrNull()
      else -> customCMake ?: bundledCMakeItem ?: items.firstOrNull()
    }
    myCMake.setSelectedItem(o)
  }

  /**
   * MinGW gets the bundled sentinel first and the custom entry last. A stored `"BUNDLED_MINGW"`
   * maps to the sentinel rather than to a path entry. For example, MSVC with stored `"C:/VS"`
   * yields `["C:/VS"]`, selected. A non-MinGW kind with no stored path yields an empty list and no
   * selection. `updateToolSetsList` may later replace this list.
   */
  private fun resetToolSetPathModel(toolchain: Toolchain) {
    val items = ArrayList<Any>()
    val bundledMingwItem = if (toolchain.getToolSetKind() == CPPToolSet.Kind.MINGW) BUNDLED_MINGW_ITEM else null
    if (bundledMingwItem != null) {
      items.add(bundledMingwItem)
    }
    val toolSetPath = toolchain.getToolSetPath()
    val customToolSetPath = toolSetPath.takeIf { "BUNDLED_MINGW" != it }
    if (customToolSetPath != null) {
      items.add(customToolSetPath)
    }
    if (toolchain.getToolSetKind() == CPPToolSet.Kind.MINGW) {
      items.add(CUSTOM_MINGW_ITEM)
    }
    myToolSetPathModel.reset(items)
    myToolSetPathModel.selectedItem = customToolSetPath ?: bundledMingwItem ?: items.firstOrNull()
  }

  /**
   * Bundled GDB and LLDB are offered only for local kinds, and `/usr/bin/gdb` only for remote, WSL
   * or Docker kinds. When custom GDB is supported, the list adds the toolset's GDB, the stored
   * executable if it differs, and the system GDB from PATH (remote-like kinds only), then ends
   * with the "custom" entry.
   */
  private fun resetDebuggersModel(toolSet: CPPToolSet, debugger: CPPDebugger) {
    val items = ArrayList<Any>()
    val isLocalToolchain = !isRemoteOrWslOrDocker()
    if (isLocalToolchain && toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_GDB)) {
      items.add(BUNDLED_GDB_ITEM)
    }

    if (isLocalToolchain && toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_LLDB)) {
      items.add(BUNDLED_LLDB_ITEM)
    }

    if (isRemoteOrWslOrDocker()) {
      items.add(DEFAULT_REMOTE_GDB_PATH)
    }

    if (toolSet.supportsDebugger(CPPDebugger.Kind.CUSTOM_GDB)) {
      toolSet.getGDBPath()?.let { gdb ->
        items.add(ToolsetGDBItem(toolSet, gdb))
      }
      val gdbExecutable = debugger.gdbExecutable
      if (gdbExecutable != null && debugger.gdbExecutable != toolSet.getGDBPath()) {
        items.add(gdbExecutable)
      }
      if (isRemoteOrWslOrDocker()) {
        mySystemGdbFromPath?.let {
          items.add(it)
        }
      }
      items.add(CUSTOM_GDB_ITEM)
    }
    myDebuggersModel.reset(items)
    // A stored debugger kind is honoured only if the current toolset supports it; otherwise
    // selection falls back to the remote default path, or, for local kinds, the first item, which
    // is null if the list is empty.
    myDebuggersModel.selectedItem = when {
      debugger.kind == CPPDebugger.Kind.BUNDLED_GDB && toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_GDB) -> BUNDLED_GDB_ITEM
      debugger.kind == CPPDebugger.Kind.BUNDLED_LLDB && toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_LLDB) -> BUNDLED_LLDB_ITEM
      debugger.kind == CPPDebugger.Kind.CUSTOM_GDB && toolSet.supportsDebugger(CPPDebugger.Kind.CUSTOM_GDB) -> when {
        // A stored executable equal to the toolset's own GDB is selected as a `ToolsetGDBItem`
        // wrapping it, not as the bare file.
        debugger.gdbExecutable != null && debugger.gdbExecutable == toolSet.getGDBPath() -> ToolsetGDBItem(toolSet, debugger.gdbExecutable!!)
        else -> debugger.gdbExecutable
      }
      isRemoteOrWslOrDocker() -> DEFAULT_REMOTE_GDB_PATH
      else -> items.firstOrNull()
    }
  }

  private fun isRemote(): Boolean {
    return myToolSetKind.isRemote
  }

  private fun isWSL(): Boolean {
    return myToolSetKind == CPPToolSet.Kind.WSL
  }

  private fun isDocker(): Boolean {
    return myToolSetKind == CPPToolSet.Kind.DOCKER
  }

  /**
   * Groups the kinds that run tools somewhere other than the local host; it decides which default
   * items the CMake and debugger lists contain.
   */
  private fun isRemoteOrWslOrDocker(): Boolean {
    return isRemote() || isWSL() || isDocker()
  }

  val effectiveToolchainName: String
    get() {
      // The typed text is normalized here, so `apply`, `isModified` and `toString` all see the
      // same name.
      return Toolchain.normalizeToolchainNameOrUnnamed(myName.text)
    }

  fun setToolchainName(value: String) {
    myName.text = value
  }

  val selectedSshConfig: SshConfig?
    get() = mySshCredentialsComponent.combo.selectedSshConfig

  /**
   * Maps the bundled MinGW sentinel back to the stored `"BUNDLED_MINGW"` string, the inverse of
   * the mapping in `resetToolSetPathModel` and `updateToolSetsList`; any other selection yields
   * its path value.
   */
  val selectedToolSetPath: String?
    get() {
      return when (myToolSetPath.selectedItem) {
        BUNDLED_MINGW_ITEM -> "BUNDLED_MINGW"
        else -> myToolSetPath.selectedComboBoxPathValue
      }
    }

  /**
   * A new toolset is built on every access from the kind and the currently selected path (an empty
   * string when none), so callers always see the combo's current state.
   */
  val toolSet: CPPToolSet
    get() {
      return when {
        myToolSetKind.requiresHomePath() -> CPPToolSetFactory.create(myToolSetKind, selectedToolSetPath.orEmpty())
        else -> CPPToolSetFactory.create(myToolSetKind)
      }
    }

  private val selectedToolSetOptions: List<CPPToolSet.Option>
    get() {
      return myToolSetOptions.apply()
    }

  /**
   * Bundled maps to `(true, null)`; any other entry maps to `(false, path)`, and a selection
   * without a path value yields null.
   */
  val selectedCMake: SelectedCMake?
    get() = when (myCMake.selectedItem) {
      BUNDLED_CMAKE_ITEM -> SelectedCMake(true, null)
      else -> myCMake.selectedComboBoxPathValue?.let { SelectedCMake(false, it) }
    }

  private val selectedCMakeBuildToolPath: String?
    get() = myCMakeBuildTool.selectedComboBoxPathValue

  private val selectedCMakeCCompilerPath: String?
    get() = myCMakeCCompiler.selectedComboBoxPathValue

  private val selectedCMakeCXXCompilerPath: String?
    get() = myCMakeCXXCompiler.selectedComboBoxPathValue

  /**
   * Every entry other than the two bundled sentinels becomes a custom GDB built from the combo's
   * path value, including `ToolsetGDBItem` entries and the remote default path.
   */
  val selectedDebugger: CPPDebugger
    get() {
      return when (myDebugger.selectedItem) {
        BUNDLED_LLDB_ITEM -> CPPDebugger.bundledLldb()
        BUNDLED_GDB_ITEM -> CPPDebugger.bundledGdb()
        else -> CPPDebugger.customGdb(myDebugger.selectedComboBoxPathValue)
      }
    }

  private val selectedDockerSettings: SettingsHandler?
    get() = myDockerSettingsComponent?.selectedSettings

  /**
   * Skipped during `reset`, which calls it itself once `myUpdating` is cleared.
   */
  fun updateComponentsOnToolSetChange() {
    if (myUpdating) return
    updateDebuggersModelOnToolSetChange()
    runChecks()
  }

  /**
   * Passes the current selection as the preferred debugger, so switching toolsets keeps that
   * choice when the new toolset still supports it; otherwise the first list entry is forced.
   */
  private fun updateDebuggersModelOnToolSetChange() {
    resetDebuggersModel(toolSet, selectedDebugger)
    if (myDebuggersModel.selectedItem == null) {
      myDebuggersModel.selectedItem = myDebuggersModel[0]
    }
    (myDebuggersModel as SortedCollectionComboBoxModel<*>).update()
  }

  /**
   * The path is remembered for later rebuilds, which add it only for remote-like kinds. For local
   * kinds it is added to the current model at once, and only if it is not already there.
   */
  fun updateDebuggerModelSystemGdbFromPath(gdbFromPath: FileName) {
    mySystemGdbFromPath = gdbFromPath
    if (!isRemoteOrWslOrDocker() && !myDebuggersModel.contains(gdbFromPath.file)) {
      myDebuggersModel.add(gdbFromPath.file)
    }
  }

  private val environment: String?
    get() {
      // Null when the environment option is off or the field is empty; `StringUtil.nullize` turns
      // `""` into null.
      return if (environmentSelected) StringUtil.nullize(myEnvironment.text) else null
    }

  /**
   * These sentinels are shared by all panels; the `when` branches in the getters recognise them by
   * equality to map selections back to stored values.
   */
  companion object {
    val BUNDLED_CMAKE_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.cmake.item"))
    private val CUSTOM_CMAKE_ITEM = CustomEditableToolchainItem(ToolchainsBundle.message("cpp.toolchains.custom.cmake.exe"))
    val BUNDLED_GDB_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.gdb.item"))
    val BUNDLED_LLDB_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.lldb.item"))
    private val CUSTOM_GDB_ITEM = CustomEditableToolchainItem(ToolchainsBundle.message("cpp.toolchains.custom.gdb.exe"))

    /**
     * Default tool locations offered for remote, WSL and Docker toolchains.
     */
    private val DEFAULT_REMOTE_CMAKE_PATH = File("/usr/bin/cmake")
    private val DEFAULT_REMOTE_GDB_PATH = File("/usr/bin/gdb")


    /**
     * Exposed as a plain static field for Java callers.
     */
    @JvmField
    internal val BUNDLED_MINGW_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.mingw.item"))
    private val CUSTOM_MINGW_ITEM = CustomEditableToolchainItem(ToolchainsBundle.message("cpp.toolchains.custom.mingw.installation"))
  }

  init {
    // Registered first, so the alarms and browse fields created below, which take this panel as
    // their disposable, hang off a live parent chain.
    Disposer.register(parentDisposable, this)
    // Each row starts with `nextLine().next()` for the label column and `next()` for the field;
    // status rows use `next().next()` to skip the label column.
    val bg = GridBag()
            .setDefaultWeightX(1, 1.0)
            .setDefaultAnchor(GridBagConstraints.CENTER)
            .setDefaultFill(GridBagConstraints.HORIZONTAL)
            .setDefaultInsets(0, 4, UIUtil.DEFAULT_HGAP, 0, UIUtil.DEFAULT_HGAP)
            .setDefaultInsets(UIUtil.DEFAULT_VGAP, 0, 0, 0)
    myName = JBTextField()
    add(JBLabel(ToolchainsBundle.message("cpp.toolchains.name")).apply { labelFor = myName }, bg.nextLine().next())
    add(JPanel(BorderLayout()).apply { add(myName) }, bg.next().fillCell())
    myName.emptyText.setText(Toolchain.normalizeToolchainNameOrUnnamed(null))
    val addEnvironmentLink = DropDownLink(ToolchainsBundle.message("label.add.environment"), AddEnvironmentHandler(this))
    addEnvironmentLink.border = JBUI.Borders.emptyLeft(5)
    add(JPanel(BorderLayout()).apply {
      add(addEnvironmentLink, BorderLayout.CENTER)
    }, bg.next())
    myEnvironment = ExtendableTextField()
      .run {
        val title = ToolchainsBundle.message("dialog.title.select.environment.file")
        TextFieldWithBrowseButton(this, getActionListener(this, title), this@ToolchainPanel)
      }
    myEnvironmentLabel = JBLabel(ToolchainsBundle.message("label.environment.file")).apply {
      labelFor = myEnvironment
    }
    add(myEnvironmentLabel, bg.nextLine().next())
    add(myEnvironment, bg.next().coverLine())
    // The name listener is attached after the environment row exists, and receives the whole
    // panel.
    myName.getDocument().addDocumentListener(NameDocumentListener(this))
    add(SeparatorWithText(), bg.nextLine().next().coverLine())
    myToolSetPath = createActionItemsComboBox(myToolSetPathModel, ToolchainsBundle.message("file.chooser.toolset.title", myToolSetKind.displayName))
    // The toolset status is hidden for remote kinds, whose state is shown by the SSH connection
    // checker instead.
    val toolSetStatus = createStatusField().apply { isVisible = !isRemote() }
    myToolSetOptions = MSVC.createOptionsConfigurable()
    // Shown only for MSVC; any option change rebuilds the debugger list and reruns all checks.
    val toolSetOptionsPanel = myToolSetOptions.createPanel { updateComponentsOnToolSetChange() }.apply { isVisible = myToolSetKind == CPPToolSet.Kind.MSVC }

    val toolSetDownloadButton = HyperlinkLabel(ToolchainsBundle.message("cpp.toolchains.download.toolset")).apply {
      addHyperlinkListener {
        myToolSetKind.downloadPage?.let { BrowserUtil.open(it) }
      }
    }.apply { isVisible = myToolSetKind.downloadPage != null }

    // This call to `toolSet` is valid only because `myToolSetPath` was assigned above. The toolset
    // row is placed only on Windows hosts for local, non-Docker kinds other than the system
    // Windows toolset; elsewhere the combo exists but is never added to the panel.
    if (CPPToolchainsPanel.getOsType() == OSType.WIN && !isRemote() && !isDocker() && toolSet.kind != CPPToolSet.Kind.SYSTEM_WINDOWS_TOOLSET) {
      add(JBLabel(ToolchainsBundle.message("cpp.toolchains.toolset")), bg.nextLine().next())
      add(myToolSetPath, bg.next().coverLine())
      add(JPanel(BorderLayout()).apply {
        add(toolSetStatus, BorderLayout.WEST)
        add(toolSetDownloadButton, BorderLayout.EAST)
      }, bg.nextLine().next().next().insets(0, -1, -1, -1).coverLine())

      // WSL paths can only be picked from detected entries, not typed.
      myToolSetPath.isEditable = !isWSL()
    }
    // Wired for every kind, even when the toolset row is not placed.
    addVersionChecker(myToolSetPath, toolSetStatus, ToolSetVersionChecker(this), ToolSetTextChangeHandler(this))
    add(toolSetOptionsPanel, bg.nextLine().next().next().coverLine())
    // On Windows, adds a larger gap above the rows that follow the toolset rows.
    val nextTopInset = if (CPPToolchainsPanel.getOsType() == OSType.WIN) 3 * UIUtil.DEFAULT_VGAP else -1
    mySshCredentialsComponent = SshCredentialsComponent(this)
    add(mySshCredentialsComponent.label, bg.nextLine().next().insetTop(nextTopInset))
    add(mySshCredentialsComponent.combo, bg.next().coverLine().insetTop(nextTopInset))
    // The connection check, and its status row, exist only for remote kinds; the SSH row is hidden
    // for all other kinds.
    if (isRemote()) {
      addConnectionChecker(mySshCredentialsComponent.status, mySshCredentialsComponent.combo, bg.nextLine().next().next(), SshConnectionTextChange(this))
    }
    mySshCredentialsComponent.setVisible(isRemote())
    if (isDocker()) {
      myDockerSettingsComponent = DockerHelper.getInstance().createCredentialsEditor(this, bg)
      myDockerSettingsComponent!!.setStateChangeListener { updateComponentsOnToolSetChange() }
    }
    val cMakeLabel = JBLabel(ToolchainsBundle.message("cmake") + ":")
    add(cMakeLabel, bg.nextLine().next().insetTop(nextTopInset))
    // Built with the toolset as it stands here, before any `reset`.
    myCMakeModel = CMakeComboboxModel(toolSet)
    myCMake = createActionItemsComboBox(myCMakeModel, ToolchainsBundle.message("file.chooser.cmake.title"))
    myCMake.setActionListenerCallback(CMakeActionHandler(this))
    myCMakeBuildTool = createComboBox(ToolchainsBundle.message("file.chooser.build.tool.title"))
    myCMakeCCompiler = createComboBox(ToolchainsBundle.message("file.chooser.c.compiler.title"))
    myCMakeCXXCompiler = createComboBox(ToolchainsBundle.message("file.chooser.cxx.compiler.title"))
    cMakeLabel.labelFor = myCMake
    add(myCMake, bg.next().coverLine().insetTop(nextTopInset))
    val cmakeToolsCheckLabel = HyperlinkLabel()
    cmakeToolsCheckLabel.setFontSize(UIUtil.FontSize.SMALL)
    // Created before the CMake version checker so that the CMake text handler can trigger it; the
    // three tool combos below also trigger it on every edit.
    val cmakeToolsChecker = addCMakeToolsChecker(cmakeToolsCheckLabel)
    addVersionChecker(myCMake, bg.nextLine().next().next(), CMakeVersionChecker(this@ToolchainPanel), CMakeTextChangeHandler(cmakeToolsChecker))
    add(JBLabel(ToolchainsBundle.message("cpp.toolchains.build.tool") + ":").apply {
      labelFor = myCMakeBuildTool
    }, bg.nextLine().next().insetLeft(20))
    add(myCMakeBuildTool, bg.next().coverLine())
    add(JBLabel(ToolchainsBundle.message("cpp.toolchains.c.compiler")).apply {
      labelFor = myCMakeCCompiler
    }, bg.nextLine().next().insetLeft(20))
    add(myCMakeCCompiler, bg.next().coverLine())
    add(JBLabel(ToolchainsBundle.message("cpp.toolchains.cpp.compiler")).apply {
      labelFor = myCMakeCXXCompiler
    }, bg.nextLine().next().insetLeft(20))
    add(myCMakeCXXCompiler, bg.next().coverLine())
    addCmakeToolsCheckerListener(myCMakeBuildTool, cmakeToolsChecker)
    addCmakeToolsCheckerListener(myCMakeCCompiler, cmakeToolsChecker)
    addCmakeToolsCheckerListener(myCMakeCXXCompiler, cmakeToolsChecker)
    add(cmakeToolsCheckLabel, bg.nextLine().next().next())
    val debuggerLabel = JBLabel(ToolchainsBundle.message("cpp.toolchains.debugger") + ":")
    add(debuggerLabel, bg.nextLine().next().insetTop(3 * UIUtil.DEFAULT_VGAP))
    val debuggerPanel = JPanel(BorderLayout())
    add(debuggerPanel, bg.next().coverLine().insetTop(3 * UIUtil.DEFAULT_VGAP))
    myDebuggersModel = DebuggerComboboxModel(toolSet)
    // The browse extension is hidden for MSVC and Docker kinds.
    myDebugger = createActionItemsComboBox(myDebuggersModel, ToolchainsBundle.message("file.chooser.gdb.title"), myToolSetKind == CPPToolSet.Kind.MSVC || isDocker())
    myDebugger.setActionListenerCallback(DebuggerActionHandler(this@ToolchainPanel))
    debuggerLabel.labelFor = myDebugger
    // A non-null reason replaces the debugger combo with a disabled text field showing it.
    // `myDebugger` is still created and still gets its version checker.
    val debugSupportDisabled = toolSet.isDebugSupportDisabled()
    if (debugSupportDisabled != null) {
      debuggerPanel.add(JBTextField(debugSupportDisabled).apply {
        isEnabled = false
        isEditable = false
      }, BorderLayout.CENTER)
    }
    else {
      debuggerPanel.add(myDebugger, BorderLayout.CENTER)
    }
    addVersionChecker(
      myDebugger,
      bg.nextLine().next().next(),
      DebuggerVersionChecker(this@ToolchainPanel)
    )
    myEnvironment.getTextField().getDocument().addDocumentListener(EnvironmentDocumentListener(this))
    // The glue absorbs extra height so the rows stay packed at the top.
    add(Box.createVerticalGlue(), bg.nextLine().next().weighty(1.0).fillCell())
  }
}
