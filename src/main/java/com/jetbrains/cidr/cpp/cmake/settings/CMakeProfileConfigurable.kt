/*
 * Edits one CMake profile inside the CMake settings dialog. Each profile field is held in a
 * PropertyGraph property, bound to a row of a UI DSL panel, and read back as a
 * CMakeSettings.Profile through uiProfile. Changes to build type, toolchain, CMake options and
 * generator fire afterChange listeners. These regenerate the profile name, restart a debounced
 * CMake version check, refresh inline hints and keep the generator combo box and the generator
 * option in the CMake options text in step, with AtomicBoolean guards stopping feedback loops.
 * Slow lookups run as tasks on one BackgroundTaskQueue and write their results in onSuccess; reset
 * loads the stored profile into the UI, and apply validates the UI and stores it.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.icons.AllIcons
import com.intellij.ide.macro.MacrosDialog
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.GraphPropertyImpl.Companion.graphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.properties.map
import com.intellij.openapi.observable.properties.transform
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.FixedComboBoxEditor
import com.intellij.openapi.ui.NamedConfigurable
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.ClearableLazyValue
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.SpacingConfiguration
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.toJBEmptyBorder
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.util.Alarm
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.text.nullize
import com.intellij.util.ui.update.Activatable
import com.intellij.util.ui.update.UiNotifyConnector
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.cpp.CLionCMakeBundle.message
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeModel
import com.jetbrains.cidr.cpp.cmake.presets.getPresetName
import com.jetbrains.cidr.cpp.cmake.settings.CMakeGeneratorComboBox.CustomGeneratorItem
import com.jetbrains.cidr.cpp.cmake.settings.CMakeGeneratorComboBox.DefaultGeneratorItem
import com.jetbrains.cidr.cpp.cmake.settings.CMakeGeneratorComboBox.GeneratorItem
import com.jetbrains.cidr.cpp.cmake.settings.CMakeGeneratorComboBox.NoGeneratorItem
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox
import com.jetbrains.cidr.cpp.toolchains.addChecker
import com.jetbrains.cidr.cpp.toolchains.setComboBoxModelItems
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsUtil
import com.jetbrains.cidr.cpp.toolchains.Checker
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import icons.CMakeIcons
import org.jetbrains.annotations.TestOnly
import java.io.File
import java.nio.file.InvalidPathException
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.event.DocumentEvent

/**
 * Configurable for one profile, registered as a child disposable of its parent CMakeConfigurable;
 * updateTree, when given, is run whenever name, enabled state or sharing changes so the profile
 * tree can redraw.
 */
