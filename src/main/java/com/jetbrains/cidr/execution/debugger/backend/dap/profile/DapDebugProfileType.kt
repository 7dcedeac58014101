/*
 * Defines a debug profile type for debuggers reached over DAP. It supplies the profile's identity
 * and icons, default launch and attach JSON templates built from macro references, a serializer
 * and a JSON schema. It turns a profile's state into a driver configuration, but only for local
 * hosts. buildSettingsUi binds the state fields to a Kotlin UI DSL form, and a shared
 * AtomicBoolean follows the TCP radio button so the JSON editors' macro completion can also offer
 * the port macro. The launch and attach JSON editors are EditorTextFields over in-memory files,
 * checked with Gson when a registry flag is on, while getWarning checks the same state without any
 * UI.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.Strictness
import com.google.gson.ToNumberPolicy
import com.intellij.cidr.debugger.profiles.CidrDebugProfile
import com.intellij.cidr.debugger.profiles.CidrDebugProfileSerializer
import com.intellij.cidr.debugger.profiles.CidrDebugProfileType
import com.intellij.cidr.debugger.profiles.Warning
import com.intellij.cidr.debugger.profiles.advancedGroup
import com.intellij.cidr.debugger.profiles.generateJsonSchema
import com.intellij.cidr.debugger.profiles.validateNonEmptyText
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.codeInsight.daemon.impl.analysis.HighlightLevelUtil
import com.intellij.execution.ExecutionException
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.ide.macro.Macro
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiDocumentManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.impl.interactiveComponent
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.toNonNullableProperty
import com.jetbrains.cidr.execution.CidrLauncher
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.dap.CidrDapBundle
import com.jetbrains.cidr.execution.debugger.backend.dap.CidrDebuggerDapIcons
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants

open class DapDebugProfileType : CidrDebugProfileType<DapDebugProfileState> {
  override val id: String
    get() = ID

  override val name: String
    get() = CidrDapBundle.message("dap.debugProfile.name")

  override val defaultDebugProfileName: String
    get() = "DAP"

  override val tileIcon: Icon
    get() = CidrDebuggerDapIcons.Microsoft_24x24

  override val listIcon: Icon
    get() = CidrDebuggerDapIcons.Microsoft_16x16

  /**
   * Prefills both parameter texts: each JSON value is whatever macroReference returns for the
   * named macro, wrapped in quotes as a string, and trimIndent removes the common leading
   * indentation of the raw string literal.
   */
  override fun createDefaultState(): DapDebugProfileState = DapDebugProfileState().apply {
    launchParameters = """
          {
            "program": "${macroReference("Executable")}",
            "cwd": "${macroReference("WorkingDir")}",
            "args": "${macroReference("Arguments")}",
            "env": "${macroReference("Environment")}"
          }
        """.trimIndent()
    attachParameters = """
          {
            "pid": "${macroReference("Pid")}"
          }
        """.trimIndent()
  }

  /**
   * Unlike createDefaultState, leaves launchParameters and attachParameters unset, so getWarning
   * would report missing launch parameters for such a state.
   */
  override fun createEmptyState(): DapDebugProfileState = DapDebugProfileState()

  override fun getSerializer(): CidrDebugProfileSerializer<DapDebugProfileState> = DapSerializer

  override fun createDriverConfiguration(project: Project,
                                         profile: CidrDebugProfile<DapDebugProfileState>,
                                         isElevated: Boolean,
                                         isEmulateTerminal: Boolean,
                                         environment: CidrToolEnvironment): DebuggerDriverConfiguration {
    // Remote hosts are refused with an ExecutionException; getWarning reports the same condition
    // as Warning.Incompatible so it can be shown before a launch is tried.
    if (environment.hostMachine.isRemote) {
      throw ExecutionException(CidrDapBundle.message("debugProfile.error.unsupported.execution.environment"))
    }
    return createDapDriverConfiguration(project, isElevated, isEmulateTerminal, profile.state, environment)
  }

  /**
   * Overridable factory, reached only after the remote-host check, so subclasses can return their
   * own DapProfileDriverConfiguration without repeating that check.
   */
  protected open fun createDapDriverConfiguration(project: Project,
                                                  isElevated: Boolean,
                                                  isEmulateTerminal: Boolean,
                                                  state: DapDebugProfileState,
                                                  environment: CidrToolEnvironment): DapProfileDriverConfiguration =
    DapProfileDriverConfiguration(project, isElevated, isEmulateTerminal, state, environment)

  /**
   * Attach reuses the launch path with terminal emulation forced off; the remote-host
   * ExecutionException becomes a null result instead of propagating.
   */
  override fun createDriverConfigurationForAttach(project: Project,
                                                  profile: CidrDebugProfile<DapDebugProfileState>,
                                                  isElevated: Boolean,
                                                  environment: CidrToolEnvironment): DebuggerDriverConfiguration? =
    try {
      createDriverConfiguration(project, profile, isElevated, false, environment)
    } catch (e: ExecutionException) {
      null
    }

  /**
   * The schema is generated from DapStateDto's serialization descriptor, so it follows that DTO's
   * fields rather than DapDebugProfileState.
   */
  override fun getJsonSchema(): String = generateJsonSchema(DapStateDto.serializer().descriptor)

  override fun buildSettingsUi(project: Project,
                               state: DapDebugProfileState,
                               panel: Panel,
                               disposable: Disposable,
                               integratedPanels: MutableList<DialogPanel>,
                               openInJsonRow: (Panel) -> Unit) {
    // Seeded from the stored communication kind and updated by the TCP radio button's listener;
    // the macro suppliers read it on every call, so toggling the radio changes the completion list
    // without rebuilding the JSON editors.
    val tcpSelected = AtomicBoolean(state.communication == CommunicationKind.TCP)
    with(panel) {
      row(CidrDapBundle.message("debugProfile.executable")) {
        // A null executable is shown as an empty field, and text is trimmed when written back; the
        // validation rejects blank text.
        textFieldWithBrowseButton(CidrDapBundle.message("debugProfile.executable.dialog.title"))
          .align(AlignY.TOP)
          .align(AlignX.FILL)
          .bindText({ state.debuggerExecutable ?: "" }, { state.debuggerExecutable = it.trim() })
          .validationInfo { _, it ->
            validateNonEmptyText(it.interactiveComponent, it::getText,
                                 CidrDapBundle.message("debugProfile.error.debugger.executable.is.required"))
          }
          .applyToComponent {
            UiUtils.getEmptyText(this).text = CidrDapBundle.message("debugProfile.debugger.executable.placeholder")
          }
      }
      advancedGroup {
        row(CidrDapBundle.message("debugProfile.debugger.arguments")) {
          expandableTextField()
            .align(AlignY.TOP)
            .align(AlignX.FILL)
            .bindText({ state.debuggerArguments ?: "" }, { state.debuggerArguments = it.trim() })
            .applyToComponent {
              emptyText.text = CidrDapBundle.message("debugProfile.debugger.arguments.placeholder")
            }
        }
        row(CidrDapBundle.message("debugProfile.working.directory")) {
          val descriptor = FileChooserDescriptorFactory.singleDir().withTitle(CidrDapBundle.message("debugProfile.working.directory.chooser.title"))
          textFieldWithBrowseButton(descriptor)
            .align(AlignY.TOP)
            .align(AlignX.FILL)
            .bindText({ state.debuggerWorkingDir ?: "" }, { state.debuggerWorkingDir = it.trim() })
            .applyToComponent {
              UiUtils.getEmptyText(this).text = CidrDapBundle.message("debugProfile.working.directory.placeholder")
            }
        }
        row(CidrDapBundle.message("debugProfile.environment.variables")) {
          // Joins two state fields into one EnvironmentVariablesData value so a single component
          // edits both the variables and the pass-system-environment flag; applying writes both
          // fields back.
          val property = MutableProperty(
            getter = { EnvironmentVariablesData.create(state.debuggerEnv, state.passSystemEnv) },
            setter = { data ->
              state.debuggerEnv = data.envs
              state.passSystemEnv = data.isPassParentEnvs
            }
          )
          cell(EnvironmentVariablesTextFieldWithBrowseButton(project))
            .align(AlignY.TOP)
            .align(AlignX.FILL)
            .bind({ it.data }, { component, data -> component.data = data }, property)
        }
        // Each radio button carries its CommunicationKind, and the group's bind stores the
        // selected kind in state.communication.
        buttonsGroup(CidrDapBundle.message("debugProfile.debugger.communication.header")) {
          row {
            radioButton(CidrDapBundle.message("debugProfile.debugger.communication.stdio"), CommunicationKind.STDIO)
          }
          row {
            val portRange = DAP_DEBUGGER_PORT_RANGE
            val useTcpRadioButton = radioButton(CidrDapBundle.message("debugProfile.debugger.communication.tcp"), CommunicationKind.TCP)
              .apply {
                selected.addListener {
                  tcpSelected.set(it)
                }
              }
            // Enabled only while TCP is selected, and validation returns nothing when disabled. A
            // blank value gives an error that still allows OK, whereas text such as "abc"
            // (toIntOrNull gives null) or a number outside DAP_DEBUGGER_PORT_RANGE gives a
            // blocking error. The port is stored as trimmed text, not as a number.
            intTextField()
              .label(CidrDapBundle.message("debugProfile.debugger.communication.tcp.port"))
              .validationInfo { builder, it ->
                if (!it.isEnabled) return@validationInfo null
                val text = it.text
                if (text.isNullOrBlank()) return@validationInfo ValidationInfo(CidrDapBundle.message("debugProfile.error.debugger.port.is.required"), builder.component).withOKEnabled()
                val port = text.trim().toIntOrNull()
                if (port == null || port !in portRange) {
                  ValidationInfo(CidrDapBundle.message("debugProfile.error.debugger.port.must.be.in.range", "${portRange.first}", "${portRange.last}"), builder.component)
                } else {
                  null
                }
              }
              .bindText({ state.port ?: "" }, { state.port = it.trim() })
              .enabledIf(useTcpRadioButton.selected)
          }
        }.bind(state::communication)
        row {
          val tabPane = JBTabbedPane()
          // The same registry flag controls both the Gson check in validateJson and whether the
          // JSON editors get live highlighting.
          val validateJson = Registry.`is`("cidr.debugger.enableDebugProfileJsonStorage")
          val launchPanel = createLaunchPanel(project, state, tcpSelected, validateJson)
          val attachPanel = createAttachPanel(project, state, tcpSelected, validateJson)
          tabPane.addTab(CidrDapBundle.message("debugProfile.launch.tab"), launchPanel)
          tabPane.addTab(CidrDapBundle.message("debugProfile.attach.tab"), attachPanel)
          // Each tab is built with its own panel builder, so its bindings and validations belong
          // to that DialogPanel rather than to the outer panel; they are handed to the caller
          // through integratedPanels.
          integratedPanels.add(launchPanel)
          integratedPanels.add(attachPanel)
          cell(tabPane).align(Align.FILL)
        }
      }
      // Added at the outer level after the advanced group, so it is the last row of the form.
      openInJsonRow(this)
    }
  }

  /**
   * Checks run in a fixed order and the first failure wins: a remote environment (only when one is
   * given), then a blank executable, then blank launch parameters, then the TCP port. Attach
   * parameters and the launcher are not inspected.
   */
  override fun getWarning(project: Project, profile: CidrDebugProfile<DapDebugProfileState>, launcher: CidrLauncher?, environment: CidrToolEnvironment?): Warning? {
    if (environment != null && environment.hostMachine.isRemote) {
      return Warning.Incompatible(CidrDapBundle.message("debugProfile.error.unsupported.execution.environment"))
    }
    val state = profile.state
    val debuggerExecutable = state.debuggerExecutable
    if (debuggerExecutable.isNullOrBlank()) return Warning.Misconfigured(CidrDapBundle.message("debugProfile.error.debugger.command.is.missing"))
    val launchParameters = state.launchParameters
    if (launchParameters.isNullOrBlank()) return Warning.Misconfigured(CidrDapBundle.message("debugProfile.error.debugger.launch.parameters.are.required"))
    return tcpPortWarning(state)
  }

  /**
   * Returns null for any non-TCP kind. Because the emptiness test does not trim, "  " passes it,
   * trims to "", fails toIntOrNull and yields the invalid-port warning rather than the
   * missing-port one.
   */
  private fun tcpPortWarning(state: DapDebugProfileState): Warning? {
    if (state.communication != CommunicationKind.TCP) return null
    val port = state.port
    if (port.isNullOrEmpty()) return Warning.Misconfigured(CidrDapBundle.message("debugProfile.error.tcp.port.is.missing"))
    val portNumber = port.trim().toIntOrNull()
    if (portNumber == null) return Warning.Misconfigured(CidrDapBundle.message("debugProfile.error.invalid.tcp.port", port))
    if (portNumber !in DAP_DEBUGGER_PORT_RANGE) {
      return Warning.Misconfigured(CidrDapBundle.message("debugProfile.error.tcp.port.is.out.of.range", portNumber))
    }
    return null
  }

  /**
   * The editor starts with the stored text, and the binding trims in both directions, so
   * surrounding whitespace is never saved; the completion list depends on tcpSelected.
   */
  fun createLaunchPanel(project: Project,
                        state: DapDebugProfileState,
                        tcpSelected: AtomicBoolean,
                        validateJson: Boolean): DialogPanel =
    panel {
      row {
        val launchParameters = state.launchParameters ?: ""
        cell(createJsonTextField(project, launchParameters, getMacrosForCompletion(DAP_LAUNCH_MACROS, tcpSelected), validateJson))
          .align(Align.FILL)
          .bind({ editorTextField -> editorTextField.text.trim() },
                { editorTextField, text -> editorTextField.text = text.trim() },
                state::launchParameters.toNonNullableProperty(""))
          .validationInfo { _, it -> validateJson(it, it::getText, validateJson,
                                         CidrDapBundle.message("debugProfile.error.debugger.launch.parameters.are.required"),
                                         CidrDapBundle.message("debugProfile.error.debugger.launch.invalid.json")
          )}
      }.resizableRow()
    }

  /**
   * Same structure as createLaunchPanel, bound to attachParameters with the attach-specific
   * messages.
   */
  fun createAttachPanel(project: Project,
                        state: DapDebugProfileState,
                        tcpSelected: AtomicBoolean,
                        validateJson: Boolean): DialogPanel =
    panel {
      row {
        val attachParameters = state.attachParameters ?: ""
        cell(createJsonTextField(project, attachParameters, getMacrosForCompletion(DAP_ATTACH_MACROS, tcpSelected), validateJson))
          .align(Align.FILL)
          .bind({ editorTextField -> editorTextField.text.trim() },
                { editorTextField, text -> editorTextField.text = text.trim() },
                state::attachParameters.toNonNullableProperty(""))
          .validationInfo { _, it -> validateJson(it, it::getText, validateJson,
                                         CidrDapBundle.message("debugProfile.error.debugger.attach.parameters.are.required"),
                                         CidrDapBundle.message("debugProfile.error.debugger.attach.invalid.json")
          )}
      }.resizableRow()
    }

  /**
   * Blank text always gets the empty-JSON message, which still allows OK. With the flag off, any
   * non-blank text passes. With it on, a fresh strict Gson parses the text into a Map, so syntax
   * that strict mode rejects, such as comments or unquoted names, is reported as invalid JSON. The
   * parsed value is discarded.
   */
  private fun validateJson(
    component: JComponent,
    textSupplier: () -> String?,
    validateJson: Boolean,
    emptyJsonMessage: String,
    invalidJsonMessage: String
  ): ValidationInfo? {
    val text = textSupplier()
    if (text.isNullOrBlank()) return ValidationInfo(emptyJsonMessage, component).withOKEnabled()
    if (!validateJson) return null
    return try {
      GsonBuilder()
        .setStrictness(Strictness.STRICT)
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()
        .fromJson(text, Map::class.java)
      null
    } catch (e: JsonSyntaxException) {
      ValidationInfo(invalidJsonMessage, component)
    }
  }

  /**
   * Evaluated on every call: while TCP is selected, each call returns a new list with a fresh
   * CidrDapDebuggerPortMacro appended; otherwise it returns the given list itself.
   */
  private fun getMacrosForCompletion(macros: List<Macro>, tcpSelected: AtomicBoolean): Supplier<List<Macro>> =
    Supplier { if (tcpSelected.get()) macros + CidrDapDebuggerPortMacro() else macros }

  /**
   * Backs the editor with an in-memory file named dap.json, typed as JSON when that language is
   * registered and as plain text otherwise, so the text field gets PSI, completion and
   * highlighting.
   */
  fun createJsonTextField(project: Project, text: String, macros: Supplier<List<Macro>>, validateJson: Boolean): EditorTextField {
    val jsonLang = Language.findLanguageByID("JSON")
    val fileType = jsonLang?.associatedFileType ?: FileTypes.PLAIN_TEXT
    val virtualFile = LightVirtualFile("dap.json", fileType, text)
    val doc = FileDocumentManager.getInstance().getDocument(virtualFile)
    if (doc != null) {
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(doc)
      // The macro supplier is stored on the PSI file under CidrMacroCompletionProvider's key,
      // which is how completion in this editor finds the macros.
      psiFile?.putUserData(CidrMacroCompletionProvider.MACROS_SUPPLIER, macros)

      // With validation on, the document is marked interactive so the daemon analyzes it although
      // it is non-physical; otherwise highlighting of the PSI file is turned off entirely.
      if (validateJson) {
        doc.putUserData(DaemonCodeAnalyzer.INTERACTIVE_NON_PHYSICAL_DOCUMENT, project)
      } else if (psiFile != null) {
        HighlightLevelUtil.forceRootHighlighting(psiFile, FileHighlightingSetting.SKIP_HIGHLIGHTING)
      }
    }
    // If no document was found, doc is null here and the editor is created without the prepared
    // document, its PSI user data or its highlighting settings.
    return object : EditorTextField(doc, project, fileType) {}.apply {
      // Runs when the editor is created: multi-line mode, a horizontal scrollbar but never a
      // vertical one, a highlighter for the chosen file type, and setFile linking the editor to
      // the same virtual file.
      addSettingsProvider {
        it.setEmbeddedIntoDialogWrapper(true)
        it.setHorizontalScrollbarVisible(true)
        it.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER)
        it.setOneLineMode(false)
        val highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, fileType)
        it.highlighter = highlighter
        it.setFile(virtualFile)
      }
    }
  }

  companion object {
    /**
     * Returned by the id property, so it is the identifier of this profile type.
     */
    const val ID: String = "dap"
  }
}
