/*
 * Builds the Swing form for editing one C/C++ toolchain: its name, an optional environment file,
 * the toolset location, SSH or Docker credentials, CMake with its build tool and compilers, and
 * the debugger. reset copies a Toolchain into the widgets while myUpdating is set, isModified
 * compares the widgets against a Toolchain, and apply writes them back. Combo boxes feed version,
 * connection and CMake-tools checkers, and every checker run first waits on initializedJob.
 * Changing the toolset rebuilds the debugger list from the current toolSet and reruns all
 * registered checkers.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ssh.ui.unified.SshConfigComboBox
import com.intellij.ssh.ui.unified.SshConfigVisibility
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.SeparatorWithText
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.DropDownLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.util.system.CpuArch
import com.intellij.util.system.OS
import com.intellij.util.ui.GridBag
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.initOnShow
import com.intellij.util.ui.showingScope
import com.jetbrains.cidr.FileName
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.toolchains.CLionToolchainDebuggerProvider
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger.Kind.BUNDLED_GDB
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger.Kind.BUNDLED_LLDB
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger.Kind.CUSTOM_DEBUGGER
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger.Kind.CUSTOM_GDB
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger.Kind.CUSTOM_LLDB
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolSetFactory
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains.Toolchain
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsPanel
import com.jetbrains.cidr.cpp.toolchains.getBrowseWslDistributionAction
import com.jetbrains.cidr.cpp.toolchains.isToolSetCMake
import com.jetbrains.cidr.cpp.toolchains.setComboboxEmptyText
import com.jetbrains.cidr.cpp.toolchains.Checker
import com.jetbrains.cidr.cpp.toolchains.CustomDebuggerItem
import com.jetbrains.cidr.cpp.toolchains.CustomEditableToolchainItem
import com.jetbrains.cidr.cpp.toolchains.DockerRosettaGDBItem
import com.jetbrains.cidr.cpp.toolchains.GDB
import com.jetbrains.cidr.cpp.toolchains.MSVC
import com.jetbrains.cidr.cpp.toolchains.SystemCMakeItem
import com.jetbrains.cidr.cpp.toolchains.ToolSetInstallations
import com.jetbrains.cidr.cpp.toolchains.ToolchainsCustomizer
import com.jetbrains.cidr.cpp.toolchains.ToolsetCMakeItem
import com.jetbrains.cidr.cpp.toolchains.ToolsetGDBItem
import com.jetbrains.cidr.cpp.toolchains.VersionChecker
import com.jetbrains.cidr.cpp.toolchains.docker.DockerHelper
import com.jetbrains.cidr.cpp.toolchains.docker.DockerSettingsConfigurable
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.lldb.findSystemLldb
import com.jetbrains.cidr.system.HostData
import com.jetbrains.cidr.system.RemoteDeploymentHelper
import com.jetbrains.cidr.ui.ActionComboItem
import com.jetbrains.cidr.ui.updateComboModel
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionListener
import java.awt.event.ItemEvent
import java.io.File
import java.nio.file.Path
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.swing.Box
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * The panel is both the GridBagLayout container for every row and the Disposable that owns the
 * message bus connection opened at the end of init.
 */
@Suppress("ComplexRedundantLet")