class CMakeProfileConfigurable(
  internal val project: Project,
  private val initial: CMakeSettings.Profile,
  internal val parent: CMakeConfigurable,
  private val updateTree: Runnable? = null,
) : NamedConfigurable<CMakeSettings.Profile>(false, updateTree), Disposable {

  /**
   * Every editable value and hint below lives in this graph; the delegated vars read and write
   * these properties, and listeners in init and in the Row builders react to their changes.
   */
  private val propertyGraph = PropertyGraph()
  /**
   * Holds the raw text of the name field; an empty value is legal and is replaced by a suggested
   * name when read through the name var.
   */
  private val nameProperty = propertyGraph.graphProperty { "" }
  /**
   * Starts as DefaultGeneratorItem; the uiProfile setter only ever switches it to NoGeneratorItem,
   * otherwise the combo box follows the generator found in the CMake options.
   */
  private val generatorProperty = propertyGraph.graphProperty<CMakeGeneratorComboBox.Item> { DefaultGeneratorItem }
  private val defaultGeneratorNameProperty = propertyGraph.graphProperty { "" }
  /**
   * Null means no build type typed; the buildType var normalizes it on read, and the combo editor
   * shows normalizeBuildType(null) as its empty-text hint.
   */
  private val buildTypeProperty = propertyGraph.graphProperty<String?> { null }
  internal val toolchainNameProperty = propertyGraph.graphProperty<String?> { null }
  internal val cmakeOptionsProperty = propertyGraph.graphProperty { "" }
  internal val additionalEnvironmentProperty = propertyGraph.graphProperty<Map<String, String>> { emptyMap() }
  internal val passParentEnvironmentProperty = propertyGraph.graphProperty { true }
  internal val generationDirProperty = propertyGraph.graphProperty { "" }
  private val buildOptionsProperty = propertyGraph.graphProperty { "" }
  private val registeredBuildTypesProperty = propertyGraph.graphProperty<List<String>> { emptyList() }
  /**
   * Drives the icon, tooltip and warning of the CMake options field; the version checker sets it
   * to CHECKING before each run and to the result afterwards.
   */
  private val cmakeApiCompatibilityStateProperty = propertyGraph.graphProperty { CMakeVersionCheckerState.Result.OK }
  private val cmakeVersionProperty = propertyGraph.graphProperty<ToolVersion?> { null }
  /**
   * Recomputed from cmakeVersion by updateCMakeAllOptionsLink each time the version changes.
   */
  private val cmakeAllOptionsLinkProperty = propertyGraph.graphProperty { "" }
  /**
   * The three hint properties below are shown only as grey empty text inside their fields, so they
   * never become part of the profile.
   */
  private val cmakeInlineHintProperty = propertyGraph.graphProperty { "" }
  private val generationDirHintProperty = propertyGraph.graphProperty { "" }
  private val buildOptionsInlineHintProperty = propertyGraph.graphProperty { "" }
  internal val profileEnabledProperty = propertyGraph.graphProperty { true }
  internal val sharingEnabledProperty = propertyGraph.graphProperty { false }

  /**
   * Reading maps the raw text through getEffectiveProfileName, so a blank field yields a suggested
   * name; writing stores the value unchanged.
   */
  var name: String by nameProperty.map { getEffectiveProfileName(it) }
  private var generator by generatorProperty
  private var defaultGeneratorName by defaultGeneratorNameProperty
  /**
   * Normalized on read, stored as given on write, so the property may hold null while the var
   * never returns it.
   */
  var buildType: String by buildTypeProperty.transform({ CMakeSettings.normalizeBuildType(it) }, { it })
  /**
   * Whitespace-only or empty text is read as null, meaning no toolchain name is set.
   */
  internal var toolchainName: String? by toolchainNameProperty.map { it.nullize(true) }
  /**
   * Blank text reads as null and null writes as the empty string, so the text field never holds
   * null.
   */
  private var cmakeOptions: String? by cmakeOptionsProperty.transform({ it.nullize(true) }, { it.orEmpty() })
  private var additionalEnvironment: Map<String, String> by additionalEnvironmentProperty.map { it.orEmpty() }
  private var passParentEnvironment by passParentEnvironmentProperty
  /**
   * An empty or null path string reads as null and a null File writes as the empty string; other
   * strings become a File as typed, relative or absolute.
   */
  var generationDir: File? by generationDirProperty.transform(
    { dirName -> if (dirName.isNullOrEmpty()) null else File(dirName) },
    { dir -> dir?.path.orEmpty() })
  private var buildOptions: String? by buildOptionsProperty.transform(
    { it.nullize(true) }, { it.orEmpty() }
  )
  private var registeredBuildTypes by registeredBuildTypesProperty
  private var cmakeApiCompatibilityState by cmakeApiCompatibilityStateProperty
  private var cmakeVersion by cmakeVersionProperty
  internal var cmakeAllOptionsLink: String by cmakeAllOptionsLinkProperty
    private set
  private var cmakeInlineHint by cmakeInlineHintProperty
  private var generationDirHint by generationDirHintProperty
  private var buildOptionsInlineHint by buildOptionsInlineHintProperty
  var profileEnabled by profileEnabledProperty
  /**
   * The sharing checkbox maps true to SHARED and false to WORKSPACE_LOCAL, in both directions.
   */
  var storageLocation: CMakeSettings.State.Location by sharingEnabledProperty.transform(
    { if (it) CMakeSettings.State.Location.SHARED else CMakeSettings.State.Location.WORKSPACE_LOCAL },
    { it == CMakeSettings.State.Location.SHARED }
  )

  /**
   * Taken from the profile the configurable was built with and never changed by the UI; when true
   * the panel's components are disabled.
   */
  val fromPreset: Boolean by initial::fromPreset

  /**
   * True only while the generator is NoGeneratorItem; writing false selects DefaultGeneratorItem,
   * dropping any specific generator choice.
   */
  private val noGeneratorProperty = generatorProperty.transform(
    { generator -> generator == NoGeneratorItem },
    { active -> if (active) NoGeneratorItem else DefaultGeneratorItem })

  private val noGenerator by noGeneratorProperty

  /**
   * Set while suggestProfileName runs, so a rename triggered from inside name generation returns
   * the name unchanged instead of recursing.
   */
  private val profileNameRecursionGuard = AtomicBoolean()
  /**
   * Shared by the three methods that move generator data between the combo box and the options
   * text, so a write in one direction does not trigger the reverse write.
   */
  private val generatorRecursionGuard = AtomicBoolean()

  /**
   * Both hold the values from before the latest change: the build type and toolchain listeners
   * regenerate the name first and record the new value last. The toolchain is wrapped in Ref so no
   * recorded value (null) stays distinct from a recorded null toolchain name.
   */
  private var previousBuildType: String? = null
  private var previousToolchainName: Ref<String>? = null

  private val workspace = CMakeWorkspace.getInstance(project)

  /**
   * One queue serves the hint, default generator and preset tasks, so they run one after another
   * rather than in parallel.
   */
  private val cmakeInlineHintQueue = BackgroundTaskQueue(project, message("cmake.settings.hint.queue.title"))

  /**
   * Set when the CMake version check was requested while the panel was hidden; the check then runs once the options field is shown.
   */
  internal var cmakeCheckVersionOnShow = false

  /**
   * Calling run only schedules a debounced check; see createCMakeVersionChecker.
   */
  private val cmakeVersionChecker = createCMakeVersionChecker()

  /**
   * Stays null until assigned; updateGeneratorComboBox, updateCMakeOptionsFromGenerator and
   * updatePresetDependencies skip combo work while it is null.
   */
  internal var generatorComboBox: CMakeGeneratorComboBox? = null
  internal var toolchainComboBox: CPPToolchainsComboBox? = null

  /**
   * When set, the profile name is not regenerated on build type or toolchain changes.
   */
  internal var dontUpdateName = false
  /**
   * Starts true so option changes made while the profile loads do not count as the user picking a
   * preset; reset clears it once loading is done.
   */
  private var ignorePresetUpdate = true
  /**
   * Last preset name seen in the options; a preset with the same name again does not trigger
   * reparsing or generator changes.
   */
  private var previousPresetName: String? = null

  /**
   * Volatile because it is read by the checker's liveness test, which may run off the event
   * thread, while dispose sets it on the event thread.
   */
  @Volatile
  private var isDisposed: Boolean = false

  init {
    // Name regeneration runs before previousBuildType is updated, so generateProfileName receives
    // both the old and the new build type.
    buildTypeProperty.afterChange {
      name = suggestProfileName(name)
      checkCMakeVersion()
      updateInlineHints()
      previousBuildType = buildType
    }
    // Besides the shared steps, a toolchain change also recomputes the default generator, since
    // that depends on the toolchain's tool set.
    toolchainNameProperty.afterChange {
      name = suggestProfileName(name)
      checkCMakeVersion()
      updateInlineHints()
      updateCMakeDefaultGenerator()
      previousToolchainName = Ref.create(toolchainName)
    }
    // Option edits can change the explicit generator or the preset name, so the combo box and
    // preset-derived state are refreshed here.
    cmakeOptionsProperty.afterChange {
      checkCMakeVersion()
      updateInlineHints()
      updateGeneratorComboBox()
      updatePresetDependencies()
    }
    noGeneratorProperty.afterChange {
      checkCMakeVersion()
      updateInlineHints()
    }
    registeredBuildTypesProperty.afterChange {
      buildType = buildType // Re-normalize
    }
    cmakeVersionProperty.afterChange {
      updateCMakeAllOptionsLink()
    }
    // The tree icon depends on profileEnabled (see getIcon), so the tree is told to redraw.
    profileEnabledProperty.afterChange {
      updateTree?.run()
    }
    sharingEnabledProperty.afterChange {
      updateTree?.run()
    }
  }

  init {
    // Hides the base class's own name field; the name is edited in the panel's name row instead.
    setNameFieldShown(false)
    // Disposing the parent disposes this configurable, which marks it disposed and drops the
    // panel.
    Disposer.register(parent, this)
  }

  /**
   * The last applied profile: reset loads it into the UI, apply replaces it, and isModified
   * compares the UI against it.
   */
  var profile: CMakeSettings.Profile = initial
    private set

  /**
   * Builds a fresh Profile from the current property values on every read, so callers get a
   * snapshot, not a live view.
   */
  var uiProfile: CMakeSettings.Profile
    get() = CMakeSettings.Profile(
      name, buildType, toolchainName, cmakeOptions, passParentEnvironment,
      additionalEnvironment, generationDir, buildOptions, profileEnabled, noGenerator,
      storageLocation, fromPreset)
    /**
     * Each assignment fires that property's listeners, so loading a profile also reruns name
     * suggestion, version checks and hint updates.
     */
    private set(profile) {
      name = profile.name
      buildType = profile.buildType
      toolchainName = profile.toolchainName
      cmakeOptions = profile.generationOptions
      passParentEnvironment = profile.passSystemEnvironment
      additionalEnvironment = profile.additionalEnvironment
      generationDir = profile.generationDir
      buildOptions = profile.buildOptions
      profileEnabled = profile.enabled
      storageLocation = profile.storageLocation

      // Only the no-generator case is set here; a specific generator reaches the combo box through
      // the cmakeOptions listener reading the options text.
      if (profile.noGenerator) {
        generator = NoGeneratorItem
      }
    }

  override fun getDisplayName(): String = name

  /**
   * The display name is always derived from the name property, so outside renames are ignored.
   */
  override fun setDisplayName(displayName: String?) {
    // no-op
  }

  override fun isModified(): Boolean = isModified(profile)

  /**
   * Modified when the UI profile differs from the given one by equalsLocation.
   */
  fun isModified(initialProfile: CMakeSettings.Profile): Boolean = !initialProfile.equalsLocation(uiProfile)

  override fun apply() {
    // Validation throws before profile is replaced, so a failed apply leaves the stored profile
    // untouched.
    validateOnApply()
    profile = uiProfile
  }

  override fun reset() {
    // Preset handling is suppressed while the stored options are written into the UI, then
    // previousPresetName records the loaded preset so it is not treated as a new choice.
    ignorePresetUpdate = true
    uiProfile = profile
    registeredBuildTypes = findRegisteredBuildTypes()
    previousPresetName = getPresetName(CMakeSettings.getOptionsList(cmakeOptions))
    ignorePresetUpdate = false
  }

  override fun disposeUIResources() {
    Disposer.dispose(this)
  }

  override fun dispose() {
    isDisposed = true
    // Dropping the lazy value lets a later createOptionsPanel build a new panel instead of reusing
    // a disposed one.
    panel.drop()
  }

  /**
   * Built on first access; the panel is shared by createOptionsPanel, validateOnApply, the version
   * checker and openToolchainsSettings.
   */
  private val panel = object : ClearableLazyValue<DialogPanel>() {
    override fun compute(): DialogPanel {
      val panel = createPanel()
      panel.components.forEach {
        // For preset-based profiles every top-level component except the enable checkbox is
        // disabled, so only enabling or disabling the profile stays editable.
        if (enableCheckboxName != it.name) {
          it.isEnabled = !initial.fromPreset
        }
      }
      // Validators are registered with this configurable as their disposable, so they end with it.
      panel.registerValidators(this@CMakeProfileConfigurable)
      return panel
    }
  }

  private fun createPanel(): DialogPanel {
    val panel = panel {
      row {
        checkBox(message("cmake.settings.profile.enabled"))
          .bindSelected(profileEnabledProperty)
          .applyToComponent { name = enableCheckboxName }
      }
      row(message("cmake.settings.profile.name"), NameFieldRow(this@CMakeProfileConfigurable))
      row(message("cmake.settings.profile.build.type"), BuildTypeRow(this@CMakeProfileConfigurable))
      row(message("cmake.settings.profile.toolchain"), ToolchainRow(this@CMakeProfileConfigurable))
      row(message("cmake.settings.profile.generator"), GeneratorRow(this@CMakeProfileConfigurable))
      // The label reference is shared by the next two rows so the field row can reach the label
      // created by the label row.
      val cmakeOptionsLabel = kotlin.jvm.internal.Ref.ObjectRef<JLabel?>()
      row(null, CmakeOptionsLabelRow(cmakeOptionsLabel, this@CMakeProfileConfigurable))
      row(null, CmakeOptionsFieldRow(this@CMakeProfileConfigurable, cmakeOptionsLabel))
      row(message("cmake.settings.profile.build.options"), BuildOptionsRow(this@CMakeProfileConfigurable))
      row(message("cmake.settings.profile.environment"), EnvironmentFieldRow(this@CMakeProfileConfigurable))
      row(message("cmake.settings.profile.generation.dir"), GenerationDirRow(this@CMakeProfileConfigurable))
    }
    panel.border = SpacingConfiguration.createIntelliJSpacingConfiguration().dialogGap.toJBEmptyBorder()
    return panel
  }

  override fun createOptionsPanel(): JComponent = panel.value

  private fun validateOnApply() {
    // Only the first error is thrown; warnings such as the CMake version warnings never block
    // apply.
    panel.value.validateCallbacks.mapNotNull { it() }.filter { !it.warning }.firstOrNull()?.let {
      throw ConfigurationException(it.message)
    }
  }

  override fun getBannerSlogan(): String = displayName

  override fun getEditableObject(): CMakeSettings.Profile = profile

  /**
   * Adds listeners on each call, so it is meant to be called once per panel; the field's empty
   * text shows the name that would be generated for a blank name.
   */
  internal fun Row.nameField(): Cell<JBTextField> {
    val nameField = textField().bindText(nameProperty)

    nameProperty.afterChange {
      // A name change can change effective generation directories, so the parent refreshes every
      // profile's directory hint.
      parent.updateGenerationDirHints()
      updateTree?.run()
    }

    fun updateNameHint() {
      nameField.component.emptyText.text = suggestNewProfileName()
    }

    buildTypeProperty.afterChange { updateNameHint() }
    toolchainNameProperty.afterChange { updateNameHint() }

    return nameField
  }

  /**
   * Generator changes in the combo box are written into the options text, and the default
   * generator name found in the background is pushed into the combo box.
   */
  internal fun Row.generatorComboBox(): Cell<CMakeGeneratorComboBox> {
    val generatorComboBoxVar = generatorComboBox(generatorProperty)
      .applyToComponent {
        // The spinner is off for the default project.
        shouldShowSpinner = !project.isDefault
      }

    generatorProperty.afterChange {
      updateCMakeOptionsFromGenerator()
    }

    defaultGeneratorNameProperty.afterChange {
      generatorComboBoxVar.component.defaultGeneratorName = defaultGeneratorName
    }

    return generatorComboBoxVar
  }

  internal fun Row.buildTypeComboBox(): Cell<ComboBox<String>> {
    // An editable combo with a custom editor whose empty text shows the build type used when none
    // is typed.
    val buildTypeComboBoxEditor = FixedComboBoxEditor()
    buildTypeComboBoxEditor.field.emptyText.text = CMakeSettings.normalizeBuildType(null)

    val buildTypeComboBoxVar = comboBox(DefaultComboBoxModel<String>())
                                 .bindItem(buildTypeProperty)
                                 .applyToComponent {
                                   isEditable = true
                                   editor = buildTypeComboBoxEditor
                                 }
    registeredBuildTypesProperty.afterChange {
      // Refills the model from the registered build types while keeping the current build type in
      // the list.
      setComboBoxModelItems(buildTypeComboBoxVar.component, buildType, registeredBuildTypes) { it }
    }
    return buildTypeComboBoxVar
  }

  internal fun Row.cmakeOptionsField(): Cell<ExpandableTextField> {
    // Used by the expanded editor to show one option per line, e.g. "-G Ninja -DA=1" split into
    // separate option entries.
    val optionsSplitter: (String) -> MutableList<String> = { CMakeSettings.getOptionsList(it).toMutableList() }
    val cmakeOptions = expandableTextField(optionsSplitter).bindText(cmakeOptionsProperty)

    val cmakeOptionsField = cmakeOptions.component
    cmakeInlineHintProperty.afterChange {
      cmakeOptionsField.emptyText.text = it
    }

    MacrosDialog.addTextFieldExtension(cmakeOptionsField, { true }, emptyMap())

    // Fires when the field becomes visible, so a version check that was requested while the panel
    // was hidden runs then.
    val showNotifier = UiNotifyConnector(cmakeOptionsField, object : Activatable {
      override fun showNotify() {
        checkCMakeVersionOnShow(this@CMakeProfileConfigurable)
      }
    })
    Disposer.register(this@CMakeProfileConfigurable, showNotifier)

    val cmakeOptionsFieldCheckExtension = CMakeCheckerExtension(cmakeApiCompatibilityState)
    // The extension is removed and added again so the text field picks up the new icon and tooltip
    // for the changed state.
    cmakeApiCompatibilityStateProperty.afterChange {
      cmakeOptionsFieldCheckExtension.checkerState = it
      cmakeOptionsField.removeExtension(cmakeOptionsFieldCheckExtension)
      cmakeOptionsField.addExtension(cmakeOptionsFieldCheckExtension)
    }

    // Warns only for NOT_DETERMINED and UNSUPPORTED; as a warning it shows in the field but, per
    // validateOnApply, does not stop apply.
    val validator = { builder: ValidationInfoBuilder, _: ExpandableTextField ->
      when (cmakeApiCompatibilityState) {
        CMakeVersionCheckerState.Result.NOT_DETERMINED, CMakeVersionCheckerState.Result.UNSUPPORTED -> {
          builder.warning(cmakeOptionsFieldCheckExtension.tooltip)
        }
        else -> null
      }
    }
    cmakeOptions.validationOnInput(validator)
      .validationOnApply(validator)

    return cmakeOptions
  }

  internal fun Row.environmentTextField(): Cell<EnvironmentVariablesTextFieldWithBrowseButton> {
    val empty = cell(EnvironmentVariablesTextFieldWithBrowseButton())
      .graphProperty(additionalEnvironmentProperty)

    // The component is seeded from the properties and copies both the variables and the
    // pass-parent flag back on every change, keeping the two properties in step.
    empty.applyToComponent {
      envs = additionalEnvironment
      isPassParentEnvs = passParentEnvironment
      addChangeListener {
        additionalEnvironment = envs
        passParentEnvironment = isPassParentEnvs
      }
    }

    return empty
  }

  internal fun Row.generationDirTextField(): Cell<TextFieldWithBrowseButton> {
    val generationDir = cell(TextFieldWithBrowseButton())
      .graphProperty(generationDirProperty)

    // Text and property are kept in sync both ways; the equality check stops a property update
    // from rewriting identical text and firing the document listener again.
    generationDir.applyToComponent {
      text = generationDirProperty.get()
      textField.document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) {
          generationDirProperty.set(text)
        }
      })
      generationDirProperty.afterChange {
        if (text != it) {
          text = it
        }
      }
    }

    generationDirHintProperty.afterChange {
      (generationDir.component.textField as? JBTextField)?.emptyText?.text = it
    }

    // Single folder choice only, no files and no archives.
    val fileChooserDescriptor = FileChooserDescriptor(false, true, false, false, false, false)
    generationDir.component.addBrowseFolderListener(object : TextBrowseFolderListener(fileChooserDescriptor, project) {

      // Starts at the effective generation directory and climbs to its nearest existing ancestor,
      // e.g. build/debug missing but build present gives build; with nothing found it opens the
      // workspace content root. For the default project the climb is skipped.
      override fun getInitialFile(): VirtualFile? {
        // find innermost existing dir
        var result: File? = this@CMakeProfileConfigurable.parent.getEffectiveGenerationDir(this@CMakeProfileConfigurable)
        if (!this@CMakeProfileConfigurable.project.isDefault) {
          while (result != null && !result!!.exists()) {
            result = result!!.parentFile
          }
        }

        return if (result == null) workspace.effectiveContentRoot else VfsUtil.findFileByIoFile(result!!, false)
      }

      // A folder strictly inside the project path is stored relative, e.g. project /p and chosen
      // /p/out/dbg gives "out/dbg"; the project folder itself or any outside folder keeps the
      // default text.
      override fun chosenFileToResultingText(chosenFile: VirtualFile): String {
        val dir = VfsUtilCore.virtualToIoFile(chosenFile)
        val contentRoot = workspace.projectPath.toFile()
        if (FileUtil.isAncestor(contentRoot, dir, true)) {
          val path = FileUtil.getRelativePath(contentRoot, dir)
          if (path != null) {
            return path
          }
        }
        return super.chosenFileToResultingText(chosenFile)
      }
    })

    // Converting to a Path throws InvalidPathException for a string the file system cannot
    // represent; a null directory passes.
    val validator = fun(builder: ValidationInfoBuilder, component: TextFieldWithBrowseButton): ValidationInfo? {
      return when {
        try {
          this@CMakeProfileConfigurable.generationDir?.toPath()
          false
        } catch (e: InvalidPathException) {
          true
        } -> builder.error(message("cmake.settings.generationDir.invalid.path"))
        else -> null
      }
    }

    generationDir.validationOnInput(validator)
      .validationOnApply(validator)

    return generationDir
  }

  internal fun Row.buildOptionsField(): Cell<ExpandableTextField> {
    val expandableTextField = expandableTextField().bindText(buildOptionsProperty)
    buildOptionsInlineHintProperty.afterChange {
      expandableTextField.component.emptyText.text = it
    }
    return expandableTextField
  }

  /**
   * A name that normalizes to null is replaced by the name generated for an empty name.
   */
  private fun getEffectiveProfileName(name: String): String = CMakeSettings.normalizeProfileName(name) ?: suggestNewProfileName()

  private fun suggestNewProfileName(): String = suggestProfileName("")

  /**
   * Returns the name unchanged when renaming is switched off, when called again from within
   * generation, or when generation yields null; the callback lets the parent choose the next free
   * name.
   */
  private fun suggestProfileName(name: String): String {
    if (dontUpdateName) {
      return name
    }
    var generated: String? = null
    if (profileNameRecursionGuard.compareAndSet(false, true)) {
      try {
        generated = CMakeSettings.generateProfileName(
          name.nullize(true),
          previousBuildType,
          previousToolchainName,
          buildType,
          toolchainName
        ) { s -> parent.selectNextProfileName(s, name) }
      }
      finally {
        profileNameRecursionGuard.set(false)
      }
    }
    return generated ?: name
  }

  private fun findRegisteredBuildTypes(): List<String> {
    val allConfigurationData = workspace.modelConfigurationData
    // Matched against the name the configurable was created with, not the current name; otherwise
    // the first configuration's types are used, and with no data the model defaults.
    return (allConfigurationData.firstOrNull { it.profileName == initial.name } ?: ContainerUtil.getFirstItem(allConfigurationData))?.registeredBuildTypes
           ?: CMakeModel.DEFAULT_BUILD_TYPES
  }

  fun updateGenerationDirHint(dirName: String) {
    generationDirHint = dirName
  }

  /**
   * Hints only show in empty fields, so nothing is scheduled when both fields have text. The task
   * works from the snapshot taken here, e.g. build type Debug and 8 processors gives
   * "-DCMAKE_BUILD_TYPE=Debug" and "-j 8".
   */
  fun updateInlineHints() = uiProfile.let { uiProfile ->
    if (!uiProfile.generationOptions.isNullOrEmpty() && !uiProfile.buildOptions.isNullOrEmpty()) {
      return@let
    }

    val task = object : Task.Backgroundable(project, message("cmake.settings.hint.task.title"), false) {
      private var cmakeHint = ""
      private var buildHint = ""

      override fun run(indicator: ProgressIndicator) {
        cmakeHint = "-DCMAKE_BUILD_TYPE=${uiProfile.buildType}"
        buildHint = "-j ${Runtime.getRuntime().availableProcessors()}"
      }

      // Assigning only on change avoids firing the hint listeners with an equal value.
      override fun onSuccess() {
        if (cmakeInlineHint != cmakeHint) {
          cmakeInlineHint = cmakeHint
        }
        if (buildOptionsInlineHint != buildHint) {
          buildOptionsInlineHint = buildHint
        }
      }
    }
    cmakeInlineHintQueue.run(task, ModalityState.defaultModalityState(), EmptyProgressIndicator())
  }

  /**
   * Cleared first so the combo box shows no stale name while the background lookup runs.
   */
  fun updateCMakeDefaultGenerator() {
    defaultGeneratorName = ""

    // Options are dropped and no-generator cleared so the lookup reflects what CMake would use
    // with no generator chosen.
    val generatorProfile = uiProfile.withGenerationOptions(null).withNoGenerator(false)
    val task = object : Task.Backgroundable(project, message("cmake.settings.hint.task.title"), false) {
      private var generatorName: String? = null

      override fun run(indicator: ProgressIndicator) {
        // With no generator given, CMake is run with the one its toolchain's tool set needs.
        generatorName = CPPToolchains.createCPPEnvironment(project, null, generatorProfile.toolchainName, EnvironmentProblems(), false, null)
          ?.let { CMakeGenerator.getGeneratorSpec(it.toolSet, false) }
      }

      override fun onSuccess() {
        // A failed environment lookup gives null, which leaves the name empty.
        defaultGeneratorName = generatorName.orEmpty()
      }
    }
    cmakeInlineHintQueue.run(task, ModalityState.defaultModalityState(), EmptyProgressIndicator())
  }

  /**
   * The versioned link needs known major and minor numbers, e.g. 3.25 gives the link built from 3
   * and 25; a missing, unknown or partial version uses the latest-docs link.
   */
  private fun updateCMakeAllOptionsLink() {
    val version = cmakeVersion
    if (version == null || version.isUnknown || version.versionNumber.major == -1 || version.versionNumber.minor == -1) {
      cmakeAllOptionsLink = message("cmake.settings.cmake.options.link.latest.address")
    } else {
      cmakeAllOptionsLink = message("cmake.settings.cmake.options.link.versioned.address", version.versionNumber.major,
        version.versionNumber.minor)
    }
  }

  /**
   * Reads the generator given in the options and shows it, or an empty name when none is given;
   * skipped while another generator sync holds the guard.
   */
  private fun updateGeneratorComboBox() {
    if (!generatorRecursionGuard.compareAndSet(false, true)) {
      return
    }

    try {
      generatorComboBox?.setGeneratorName(CMakeGenerator.getUserSpecifiedGenerator(CMakeSettings.getOptionsList(cmakeOptions)) ?: "")
    }
    finally {
      generatorRecursionGuard.set(false)
    }
  }

  /**
   * Default and no-generator both clear the generator from the options; a custom item without a
   * custom name leaves the options untouched. A return inside try still releases the guard in
   * finally.
   */
  private fun updateCMakeOptionsFromGenerator() {
    if (!generatorRecursionGuard.compareAndSet(false, true)) {
      return
    }

    try {
      val options = cmakeOptions ?: ""
      val newGeneratorName = when (generator) {
        DefaultGeneratorItem -> ""
        NoGeneratorItem -> ""
        is GeneratorItem -> (generator as GeneratorItem).generatorName
        is CustomGeneratorItem -> generatorComboBox?.customGeneratorName ?: return
        else -> return
      }
      cmakeOptions = CMakeGeneratorComboBox.changeGenerator(options, newGeneratorName)
    }
    finally {
      generatorRecursionGuard.set(false)
    }
  }

  fun checkCMakeVersion() {
    cmakeVersionChecker.run()
  }

  private fun updatePresetDependencies() {
    // Preset profiles and loading in progress are skipped, as is an options text with no preset or
    // the same preset as last time.
    if (profile.fromPreset || ignorePresetUpdate) {
      return
    }

    val presetName = getPresetName(CMakeSettings.getOptionsList(cmakeOptions))
    if (presetName == null || previousPresetName == presetName) {
      return
    }
    // The guard is held while NoGeneratorItem is selected, so updateCMakeOptionsFromGenerator
    // returns early and the options text is not rewritten.
    if (generatorRecursionGuard.compareAndSet(false, true)) {
      try {
        // A preset without an explicit generator selects "no generator".
        val generatorName = CMakeGenerator.getUserSpecifiedGenerator(CMakeSettings.getOptionsList(cmakeOptions))
        if (generatorName == null) {
          generatorComboBox?.selectedItem = NoGeneratorItem
        }
      }
      finally {
        generatorRecursionGuard.set(false)
      }
    }
    // Blank preset names are neither recorded nor reparsed; the task only labels its progress, and
    // onSuccess reloads the registered build types on the event thread.
    if (presetName.isNotBlank()) {
      previousPresetName = presetName

      val task = object : Task.Backgroundable(project, message("cmake.settings.parsing.presets"), false) {
        override fun run(indicator: ProgressIndicator) {
          indicator.text = presetName
        }

        override fun onSuccess() {
          registeredBuildTypes = findRegisteredBuildTypes()
        }
      }
      cmakeInlineHintQueue.run(task, ModalityState.defaultModalityState(), EmptyProgressIndicator())
    }
  }

  private fun createCMakeVersionChecker(): Runnable {
    val cmakeVersionChecker = object : Checker<CMakeVersionCheckerState>("CMake version") {
      // Runs on the event thread: marks the check as in progress and snapshots the UI profile plus
      // the applied toolchain name as a fallback.
      override fun prepareOnAWT(): CMakeVersionCheckerState {
        cmakeApiCompatibilityState = CMakeVersionCheckerState.Result.CHECKING
        return CMakeVersionCheckerState(uiProfile, profile.toolchainName)
      }

      override fun runInBackground(state: CMakeVersionCheckerState) {
        val profile = state.profile

        // A toolchain that cannot be resolved by the UI name falls back to the applied profile's
        // toolchain.
        var toolchain = CPPToolchains.getInstance().getToolchainByNameOrDefault(profile.toolchainName)
        if (toolchain == null) {
          toolchain = CPPToolchains.getInstance().getToolchainByNameOrDefault(state.appliedToolchainName)
        }

        val userGenerationOptions = CMakeSettings.getOptionsList(profile.generationOptions)

        state.version = CMakeExecutableTool.readCMakeToolVersion(toolchain)

        // Compatibility is judged only when a generator is given explicitly or none is wanted;
        // otherwise result stays OK and only the version is reported.
        if (CMakeGenerator.hasUserSpecifiedGenerator(userGenerationOptions) || profile.noGenerator) {
          state.result = when (CMakeGenerator.checkAPICompatibleCMake(state.version)) {
            CMakeGenerator.APICompatibilityResult.OK -> CMakeVersionCheckerState.Result.OK
            CMakeGenerator.APICompatibilityResult.NOT_DETERMINED -> CMakeVersionCheckerState.Result.NOT_DETERMINED
            CMakeGenerator.APICompatibilityResult.UNSUPPORTED -> CMakeVersionCheckerState.Result.UNSUPPORTED
          }
        }
      }

      override fun applyOnAWT(state: CMakeVersionCheckerState) {
        cmakeApiCompatibilityState = state.result
        cmakeVersion = state.version
      }

      // The options field shows the CHECKING state itself.
      override fun setProgressIcon(icon: Icon?) {}
    }
    // The checker only proceeds while the configurable is not disposed.
    val check = addChecker(this, cmakeVersionChecker, {}) { !isDisposed }
    // Requests run on the Swing thread, and the alarm is disposed with this configurable.
    val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
    // Each call cancels pending checks, so rapid edits lead to one check 500 ms after the last;
    // while the panel is hidden only the show flag is set and the check waits for showNotify.
    return Runnable {
      alarm.cancelAllRequests()
      if (!alarm.isDisposed) {
        if (panel.value.isShowing) {
          alarm.addRequest(check, 500)
          cmakeCheckVersionOnShow = false
        }
        else {
          cmakeCheckVersionOnShow = true
        }
      }
    }
  }

  internal fun openToolchainsSettings() {
    parent.showToolchainsSettings(panel.value, toolchainName)
  }

  @TestOnly
  fun getToolchainComboBoxNames() = toolchainComboBox?.toolchainsComboBoxNames.orEmpty()

  @TestOnly
  fun setToolchainNameRaw(name: String?) {
    toolchainName = name
  }

  override fun getIcon(expanded: Boolean): Icon {
    // A disabled profile gets the greyed variant of the CMake icon.
    return if (profileEnabled) CMakeIcons.CMake else IconLoader.getDisabledIcon(CMakeIcons.CMake, null)
  }

  /**
   * Passed from prepareOnAWT to the background run and on to applyOnAWT; result and version start
   * as OK and null and are filled in the background.
   */
  internal data class CMakeVersionCheckerState(
    val profile: CMakeSettings.Profile,
    val appliedToolchainName: String?,
    var result: Result = Result.OK,
    var version: ToolVersion? = null
  ) {
    enum class Result {
      OK,
      CHECKING,
      NOT_DETERMINED,
      UNSUPPORTED;
    }
  }

  /**
   * Icon and tooltip follow checkerState: spinner while checking, warning for NOT_DETERMINED and
   * UNSUPPORTED, and a blank icon with empty tooltip for OK.
   */
  internal class CMakeCheckerExtension(var checkerState: CMakeVersionCheckerState.Result) : ExtendableTextComponent.Extension {
    override fun getIcon(hovered: Boolean): Icon {
      return when (checkerState) {
        CMakeVersionCheckerState.Result.OK -> AllIcons.Nodes.EmptyNode
        CMakeVersionCheckerState.Result.CHECKING -> AnimatedIcon.Default()
        CMakeVersionCheckerState.Result.NOT_DETERMINED -> AllIcons.General.Warning
        CMakeVersionCheckerState.Result.UNSUPPORTED -> AllIcons.General.Warning
      }
    }

    override fun getTooltip(): String {
      return when (checkerState) {
        CMakeVersionCheckerState.Result.OK -> ""
        CMakeVersionCheckerState.Result.CHECKING -> message("cmake.settings.generationOptions.checkProgressMessage")
        CMakeVersionCheckerState.Result.NOT_DETERMINED -> message("cmake.settings.generationOptions.warn.version.missing")
        CMakeVersionCheckerState.Result.UNSUPPORTED -> {
          message("cmake.settings.generationOptions.warn.version.min",
                  CPPToolchainsUtil.toWildcardString(CMakeGenerator.API_MIN_CMAKE_VERSION))
        }
      }
    }
  }

  companion object {
    /**
     * The component name that lets the enable checkbox stay active in preset-based profiles.
     */
    private const val enableCheckboxName = "enable.checkbox"

    internal val LOG = Logger.getInstance(CMakeProfileConfigurable::class.java)
  }
}
