/*
 * Builds the Makefile settings page as a form bound to an editable State copy of the values read
 * from MakefileSettingsFacade. Edits flow into State through property bindings. On apply, the
 * panel writes its bound values into State, and State is then copied into the facade. When no
 * Makefile project is linked, the page shows only an empty-text placeholder, and State.apply
 * writes nothing. The toolchain combo box is kept in a field so that validation can read the
 * chosen toolchain and so that it can be disposed together with the UI.
 */
package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.ui.layout.applyToComponent
import com.intellij.ui.layout.panel
import com.intellij.util.text.nullize
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer.Type
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox
import com.jetbrains.cidr.cpp.toolchains.toolchainComboBox

class MakefileConfigurable(val project: Project) : BoundConfigurable(ID.readableName, "settings.makefiles") {
  /**
   * Read once from the facade at construction; the panel's bindings read and write this copy, not
   * the settings directly.
   */
  internal val state = State.getInstance(project)
  /**
   * Set while the form is built; it stays null when no project is linked, so validation and
   * disposal skip it.
   */
  internal var toolchainComboBox: CPPToolchainsComboBox? = null
  override fun createPanel(): DialogPanel {
    // With no linked Makefile project there is nothing to edit, so a growing placeholder panel
    // replaces the form.
    if (MakefileSettings.getInstance(project).linkedProjectsSettings.isEmpty()) {
      return panel {
        row { JBPanelWithEmptyText().withEmptyText(MakefileBundle.message("configurable.empty.text"))(CCFlags.grow, CCFlags.push) }
      }
    }
    return panel {
      row("${ToolchainsBundle.message("cpp.toolchain")}:") {
        // The same SSH check runs on input and on apply, and it only yields a warning; fields
        // sharing a sizeGroup name get matching widths.
        toolchainComboBox(state::toolchainName)
          .constraints(growX)
          .sizeGroup("make.settings")
          .also { toolchainComboBox = it.component }
          .withValidationOnInput { checkRemoteToolchain() }
          .withValidationOnApply { checkRemoteToolchain() }
          .applyToComponent(ToolchainComboBoxListener)
      }
      blockRow {
        label("${MakefileBundle.message("build.options.label")}:")
        expandableTextField(state::buildOptions)
          .applyToComponent(EffectiveDefaultBuildOptionsHint)
          .constraints(CCFlags.growX)
          .sizeGroup("make.settings")
      }
      titledRow(MakefileBundle.message("reload.project.row.title")) {
        row("${MakefileBundle.message("switches.field.label")}:") {
          expandableTextField(state::switches)
            .constraints(growX)
            .sizeGroup("make.settings.sub.row")
        }
        row("${MakefileBundle.message("build.target.label")}:") {
          textField(state::buildTarget)
            .applyToComponent(BuildTargetTooltip)
            .constraints(CCFlags.growX)
            .sizeGroup("make.settings.sub.row")
        }
        row("${MakefileBundle.message("clean.target.label")}:") { textField(state::cleanTarget).constraints(CCFlags.growX).sizeGroup("make.settings.sub.row") }
      }
    }
  }

  /**
   * Order matters: validate can throw before anything is stored, super.apply copies UI values into
   * state, and only then is state pushed to the project settings.
   */
  override fun apply() {
    validate()
    super.apply()
    state.apply(project)
  }

  override fun disposeUIResources() {
    super.disposeUIResources()
    toolchainComboBox?.let { Disposer.dispose(it) }
  }

  /**
   * Throwing ConfigurationException here aborts apply before any value is stored.
   */
  @Throws(ConfigurationException::class)
  fun validate() {
  }

  /**
   * Resolves the selected name, falling back to the default toolchain, and warns only for an
   * SSH-kind toolchain; with no combo box, no name, or another kind it returns null.
   */
  internal fun ValidationInfoBuilder.checkRemoteToolchain(): ValidationInfo? =
    toolchainComboBox?.toolchainName?.let { toolchainName ->
      CPPToolchains.getInstance().getToolchainByNameOrDefault(toolchainName).takeIf { it != null && it.toolSetKind == CPPToolSet.Kind.SSH }
        ?.let { warning(MakefileBundle.message("remote.not.supported.warning.message")) }
    }


  /**
   * Nullable facade values are held here as empty strings; toolchainName and compDBGenerator turn
   * back into null on write.
   */
  internal data class State(
    var projectPath: String = "",
    var toolchainName: String = "",
    var compDBGenerator: String = "",
    var buildTarget: String = "",
    var cleanTarget: String = "",
    var analyzerType: Type = Type.OUTPUT_PARSING,
    var switches: String = "",
    var buildOptions: String = "",
    val modules: Set<String> = setOf()
  ) {
    /**
     * Setting false leaves analyzerType unchanged; setting true forces OUTPUT_PARSING.
     */
    var parsingAnalyzerType
      get() = analyzerType == Type.OUTPUT_PARSING
      set(value) {
        if (value) analyzerType = Type.OUTPUT_PARSING
      }

    fun apply(project: Project) {
      val systemSettings = MakefileSettings.getInstance(project)
      // Nothing is written when no project is linked, matching the placeholder page.
      if (systemSettings.linkedProjectsSettings.isEmpty()) return
      val settings = MakefileSettingsFacade(project)
      settings.apply(project) { doApply(settings) }
    }

    private fun doApply(settings: MakefileSettingsFacade) {
      // Targets are trimmed, so " all " is stored as "all"; switches and build options are stored
      // as typed.
      settings.buildTarget = buildTarget.trim()
      settings.cleanTarget = cleanTarget.trim()
      settings.analyzerType = analyzerType
      settings.externalProjectPath = projectPath
      settings.modules = modules
      settings.switches = switches
      settings.buildOptions = buildOptions
      // nullize(true) turns blank or whitespace-only text into null.
      settings.toolchainName = toolchainName.nullize(true)
      settings.compDBGenerator = compDBGenerator.nullize(true)
    }

    companion object {
      fun getInstance(project: Project): State {
        val settings = MakefileSettingsFacade(project)
        // Arguments are positional and must follow the constructor order exactly.
        return State(
          settings.externalProjectPath,
          settings.toolchainName ?: "",
          settings.compDBGenerator ?: "",
          settings.buildTarget ?: "",
          settings.cleanTarget ?: "",
          settings.analyzerType,
          settings.switches,
          settings.buildOptions,
          settings.modules
        )
      }
    }
  }
}