class ToolchainPanel(parentDisposable: Disposable,
                     private val myToolSetKind: CPPToolSet.Kind,
                     private var myToolSetInstallations: ToolSetInstallations? = null,
                     private var mySystemGdbFromPath: FileName? = null,
                     val nameChangedListener: (ToolchainPanel) -> Unit
) : JPanel(GridBagLayout()), Disposable {

  /**
   * The local CMake default depends on the toolset kind. resetCMakeModel uses it for the
   * SystemCMakeItem of local toolsets that are not Cygwin.
   */
  private val DEFAULT_LOCAL_CMAKE_PATH = File(CMakeExecutableTool.systemCMakeExeName(myToolSetKind))
  /**
   * Read once at construction. It gates the bundled CMake entry in resetCMakeModel and the bundled
   * MinGW entry in resetToolSetPathModel.
   */
  private val hasBundledTools = ToolchainsCustomizer.getInstance().hasBundledTools()

  /**
   * Written by detectSystemLldb on an IO dispatcher thread. The AtomicReference makes that write
   * visible to readers on other threads.
   */
  internal val myDetectedSystemLldb = AtomicReference<Path?>()

  /**
   * Kept per instance because CustomLldbItem is built with this panel. The debugger item listener
   * matches it with ==.
   */
  private val CUSTOM_LLDB_ITEM = CustomLldbItem(this, ToolchainsBundle.message("cpp.toolchains.custom.lldb.exe"))

  /**
   * Set by reset from the stored toolchain name before doReset overwrites the text field. Because
   * it is lateinit, reading it before the first reset throws.
   */
  lateinit var originalToolchainName: String

  private var isDisposed = false

  private val myName = JBTextField()
  private val myEnvironment: TextFieldWithBrowseButton
  private val myEnvironmentLabel: JBLabel

  /**
   * Holds the toolset location. It is laid out only on Windows for local non-system toolsets, but
   * selectedToolSetPath and the toolSet getter always read it.
   */
  internal val myToolSetPath: ComboBox<Any>
  private val myToolSetOptions = MSVC.createOptionsConfigurable()
  private val mySshCredentialsComponent: SshCredentialsComponent
  internal var myDockerSettingsComponent: DockerSettingsConfigurable? = null

  internal val myCMake: ToolchainActionItemsComboboxWithBrowseExtension
  private val myCMakeBuildTool: ComboBox<Any>
  internal val myCMakeCCompiler: ComboBox<Any>
  internal val myCMakeCXXCompiler: ComboBox<Any>

  internal val myDebugger: ToolchainActionItemsComboboxWithBrowseExtension
  private var selected = false

  private val myCMakeModel: CMakeComboboxModel
  private val myToolSetPathModel = ToolchainComboBoxModel(SpecialComparator())
  private val myDebuggersModel: DebuggerComboboxModel

  /**
   * True while reset copies a toolchain into the widgets. updateComponentsOnToolSetChange and the
   * version-checker update return early while it is set, so a half-filled form triggers no
   * debugger rebuild or check.
   */
  internal var myUpdating = false

  /**
   * Filled by addVersionChecker, addConnectionChecker and addCMakeToolsChecker. runChecks walks
   * this list.
   */
  private val myAllCheckers = ArrayList<Checker<*>>()

  private val myPendingCheckers = LinkedHashSet<Runnable>()

  /**
   * Keeps the environment file text while the environment toggle is off, so switching it back on
   * restores what was typed.
   */
  private var environmentCached: String? = null
  private var environmentSelected = false

  /**
   * Gate for every checker run, because runCheckerWhenInitialized joins it first. It completes at
   * the end of init when there is no Docker editor; otherwise it completes when markInitialized is
   * called.
   */
  private val initializedJob = Job()

  val toolSetIcon = myToolSetKind.icon

  init {
    // Registering with the parent disposes this panel, and with it the message bus connection made
    // with this panel as owner, when the parent goes away.
    Disposer.register(parentDisposable, this)

    // Column 0 holds labels and column 1 takes all extra width (weight 1.0). Column 0 gets its own
    // default insets, and every other cell uses a top inset of 4.
    var bag = GridBag()
      .setDefaultWeightX(1, 1.0)
      .setDefaultAnchor(GridBagConstraints.CENTER)
      .setDefaultFill(GridBagConstraints.HORIZONTAL)
      .setDefaultInsets(0, 4, 10, 0, 10)
      .setDefaultInsets(4, 0, 0, 0)

    myName.apply {
      val nameLabel = JBLabel(ToolchainsBundle.message("cpp.toolchains.name"))
      nameLabel.labelFor = this
      this@ToolchainPanel.add(nameLabel, bag.nextLine().next())

      val myNamePanel = JPanel(BorderLayout())
      this@ToolchainPanel.add(myNamePanel, bag.next().fillCell())
      myNamePanel.add(this)
      // The placeholder is the normalized name for a null input, the same value
      // effectiveToolchainName yields for a blank field.
      emptyText.text = Toolchain.normalizeToolchainNameOrUnnamed(null)
    }

    // The link opens the popup built by showEnvironmentOptions, whose toggle shows or hides the
    // environment file row.
    val addEnvironmentLabel = DropDownLink(ToolchainsBundle.message("label.add.environment")) {
      showEnvironmentOptions()
    }
    addEnvironmentLabel.border = JBUI.Borders.emptyLeft(5)
    val linkPanel = JPanel(BorderLayout())
    linkPanel.add(addEnvironmentLabel)
    add(linkPanel, bag.next())

    val environmentTextField = ExtendableTextField()
    // The browse button goes through getActionListener. For SSH it browses the remote host, for
    // WSL the distribution, and otherwise it opens a local single-file chooser.
    myEnvironment = TextFieldWithBrowseButton(environmentTextField,
                                              getActionListener(environmentTextField, ToolchainsBundle.message("dialog.title.select.environment.file")),
                                              this)
    myEnvironmentLabel = JBLabel(ToolchainsBundle.message("label.environment.file"))
    myEnvironmentLabel.labelFor = myEnvironment
    add(myEnvironmentLabel, bag.nextLine().next())
    add(myEnvironment, bag.next().coverLine())
    myName.document.addDocumentListener(ToolchainPanelNameListener(this))

    // ToolSet
    add(SeparatorWithText(), bag.nextLine().next().coverLine())

    // The title is passed as a lambda, so it is built when the chooser opens. The toolSet getter
    // reads this combo, so any use of toolSet must come after this assignment.
    myToolSetPath = createActionItemsComboBox(myToolSetPathModel, { ToolchainsBundle.message("file.chooser.toolset.title", myToolSetKind.displayName) })

    val toolSetStatus = createVersionLabel().apply {
      // The version label is hidden for SSH toolchains.
      isVisible = !isSsh
    }
    val toolSetOptionsPanel = myToolSetOptions.createPanel { updateComponentsOnToolSetChange() }.apply {
      isVisible = myToolSetKind == CPPToolSet.Kind.MSVC
    }

    val toolSetDownloadButton = HyperlinkLabel(ToolchainsBundle.message("cpp.toolchains.download.toolset")).apply {
      addHyperlinkListener {
        myToolSetKind.downloadPage?.let { BrowserUtil.open(it) }
      }
      isVisible = myToolSetKind.downloadPage != null
    }
    // The toolset row is added only on a Windows host, for toolsets that are not SSH, not Docker
    // and not the system Windows toolset. Elsewhere the combo exists but is never laid out.
    if (CPPToolchainsPanel.os == OS.Windows && !isSsh && !isDocker &&
        toolSet.kind != CPPToolSet.Kind.SYSTEM_WINDOWS_TOOLSET) {
      val environmentLabel = JBLabel(ToolchainsBundle.message("cpp.toolchains.toolset"))
      add(environmentLabel, bag.nextLine().next())
      add(myToolSetPath, bag.next().coverLine())

      val panel = JPanel(BorderLayout())
      panel.add(toolSetStatus, BorderLayout.WEST)
      panel.add(toolSetDownloadButton, BorderLayout.EAST)
      add(panel, bag.nextLine().next().next().insets(0, -1, -1, -1).coverLine())

      // A WSL distribution must be picked from the list; free typing is not allowed.
      myToolSetPath.isEditable = !isWsl
    }

    // The checker is attached even when the row is hidden. Its text-change hook rebuilds the
    // debugger list and reruns all checks.
    addVersionChecker(myToolSetPath, toolSetStatus, ToolsetVersionChecker(this)) { updateComponentsOnToolSetChange() }

    add(toolSetOptionsPanel, bag.nextLine().next().next().coverLine())

    val sidAndCombo = SshCredentialsComponent(this)
    mySshCredentialsComponent = sidAndCombo

    // On a Windows host the SSH row and the CMake row get a 12-pixel top inset.
    val nextTopInset = if (CPPToolchainsPanel.os == OS.Windows) 12 else -1
    add(sidAndCombo.label, bag.nextLine().next().insetTop(nextTopInset))
    add(sidAndCombo.combo, bag.next().coverLine().insetTop(nextTopInset))
    // When the SSH config changes, the host data is merged. Existing data is updated with the new
    // config, new HostData is made when there was none, and the old data is kept when no config is
    // selected. After that, the debuggers and checks are refreshed.
    if (isSsh) addConnectionChecker(sidAndCombo.status, sidAndCombo.combo, bag.nextLine().next().next()) {
      val hostData = mySshCredentialsComponent.hostData
      val sshConfig = selectedSshConfig

      mySshCredentialsComponent.setHostData(
        when {
          hostData != null && sshConfig != null -> hostData.update(sshConfig)
          sshConfig != null -> HostData(sshConfig)
          else -> hostData
        }
      )

      updateComponentsOnToolSetChange()
    }
    // The SSH component is built for every kind so the field is never null, but it is visible only
    // for SSH.
    mySshCredentialsComponent.isVisible = isSsh

    if (isDocker) {
      // The Docker editor adds its own rows to the same GridBag. Because it exists, initializedJob
      // is left incomplete until markInitialized is called.
      myDockerSettingsComponent = DockerHelper.getInstance().createCredentialsEditor(this, bag)
      myDockerSettingsComponent!!.stateChangeListener = Runnable { updateComponentsOnToolSetChange() }
    }

    // CMake
    myCMakeModel = CMakeComboboxModel(toolSet)
    myCMake = createActionItemsComboBox(myCMakeModel, { ToolchainsBundle.message("file.chooser.cmake.title") })
    // A file picked through the browse button is put into the CMake combo model.
    myCMake.setActionListenerCallback { file -> updateComboModelCMake(file) }

    myCMakeBuildTool = createComboBox(ToolchainsBundle.message("file.chooser.build.tool.title"))
    myCMakeCCompiler = createComboBox(ToolchainsBundle.message("file.chooser.c.compiler.title"))
    myCMakeCXXCompiler = createComboBox(ToolchainsBundle.message("file.chooser.cxx.compiler.title"))

    // Stays null when the CMake plugin is disabled. In that case no CMake row is added and no
    // tools-checker listeners are attached to the compiler combos.
    var cmakeToolsChecker: CMakeToolsStateChecker? = null

    val cmakeToolsCheckLabel = HyperlinkLabel()
    if (isCMakePluginAvailable) {
      val myCMakeLabel = JBLabel(ToolchainsBundle.message("cmake") + ':')
      myCMakeLabel.labelFor = myCMake
      add(myCMakeLabel, bag.nextLine().next().insetTop(nextTopInset))
      add(myCMake, bag.next().coverLine().insetTop(nextTopInset))

      cmakeToolsCheckLabel.setFontSize(UIUtil.FontSize.SMALL)

      cmakeToolsChecker = addCMakeToolsChecker(cmakeToolsCheckLabel)

      // A CMake version change also reruns the CMake tools checker, scoped to the CMake combo
      // being shown.
      addVersionChecker(myCMake, bag.nextLine().next().next(), CMakeVersionChecker(this)) {
        myCMake.showingScope(cmakeToolsChecker!!.name) {
          runCheckerWhenInitialized(cmakeToolsChecker!!)
        }
      }
    }

    // The build tool and compiler rows are indented by 20 under the CMake row only when that row
    // is present.
    val leftInset = if (isCMakePluginAvailable) 20 else -1

    if (isCMakePluginAvailable) {
      val myCMakeBuildToolLabel = JBLabel(ToolchainsBundle.message("cpp.toolchains.build.tool") + ':')
      add(myCMakeBuildToolLabel, bag.nextLine().next().insetLeft(leftInset))
      myCMakeBuildToolLabel.labelFor = myCMakeBuildTool
      add(myCMakeBuildTool, bag.next().coverLine())
    }

    val myCMakeCCompilerLabel = JBLabel(ToolchainsBundle.message("cpp.toolchains.c.compiler"))
    add(myCMakeCCompilerLabel, bag.nextLine().next().insetLeft(leftInset))
    myCMakeCCompilerLabel.labelFor = myCMakeCCompiler
    add(myCMakeCCompiler, bag.next().coverLine())
    // This empty text is shown while nothing is selected.
    setComboboxEmptyText(myCMakeCCompiler, ToolchainsBundle.message("cpp.toolchains.detect.automatically"))

    val myCMakeCXXCompilerLabel = JBLabel(ToolchainsBundle.message("cpp.toolchains.cpp.compiler"))
    add(myCMakeCXXCompilerLabel, bag.nextLine().next().insetLeft(leftInset))
    myCMakeCXXCompilerLabel.labelFor = myCMakeCXXCompiler
    add(myCMakeCXXCompiler, bag.next().coverLine())
    setComboboxEmptyText(myCMakeCXXCompiler, ToolchainsBundle.message("cpp.toolchains.detect.automatically"))


    // Edits in the build tool and compiler editors rerun the CMake tools checker.
    if (cmakeToolsChecker != null) {
      addCmakeToolsCheckerListener(myCMakeBuildTool, cmakeToolsChecker)
      addCmakeToolsCheckerListener(myCMakeCCompiler, cmakeToolsChecker)
      addCmakeToolsCheckerListener(myCMakeCXXCompiler, cmakeToolsChecker)
      add(cmakeToolsCheckLabel, bag.nextLine().next().next())
    }

    val myDebuggerLabel = JBLabel(ToolchainsBundle.message("cpp.toolchains.debugger") + ':')
    add(myDebuggerLabel, bag.nextLine().next().insetTop(12))

    val myDebuggerPathPanel = JPanel(BorderLayout())
    add(myDebuggerPathPanel, bag.next().coverLine().insetTop(12))

    myDebuggersModel = DebuggerComboboxModel(toolSet)
    // The browse extension is hidden for MSVC and Docker toolsets.
    myDebugger = createActionItemsComboBox(myDebuggersModel, this::debuggerFileChooserTitle, (myToolSetKind == CPPToolSet.Kind.MSVC || isDocker))
    myDebugger.setRestoreLastSelectedItem(false)
    myDebugger.setActionListenerCallback { file -> updateDebuggerComboModel(file) }

    // Keeps customDebuggerKind in line with the selection. Bundled items clear it to null, the
    // custom and toolset GDB items set CUSTOM_GDB, the custom LLDB item sets CUSTOM_LLDB, and path
    // entries use their own kind. Any other item keeps the current kind. selectedDebugger relies
    // on this kind for typed paths.
    myDebugger.addItemListener {
      if (it.stateChange == ItemEvent.SELECTED) {
        val item = it.item

        val currentCustomDebuggerKind = myDebugger.customDebuggerKind

        val updatedDebuggerKind =
          when (item) {
            BUNDLED_GDB_ITEM -> null
            BUNDLED_LLDB_ITEM -> null
            CUSTOM_GDB_ITEM -> CUSTOM_GDB
            CUSTOM_LLDB_ITEM -> CUSTOM_LLDB
            is ToolsetGDBItem -> CUSTOM_GDB
            is CustomDebuggerPath -> item.debuggerKind
            else -> currentCustomDebuggerKind
          }

        myDebugger.customDebuggerKind = updatedDebuggerKind
      }
    }

    myDebuggerLabel.labelFor = myDebugger
    myDebuggerPathPanel.add(myDebugger)

    // System lldb detection runs only for toolsets that support a custom LLDB, and only once the
    // panel is shown. The result lands in myDetectedSystemLldb.
    if (toolSet.supportsDebugger(CUSTOM_LLDB)) {
      initOnShow("Detect system lldb") {
        detectSystemLldb()
      }
    }

    val myDebuggerPath = myDebugger
    addVersionChecker(myDebuggerPath, bag.nextLine().next().next(), DebuggerVersionChecker(this))

    myEnvironment.textField.document.addDocumentListener(ToolchainPanelEnvironmentListener(this))

    // Vertical glue with weighty 1.0 takes all spare height, so the rows stay at the top.
    add(Box.createVerticalGlue(), bag.nextLine().next().weighty(1.0).fillCell())

    if (myDockerSettingsComponent == null) {
      initializedJob.complete()
    }

    // The connection is owned by this panel, so the subscription ends when the panel is disposed.
    // DebuggerUpdateListener receives changes from the debugger providers.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(CLionToolchainDebuggerProvider.TOPIC, DebuggerUpdateListener(this))
  }

  companion object {
    /**
     * Companion items are shared by every panel. The selection code in getSelectedCMake,
     * selectedDebugger and the item listener compares against them with ==.
     */
    val BUNDLED_CMAKE_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.cmake.item"))
    private val CUSTOM_CMAKE_ITEM = CustomEditableToolchainItem(ToolchainsBundle.message("cpp.toolchains.custom.cmake.exe"))
    val BUNDLED_GDB_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.gdb.item"))
    val BUNDLED_LLDB_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.lldb.item"))
    private val CUSTOM_GDB_ITEM = CustomEditableToolchainItem(ToolchainsBundle.message("cpp.toolchains.custom.gdb.exe"))

    private val DEFAULT_REMOTE_CMAKE_PATH = File("/usr/bin/cmake")
    private val DEFAULT_CYGWIN_CMAKE_PATH = File(CMakeExecutableTool.systemCMakeExeName(CPPToolSet.Kind.CYGWIN))
    private val DEFAULT_REMOTE_GDB_PATH = File("/usr/bin/gdb")

    internal val BUNDLED_MINGW_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.mingw.item"))
    private val CUSTOM_MINGW_ITEM = CustomEditableToolchainItem(ToolchainsBundle.message("cpp.toolchains.custom.mingw.installation"))

    /**
     * Marker stored as toolSetPath for the bundled MinGW. selectedToolSetPath maps
     * BUNDLED_MINGW_ITEM to this string, and updateToolSetsList and resetToolSetPathModel map it
     * back.
     */
    private const val BUNDLED_MINGW = "BUNDLED_MINGW"

    private val cmakePluginId = PluginId.getId("com.intellij.cmake")
    /**
     * The plugin lookup runs lazily on first use and its result is then shared by all panels.
     */
    private val isCMakePluginAvailable by lazy { PluginManager.getInstance().findEnabledPlugin(cmakePluginId) != null }
  }

  /**
   * Turning the toggle off caches the text and clears the field. Turning it back on restores the
   * cached text. The environment getter returns null while the toggle is off.
   */
  private fun showEnvironmentOptions(): JBPopup {
    val group = DefaultActionGroup()

    group.add(object : ToggleAction(ToolchainsBundle.message("action.environment.from.file.text")), DumbAware {
      override fun isSelected(e: AnActionEvent) = environmentSelected

      override fun setSelected(e: AnActionEvent, state: Boolean) {
        environmentSelected = state
        myEnvironment.isVisible = state
        myEnvironmentLabel.isVisible = state

        if (state) {
          environmentCached?.let {
            myEnvironment.text = it
          }
        }
        else {
          environmentCached = myEnvironment.text
          myEnvironment.textField.text = null
        }
      }

      // Updates run on the EDT because isSelected reads state tied to the Swing widgets.
      override fun getActionUpdateThread() = ActionUpdateThread.EDT
    })

    val popup = JBPopupFactory.getInstance().createActionGroupPopup(ToolchainsBundle.message("popup.title.environment"),
                                                                    group,
                                                                    DataManager.getInstance().getDataContext(this),
                                                                    JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                                                    true, {}, -1)

    return popup
  }

  /**
   * Picks the browse behavior by toolset kind, and the optional callback receives the chosen File.
   * For SSH, the credentials are read from the selected SSH config when the browse happens, not
   * when the listener is created.
   */
  private fun getActionListener(textField: JTextField, title: String, callback: ((File) -> Unit)? = null): ActionListener = when {
    isSsh -> RemoteDeploymentHelper.getBrowseRemoteActionListener(textField,
                                                                  TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT,
                                                                  title,
                                                                  { consumer ->
                                                                    val sshConfig = selectedSshConfig
                                                                    consumer.consume(sshConfig?.copyToCredentials())
                                                                  },
                                                                  { remotePath -> callback?.invoke(File(remotePath)) })
    isWsl -> getBrowseWslDistributionAction(textField, { toolSet }, callback)
    else -> ToolchainPanelBrowseListener(textField, callback, FileChooserDescriptorFactory.createSingleFileDescriptor().withTitle(title))
  }

  private val isCygwin get() = myToolSetKind == CPPToolSet.Kind.CYGWIN
  private val isSsh get() = myToolSetKind == CPPToolSet.Kind.SSH
  private val isWsl get() = myToolSetKind == CPPToolSet.Kind.WSL
  private val isDocker get() = myToolSetKind == CPPToolSet.Kind.DOCKER
  private val isSshOrWslOrDocker get() = myToolSetKind.isRemoteLike

  /**
   * Returns null when Rosetta is not possible or the architecture is unknown. BUNDLED_GDB counts
   * as the Rosetta debugger because selectedDebugger maps DockerRosettaGDBItem to bundledGdb. For
   * example, "amd64" with CUSTOM_GDB gives the unused warning, "arm64" with BUNDLED_GDB gives the
   * used warning, and "amd64" with BUNDLED_GDB gives null.
   */
  internal fun dockerDebuggerWarning(kind: CPPDebugger.Kind, architecture: String?, mightHaveDockerRosetta: Boolean): String? {
    if (!mightHaveDockerRosetta || architecture == null) {
      return null
    }

    val shouldUseRosetta = architecture == "amd64"
    val usesRosetta = kind == BUNDLED_GDB

    return when {
      shouldUseRosetta && !usesRosetta -> ToolchainsBundle.message("settings.select.rosetta.unused.warning")
      !shouldUseRosetta && usesRosetta -> ToolchainsBundle.message("settings.select.rosetta.used.warning")
      else -> null
    }
  }

  private fun addCmakeToolsCheckerListener(textFieldWithBrowseButton: ComboBox<*>, cmakeToolsChecker: Checker<*>) {
    // If the editor component is not a JTextField, no listener is attached and nothing is
    // reported.
    val textField = textFieldWithBrowseButton.editor.editorComponent as? JTextField
    textField?.document?.addDocumentListener(ToolchainPanelCmakeListener(textFieldWithBrowseButton, cmakeToolsChecker, this))
  }

  /**
   * The predicate accepts File, String and CustomDebuggerPath items. The browse extension is
   * hidden for Docker by default.
   */
  private fun createActionItemsComboBox(model: ToolchainComboBoxModel, browseTitleSupplier: () -> String, hideExtension: Boolean = isDocker): ToolchainActionItemsComboboxWithBrowseExtension {
    return ToolchainActionItemsComboboxWithBrowseExtension(model, { _, it -> it is File || it is String || it is CustomDebuggerPath }, browseTitleSupplier, this, { editor, title, callback -> getActionListener(editor, title, callback) }, hideExtension)
  }

  private fun createComboBox(browseTitle: String, hideExtension: Boolean = isDocker): ToolchainComboBoxWithBrowseAction {
    return ToolchainComboBoxWithBrowseAction(browseTitle, this, hideExtension) { editor, title, callback -> getActionListener(editor, title, callback) }
  }

  override fun dispose() {
    isDisposed = true
  }

  override fun getMinimumSize(): Dimension {
    val minimumSize = super.getMinimumSize()
    // Keeps the panel at least 500 scaled pixels wide, while still allowing a larger layout
    // minimum.
    minimumSize.width = max(minimumSize.width, JBUI.scale(500))
    return minimumSize
  }

  override fun updateUI() {
    super.updateUI()
    // Invoked from the JPanel constructor before myDebugger is assigned
    myDebugger?.let { SwingUtilities.updateComponentTreeUI(it) }
  }

  /**
   * Uses the normalized name, so a blank field prints as the unnamed placeholder.
   */
  override fun toString() = effectiveToolchainName

  /**
   * Each checker is launched in its own showing scope on this panel, so it runs only while the
   * panel is shown. Each run waits on initializedJob first.
   */
  fun runChecks() {
    for (checker in myAllCheckers) {
      showingScope("checker ${checker.name} on $this") {
        runCheckerWhenInitialized(checker)
        throw CancellationException()
      }
    }
  }

  fun onDeselected() {
    selected = false
  }

  fun onSelected() {
    selected = true
  }

  fun markInitialized() {
    initializedJob.complete()
  }

  /**
   * Replaces the cached installations, then refreshes the toolset list.
   */
  internal fun updateToolSetsList(installations: ToolSetInstallations, updateKind: CPPToolchainsPanel.UpdateKind) {
    myToolSetInstallations = installations
    updateToolSetsList(updateKind)
  }

  /**
   * Builds the candidate strings for the kind. A null list means detection has not finished and
   * shows a "searching" placeholder. SSH gets an empty list, and any unlisted kind returns without
   * touching the model.
   */
  private fun updateToolSetsList(updateKind: CPPToolchainsPanel.UpdateKind) {
    val toolSets = when (myToolSetKind) {
      CPPToolSet.Kind.MSVC -> myToolSetInstallations?.msvc?.map { it.absolutePath }

      CPPToolSet.Kind.MINGW -> myToolSetInstallations?.mingw?.map {
        if (it.name == BUNDLED_MINGW) {
          BUNDLED_MINGW
        }
        else {
          it.absolutePath
        }
      }

      CPPToolSet.Kind.CYGWIN -> myToolSetInstallations?.cygwin?.map { it.absolutePath }

      CPPToolSet.Kind.WSL -> myToolSetInstallations?.wsl

      CPPToolSet.Kind.SSH -> emptyList<String>()

      else -> return
    }

    val selection = myToolSetPathModel.selectedItem
    var newSelection: Any? = null

    try {
      if (toolSets == null) {
        val searching = ToolchainsBundle.message("cpp.toolchains.searching")
        myToolSetPathModel.reset(listOf(searching))
        myToolSetPathModel.selectedItem = null
        setComboboxEmptyText(myToolSetPath, searching)
      }
      else {
        // For MinGW, the marker string becomes BUNDLED_MINGW_ITEM and CUSTOM_MINGW_ITEM is
        // appended, so the first detected entry becomes the default choice.
        val items = if (myToolSetKind == CPPToolSet.Kind.MINGW) toolSets.map { if (BUNDLED_MINGW == it) BUNDLED_MINGW_ITEM else it } + CUSTOM_MINGW_ITEM else toolSets
        myToolSetPathModel.reset(items)
        myToolSetPathModel.selectedItem = null
        setComboboxEmptyText(myToolSetPath, "")
        newSelection = items.firstOrNull()
      }
    }
    finally {
      // && binds tighter than ||. FORCE_UPDATE always takes the first item, WHEN_NO_SELECTION
      // takes it only if nothing was selected before, and every other case restores the previous
      // selection. While detection is still searching, newSelection stays null, so a forced update
      // clears the selection.
      if (updateKind == CPPToolchainsPanel.UpdateKind.FORCE_UPDATE ||
          updateKind == CPPToolchainsPanel.UpdateKind.WHEN_NO_SELECTION && selection == null) {
        myToolSetPathModel.selectedItem = newSelection
      }
      else {
        myToolSetPathModel.selectedItem = selection
      }
    }
  }

  /**
   * Adds a fresh version label at the given GridBag position, then delegates to the overload that
   * takes a label.
   */
  private fun <ItemT> addVersionChecker(component: JComboBox<Any>,
                                        bag: GridBag,
                                        checker: VersionChecker<ItemT>,
                                        onTextChange: () -> Unit = {}
  ): Checker<MyState<ItemT>> {
    val versionField = createVersionLabel()
    add(versionField, bag.coverLine())
    return addVersionChecker(component, versionField, checker, onTextChange)
  }

  /**
   * Suspends until initializedJob completes, so checks requested before initialization wait
   * instead of running against a half-set form.
   */
  internal suspend fun runCheckerWhenInitialized(checker: Checker<*>) {
    initializedJob.join()
    checker.run()
  }

  private fun <ItemT> addVersionChecker(component: JComboBox<Any>,
                                        versionField: JBLabel,
                                        versionChecker: VersionChecker<ItemT>,
                                        onTextChange: () -> Unit = {}
  ): Checker<MyState<ItemT>> {
    // The adapter reads toolSet through a lambda, so each run sees the current toolset selection.
    val checker = VersionCheckerAdapter(versionField, versionChecker) { toolSet }
    myAllCheckers.add(checker)

    // Skipped while reset is running. onTextChange runs only after the checker has finished.
    suspend fun doUpdate() {
      if (!myUpdating) {
        runCheckerWhenInitialized(checker)
        onTextChange()
      }
    }

    // Hard cast: the combo's editor must be a JTextField, or this throws ClassCastException.
    val textField = component.editor.editorComponent as JTextField
    textField.document.addDocumentListener(ToolchainPanelVersionListener(textField, checker, this, onTextChange))
    component.addActionListener {
      // Selecting an action item, such as a custom or browse entry, does not start a check.
      if (component.selectedItem !is ActionComboItem) {
        component.showingScope("component action" + ' ' + component + " check " + checker.name) {
          doUpdate()
        }
      }
    }
    return checker
  }

  /**
   * When the SSH combo reports new data, the connection checker runs first and then onTextChange.
   */
  private fun addConnectionChecker(status: SimpleColoredComponent, component: SshConfigComboBox, bag: GridBag, onTextChange: () -> Unit = {}) {
    add(status, bag.insets(0, -1, -1, -1))

    val checker = ConnectionChecker(this, status)
    myAllCheckers.add(checker)

    component.setDataListener {
      component.showingScope("component $component update ${checker.name}") {
        runCheckerWhenInitialized(checker)
        onTextChange()
      }
    }
  }

  /**
   * Two instances share the same label and combos. The returned one is wired to the compiler
   * listeners and the CMake version hook, and the other is added to myAllCheckers for runChecks.
   */
  private fun addCMakeToolsChecker(cmakeToolsCheckLabel: HyperlinkLabel): CMakeToolsStateChecker {

    val cMakeToolsStateCheckerBackgroundModeInit =
      CMakeToolsStateChecker(cmakeToolsCheckLabel, myCMakeBuildTool, myCMakeCCompiler, myCMakeCXXCompiler, this)

    myAllCheckers.add(CMakeToolsStateChecker(cmakeToolsCheckLabel, myCMakeBuildTool, myCMakeCCompiler, myCMakeCXXCompiler, this))

    return cMakeToolsStateCheckerBackgroundModeInit
  }


  /**
   * Paths are compared with FileUtil.pathsEqual instead of string equality. Without a Docker
   * editor, the form counts as modified only if the toolchain has a Docker handler.
   * selectedDebugger is null for invalid input, so invalid input counts as a change unless the
   * stored debugger is also null.
   */
  fun isModified(toolchain: Toolchain): Boolean {
    return false
       || toolchain.name != effectiveToolchainName
       || toolchain.environment != environment
       || toolchain.toolSetKind != myToolSetKind
       || !FileUtil.pathsEqual(toolchain.toolSetPath, selectedToolSetPath)
       || myToolSetOptions.isModified(toolchain.toolSetOptions)
       || !Objects.equals(toolchain.hostData, mySshCredentialsComponent.hostData)
       || myDockerSettingsComponent?.isModified(toolchain.dockerSettingsHandler) ?: (toolchain.dockerSettingsHandler != null)
       // no custom CMake stands for the toolset's CMake when none is bundled (as reset selects it)
       || !FileUtil.pathsEqual(toolchain.customCMakePath, getSelectedCMake()?.path)
          && !(toolchain.customCMakePath == null && !toolchain.supportsBundledCMake() && myCMake.selectedItem is ToolsetCMakeItem)
       || !FileUtil.pathsEqual(toolchain.customBuildToolPath, selectedCMakeBuildToolPath)
       || !FileUtil.pathsEqual(toolchain.customCCompilerPath, selectedCMakeCCompilerPath)
       || !FileUtil.pathsEqual(toolchain.customCXXCompilerPath, selectedCMakeCXXCompilerPath)
       || toolchain.debugger != selectedDebugger
  }

  /**
   * save is passed to HostData.updateHostData and to the Docker editor. When saving, the panel
   * takes the returned host data so later isModified calls compare against what was stored.
   * Non-SSH toolchains pass null host data, and non-Docker toolchains drop the Docker handler.
   */
  fun apply(toolchain: Toolchain, save: Boolean = false) {
    toolchain.name = effectiveToolchainName
    toolchain.environment = environment
    toolchain.toolSetKind = myToolSetKind

    toolchain.toolSetPath = selectedToolSetPath
    toolchain.toolSetOptions = selectedToolSetOptions

    val selectedCMake = getSelectedCMake()
    toolchain.customCMakePath = selectedCMake?.path

    val curHostData = mySshCredentialsComponent.hostData
    val newHostData = if (isSsh) curHostData else null
    val actualHostData = HostData.updateHostData(newHostData, curHostData, effectiveToolchainName, save)
    toolchain.hostData = actualHostData
    if (save) {
      mySshCredentialsComponent.setHostData(actualHostData)
    }

    if (isDocker) {
      myDockerSettingsComponent?.apply(toolchain, effectiveToolchainName, save)
    } else {
      toolchain.setDockerSettingsHandler(null)
    }

    toolchain.customBuildToolPath = selectedCMakeBuildToolPath
    toolchain.customCCompilerPath = selectedCMakeCCompilerPath
    toolchain.customCXXCompilerPath = selectedCMakeCXXCompilerPath

    // An invalid debugger selection leaves the toolchain's debugger unchanged.
    val debugger = selectedDebugger
    if (debugger != null) {
      toolchain.debugger = debugger
    }
  }

  /**
   * myUpdating must be cleared before updateComponentsOnToolSetChange, or that call returns at
   * once. New toolchains use WHEN_NO_SELECTION so the first detected toolset becomes the default.
   * Existing ones keep the restored path.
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
   * With the CMake plugin, index 0 holds "" rendered as the detect text, and the options follow
   * shifted by one. For example, options ["a","b"] give the model ["","a","b"], and index 2
   * renders optValues[1], "b". Without the plugin and with no options, the model is left as is.
   */
  internal fun resetCMakeToolComboBox(cb: ComboBox<Any>, optValues: List<String>?, value: String?) {
    if (optValues == null || optValues.isEmpty()) {
      if (isCMakePluginAvailable) {
        cb.model = CollectionComboBoxModel(listOf(""))
        cb.renderer = SimpleListCellRenderer.create("") { ToolchainsBundle.message("cpp.toolchains.cmake.detect") }
      }
    }
    else {
      if (isCMakePluginAvailable) {
        cb.renderer = SimpleListCellRenderer.create { label, _, index ->
          if (index == 0) {
            label.text = ToolchainsBundle.message("cpp.toolchains.cmake.detect")
          }
          else {
            // For index -1, which Swing uses for the closed combo's display, this lambda sets no
            // text.
            if (index > 0) {
              label.text = optValues[index - 1]
            }
          }
        }
        cb.model = CollectionComboBoxModel(listOf("") + optValues)
      }
      else {
        cb.model = CollectionComboBoxModel(optValues)
      }
    }
    // The stored value is selected only after the model has been replaced.
    setSelectedComboBoxValue(cb, value)
  }

  /**
   * The toolset path model is reset before the CMake and debugger models because the toolSet
   * getter reads its selection.
   */
  private fun doReset(toolchain: Toolchain) {
    setToolchainName(toolchain.name)

    myEnvironment.text = toolchain.environment
    // The environment toggle is on only when the stored environment text is non-empty.
    environmentSelected = myEnvironment.text.isNotEmpty()

    myEnvironment.isVisible = environmentSelected
    myEnvironmentLabel.isVisible = environmentSelected

    resetToolSetPathModel(toolchain)

    myToolSetOptions.reset(toolchain.toolSetOptions)
    mySshCredentialsComponent.setHostData(toolchain.hostData)
    val sshConfig = toolchain.hostData?.sshConfig
    mySshCredentialsComponent.combo.reload(sshConfig?.createPresentableId(), SshConfigVisibility.App)
    myDockerSettingsComponent?.reset(toolchain.dockerSettingsHandler)

    resetCMakeModel(toolchain)
    resetDebuggersModel(toolchain.toolSet, toolchain.debugger)

    resetCMakeToolComboBox(myCMakeBuildTool, null, toolchain.customBuildToolPath)
    // For MSVC with no autodetected compiler list yet, ToolchainResetJob is started for the
    // current toolset path. The compiler combos below are then reset with whatever list the
    // toolchain holds at that moment.
    if (toolchain.toolSetKind == CPPToolSet.Kind.MSVC && toolchain.customAutodetectedCCompilerPaths == null) {
      val currentToolSetPath = myToolSetPath.getSelectedComboBoxPathValue()
      showingScope("detect clangcl") {
        ToolchainResetJob(currentToolSetPath, this@ToolchainPanel, toolchain).run()
      }
    }
    resetCMakeToolComboBox(myCMakeCCompiler, toolchain.customAutodetectedCCompilerPaths, toolchain.customCCompilerPath)
    resetCMakeToolComboBox(myCMakeCXXCompiler, toolchain.customAutodetectedCXXCompilerPaths, toolchain.customCXXCompilerPath)
  }

  private fun resetCMakeModel(toolchain: Toolchain) {
    val items = ArrayList<Any?>()

    // The bundled CMake is offered only when the toolchain supports it and bundled tools exist.
    val bundledCMakeItem = if (toolchain.supportsBundledCMake() && hasBundledTools) BUNDLED_CMAKE_ITEM else null
    bundledCMakeItem?.let { items.add(it) }

    // Remote-like kinds default to /usr/bin/cmake, Cygwin to its own executable name, and other
    // local kinds to the system CMake name.
    val toolsetCMake = when {
      isSshOrWslOrDocker -> ToolsetCMakeItem(toolSet, DEFAULT_REMOTE_CMAKE_PATH)
      isCygwin -> ToolsetCMakeItem(toolSet, DEFAULT_CYGWIN_CMAKE_PATH)
      !isCygwin -> SystemCMakeItem(toolSet, DEFAULT_LOCAL_CMAKE_PATH)
      else -> null
    }
    toolsetCMake?.let { items.add(it) }

    // A stored custom CMake path becomes a File entry in the list.
    val toolchainCMake = toolchain.customCMakePath?.let { File(it) }
    if (toolchainCMake != null) {
      if (toolsetCMake != null && items.contains(toolsetCMake)) {
        val existingToolsetCMake = toolsetCMake.value as? File
        // The toolchain CMake is listed separately only if it differs from the toolset CMake
        if (!FileUtil.filesEqual(existingToolsetCMake, toolchainCMake)) {
          items.add(toolchainCMake)
        }
      }
      else {
        items.add(toolchainCMake)
      }
    }

    // The custom-executable entry is always last.
    items.add(CUSTOM_CMAKE_ITEM)
    myCMakeModel.reset(items)
    // When the stored CMake is the toolset's own CMake, the toolset entry is selected. Otherwise
    // the stored path is selected, then the bundled item, then the first entry.
    myCMake.selectedItem =
      when {
        toolSet.isToolSetCMake(toolchainCMake) && toolsetCMake != null -> toolsetCMake
        else -> toolchainCMake ?: bundledCMakeItem ?: items.firstOrNull()
      }
  }

  private fun resetToolSetPathModel(toolchain: Toolchain) {
    val items = ArrayList<Any?>()

    // The bundled MinGW entry exists only for MinGW toolchains when bundled tools are present.
    val bundledMingw = if (toolchain.toolSetKind == CPPToolSet.Kind.MINGW && hasBundledTools) BUNDLED_MINGW_ITEM else null
    bundledMingw?.let { items.add(it) }

    // The marker string is not listed as a path; the bundled item stands for it.
    val customToolSetPath = toolchain.toolSetPath?.let { if (BUNDLED_MINGW != it) it else null }
    customToolSetPath?.let { items.add(it) }

    if (toolchain.toolSetKind == CPPToolSet.Kind.MINGW) {
      items.add(CUSTOM_MINGW_ITEM)
    }

    myToolSetPathModel.reset(items)
    // A stored marker gives a null customToolSetPath, so the bundled item is selected.
    myToolSetPathModel.selectedItem = customToolSetPath ?: bundledMingw ?: items.firstOrNull()
  }

  /**
   * Entries are added in this order: bundled GDB, bundled LLDB, Rosetta GDB, toolset GDB, the
   * stored custom GDB if it differs from the toolset's, GDB from PATH, the custom GDB entry, the
   * stored custom LLDB, the custom LLDB entry, then provider debuggers applicable to the toolset.
   * Bundled entries are offered only for local toolchains.
   */
  private fun resetDebuggersModel(toolSet: CPPToolSet, debugger: CPPDebugger?) {
    val items = ArrayList<Any?>()
    val isLocalToolchain = !isSshOrWslOrDocker

    val hasBundledGdbItem = isLocalToolchain && toolSet.supportsDebugger(BUNDLED_GDB) && GDB.hasBundledGDB()
    if (hasBundledGdbItem) {
      items.add(BUNDLED_GDB_ITEM)
    }

    if (isLocalToolchain && toolSet.supportsDebugger(BUNDLED_LLDB) && LLDBDriverConfiguration.hasBundledLLDB()) {
      items.add(BUNDLED_LLDB_ITEM)
    }

    // Docker reached over an SSH server gets no Rosetta entry.
    val isDockerSsh = myDockerSettingsComponent?.isSshServerSelected ?: false

    val hasRosettaItem = canHaveDockerRosettaIntegration(isDockerSsh)

    if (hasRosettaItem) {
      items.add(DockerRosettaGDBItem(toolSet))
    }

    if (toolSet.supportsDebugger(CUSTOM_GDB)) {
      val toolSetGDBPath = toolSet.gdbPath
      if (toolSetGDBPath != null) {
        items.add(ToolsetGDBItem(toolSet, toolSetGDBPath))
      }
      if (debugger != null) {
        val selectedDebuggerGDB = debugger.gdbExecutable
        // Skipped when it matches the toolset GDB, so the same executable is not listed twice.
        if (selectedDebuggerGDB != null && !FileUtil.filesEqual(selectedDebuggerGDB, toolSet.gdbPath)) {
          items.add(CustomDebuggerPath(CUSTOM_GDB, selectedDebuggerGDB.path))
        }
      }
      // The GDB found on PATH is offered only for local toolchains.
      if (!isSshOrWslOrDocker && mySystemGdbFromPath != null) {
        items.add(CustomDebuggerPath(CUSTOM_GDB, mySystemGdbFromPath!!.file.path))
      }

      items.add(CUSTOM_GDB_ITEM)
    }

    if (toolSet.supportsDebugger(CUSTOM_LLDB)) {
      if (debugger?.kind == CUSTOM_LLDB) {
        items.add(CustomDebuggerPath(CUSTOM_LLDB, debugger.customPath ?: ""))
      }
      items.add(CUSTOM_LLDB_ITEM)
    }

    for (provider in CLionToolchainDebuggerProvider.EP_NAME.extensionList) {
      for (customDebugger in provider.getDebuggers()) {
        if (customDebugger.isApplicable(toolSet)) {
          items.add(CustomDebuggerItem(customDebugger))
        }
      }
    }

    myDebuggersModel.reset(items)

    // Maps the stored debugger to a list item. For example, BUNDLED_GDB on Docker on an
    // Apple-silicon Mac selects a new DockerRosettaGDBItem, and CUSTOM_GDB with no executable on a
    // local toolchain with a PATH GDB selects that path.
    val selected = when {
      debugger == null -> items.firstOrNull()
      debugger.kind == BUNDLED_GDB && hasRosettaItem -> DockerRosettaGDBItem(toolSet)
      debugger.kind == BUNDLED_GDB && hasBundledGdbItem -> BUNDLED_GDB_ITEM
      debugger.kind == BUNDLED_LLDB && toolSet.supportsDebugger(BUNDLED_LLDB) -> BUNDLED_LLDB_ITEM
      debugger.kind == CUSTOM_GDB && toolSet.supportsDebugger(CUSTOM_GDB) -> {
        when {
          toolSet.gdbPath != null && FileUtil.filesEqual(debugger.gdbExecutable, toolSet.gdbPath) -> ToolsetGDBItem(toolSet, debugger.gdbExecutable)
          debugger.gdbExecutable == null && isLocalToolchain && mySystemGdbFromPath != null -> CustomDebuggerPath(CUSTOM_GDB,
                                                                                                                  mySystemGdbFromPath!!.file.path)
          else -> CustomDebuggerPath(CUSTOM_GDB, debugger.gdbExecutable?.path ?: "")
        }
      }

      debugger.kind == CUSTOM_LLDB && toolSet.supportsDebugger(CUSTOM_LLDB) -> CustomDebuggerPath(CUSTOM_LLDB, debugger.customPath ?: "")
      // Remote-like toolchains whose stored kind is not supported above fall back to a
      // /usr/bin/gdb path entry.
      isSshOrWslOrDocker && debugger.kind != CUSTOM_DEBUGGER -> CustomDebuggerPath(CUSTOM_GDB, DEFAULT_REMOTE_GDB_PATH.path)
      debugger.kind == CUSTOM_DEBUGGER -> {
        // A provider debugger whose id no longer resolves falls back to the first item.
        when (val detectedDebugger = CLionToolchainDebuggerProvider.findDebugger(debugger.customDebuggerId)) {
          null -> items.firstOrNull()
          else -> CustomDebuggerItem(detectedDebugger)
        }
      }
      else -> items.firstOrNull()
    }

    myDebuggersModel.selectedItem = selected
  }

  /**
   * Rosetta is possible only for Docker on a macOS host with an arm64 CPU, and only when Docker is
   * not reached over SSH.
   */
  internal fun canHaveDockerRosettaIntegration(isRemoteDocker: Boolean): Boolean {
    return isDocker && OS.CURRENT == OS.macOS && CpuArch.isArm64() && !isRemoteDocker
  }

  val effectiveToolchainName: String
    get() = Toolchain.normalizeToolchainNameOrUnnamed(myName.text)

  fun setToolchainName(value: String) {
    myName.text = value
  }

  internal val selectedSshConfig
    get() = mySshCredentialsComponent.combo.selectedSshConfig

  /**
   * The bundled MinGW item maps to the marker string; anything else uses the combo's path value.
   */
  internal val selectedToolSetPath: String?
    get() {
      return when (myToolSetPath.selectedItem) {
        BUNDLED_MINGW_ITEM -> BUNDLED_MINGW
        else -> myToolSetPath.getSelectedComboBoxPathValue()
      }
    }

  /**
   * Each access builds a new CPPToolSet from the kind and, when the kind requires a home path, the
   * current path selection.
   */
  private val toolSet: CPPToolSet
    get() {
      if (myToolSetKind.requiresHomePath()) {
        return CPPToolSetFactory.create(myToolSetKind, selectedToolSetPath ?: "")
      }
      else {
        return CPPToolSetFactory.create(myToolSetKind)
      }
    }

  private val selectedToolSetOptions: List<CPPToolSet.Option>
    get() = myToolSetOptions.apply()

  /**
   * The bundled item gives SelectedCMake(true, null). A path gives SelectedCMake(false, path), and
   * an empty combo gives null.
   */
  fun getSelectedCMake(): SelectedCMake? =
    when (myCMake.selectedItem) {
      BUNDLED_CMAKE_ITEM -> SelectedCMake(true, null)
      else -> myCMake.getSelectedComboBoxPathValue()?.let { SelectedCMake(false, it) }
    }

  private val selectedCMakeBuildToolPath: String?
    get() = myCMakeBuildTool.getSelectedComboBoxPathValue()

  private val selectedCMakeCCompilerPath: String?
    get() = myCMakeCCompiler.getSelectedComboBoxPathValue()

  private val selectedCMakeCXXCompilerPath: String?
    get() = myCMakeCXXCompiler.getSelectedComboBoxPathValue()

  /**
   * Fixed items map directly to a debugger. Otherwise the editor path is combined with
   * customDebuggerKind, and with no kind the result is null.
   */
  internal val selectedDebugger: CPPDebugger? // null means invalid input
    get() {
      val selectedItem = myDebugger.selectedItem
      when (selectedItem) {
        BUNDLED_LLDB_ITEM -> return CPPDebugger.bundledLldb()
        BUNDLED_GDB_ITEM -> return CPPDebugger.bundledGdb()
        is DockerRosettaGDBItem -> return CPPDebugger.bundledGdb()
        is CustomDebuggerItem -> return CPPDebugger.customDebugger(selectedItem.debugger.id)
      }

      val pathFromEditor = myDebugger.getSelectedComboBoxPathValue()
      val debuggerKind = myDebugger.customDebuggerKind
      when (debuggerKind) {
        CUSTOM_GDB -> return CPPDebugger.customGdb(pathFromEditor)
        CUSTOM_LLDB -> return CPPDebugger.customLldb(pathFromEditor)
        else -> {}
      }
      return null
    }

  /**
   * Null when the toggle is off or the text is empty.
   */
  private val environment: String?
    get() = if (environmentSelected) StringUtil.nullize(myEnvironment.text) else null

  private fun updateComponentsOnToolSetChange() {
    if (myUpdating) {
      return
    }

    updateDebuggersModelOnToolSetChange()
    runChecks()
  }

  /**
   * Rebuilds the list from the current toolSet, keeping the current debugger. If nothing ends up
   * selected, the first entry is selected.
   */
  internal fun updateDebuggersModelOnToolSetChange() {
    resetDebuggersModel(toolSet, selectedDebugger)

    if (myDebuggersModel.selectedItem == null) {
      myDebuggersModel.selectedItem = myDebuggersModel[0]
    }

    myDebuggersModel.update()
  }

  /**
   * Remembered for later rebuilds. The PATH GDB is added to the list now only for local toolchains
   * and only if it is not already there.
   */
  fun updateDebuggerModelSystemGdbFromPath(gdbFromPath: FileName) {
    mySystemGdbFromPath = gdbFromPath

    val customDebuggerPath = CustomDebuggerPath(CUSTOM_GDB, gdbFromPath.file.path)
    if (!isSshOrWslOrDocker && !myDebuggersModel.contains(customDebuggerPath)) {
      myDebuggersModel.add(customDebuggerPath)
    }
  }

  /**
   * The LLDB chooser title is used only when the custom kind is CUSTOM_LLDB; every other case gets
   * the GDB title.
   */
  fun debuggerFileChooserTitle(): String {
    if (myDebugger.customDebuggerKind == CUSTOM_LLDB) {
      return ToolchainsBundle.message("file.chooser.lldb.title")
    }
    return ToolchainsBundle.message("file.chooser.gdb.title")
  }

  /**
   * Runs on the IO dispatcher. A failure is logged as a warning and the reference keeps its
   * previous value.
   */
  internal suspend fun detectSystemLldb() {
    withContext(Dispatchers.IO) {
      try {
        myDetectedSystemLldb.set(findSystemLldb())
      }
      catch (e: Exception) {
        // ControlFlowException is rethrown so that platform control flow still propagates.
        if (e is ControlFlowException) throw e
        thisLogger().warn("Failed to detect system lldb", e)
      }
    }
  }

  private fun updateComboModelCMake(file: File) {
    myCMake.updateComboModel(file)
  }

  /**
   * Browsing while a bundled entry is selected first switches the kind to the matching custom
   * kind. The picked file is then treated as a custom GDB or LLDB path when it is added to the
   * model.
   */
  private fun updateDebuggerComboModel(file: File) {
    val selectedItem = myDebugger.selectedItem

    if (selectedItem == BUNDLED_GDB_ITEM) {
      myDebugger.customDebuggerKind = CUSTOM_GDB
    }
    else if (selectedItem == BUNDLED_LLDB_ITEM) {
      myDebugger.customDebuggerKind = CUSTOM_LLDB
    }

    myDebugger.updateComboModel(file)
  }
}
