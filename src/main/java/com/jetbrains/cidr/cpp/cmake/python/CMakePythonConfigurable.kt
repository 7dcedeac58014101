/*
 * Provides a project settings page with one three-state checkbox that edits the CMake Python
 * integration state kept by CMakePythonSettingsService. The checkbox is bound through a
 * PropertyGraph property that holds the unsaved value. isModified compares that property with the
 * service, apply writes the property back and logs the change, and reset reloads it. Unless the
 * project is the default one or an initialized plain CMake workspace, the page shows only empty
 * text. Hyperlinks in the checkbox comment go through handleHyperlink, which selects another page
 * in the open Settings dialog.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindState
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ThreeState
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.flavor.CMakePlainProjectFlavor
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeProjectFlavorService
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import javax.swing.JComponent
import com.intellij.ide.DataManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.advanced.AdvancedSettingsConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.util.ui.ThreeStateCheckBox
import com.jetbrains.cidr.cpp.cmake.settings.CMakeConfigurable
import com.jetbrains.python.configuration.PyActiveSdkModuleConfigurable

class CMakePythonConfigurable(private val project: Project) : SearchableConfigurable {

  private val cmakePythonSettingsService = CMakePythonSettingsService.getInstance(project)

  private val propertyGraph = PropertyGraph()
  /**
   * Holds the edited value. It is seeded from the service once, at construction, and after that
   * only reset reloads it.
   */
  private val pythonStatus = propertyGraph.property(getPythonState())

  /**
   * A two-way view used by the checkbox, converting with the two top-level mapping functions in
   * each direction.
   */
  private val pythonStatusState = pythonStatus.transform(::transformToCheckBox,
                                                         ::transformToPythonState)

  private fun getPythonState() = cmakePythonSettingsService.pythonState

  /**
   * Evaluated once, at construction. It is false for the default project because of the first
   * check.
   */
  private val isPlainCMakeProjectConfigured =
    !project.isDefault
    && CMakeWorkspace.getInstance(project).isInitialized
    && CMakeProjectFlavorService.getInstance(project).flavor is CMakePlainProjectFlavor

  /**
   * The default project always gets the real page, even though it has no initialized workspace.
   */
  private val shouldShowActualConfigurable = project.isDefault || isPlainCMakeProjectConfigured

  override fun createComponent(): JComponent {
    return if (!shouldShowActualConfigurable) {
      JBPanelWithEmptyText().withEmptyText(CLionCMakeBundle.message("settings.configurable.empty.text"))
    }
    else panel {
      row {
        val mainComment = CMakePythonBundle.message("settings.configurable.comment.settings")
        // Any warning is appended after two line breaks with a warning icon. For example, with the
        // advanced setting off, the comment is the main text followed by the "advanced settings
        // off" message.
        val warning = getWarning()?.let { "<br><br><icon src='AllIcons.General.BalloonWarning'>&nbsp;$it" }
        val comment = warning?.let { mainComment + it } ?: mainComment

        // The enabled state is read once, when the component is built. Turning the third state off
        // stops clicks from cycling to DONT_CARE, but an UNSURE value from the service is still
        // displayed as DONT_CARE.
        threeStateCheckBox(CMakePythonBundle.message("advanced.setting.cmake.python.propagate.interpreter"))
          .bindState(pythonStatusState)
          .enabled(AdvancedSettings.getBoolean("cmake.python.propagate.interpreter"))
          .applyToComponent { isThirdStateEnabled = false }
          .comment(comment, action = { handleHyperlink(it.description) })
      }.topGap(TopGap.SMALL)
    }
  }

  /**
   * There are three cases: advanced setting on and state UNSURE gives the undefined warning, on
   * with YES or NO gives none, and off gives the "off" message whatever the state is.
   */
  private fun getWarning(): String? {
    return if (AdvancedSettings.getBoolean("cmake.python.propagate.interpreter")) {
      // if toolchain python is not explicitly turned on or off, display warning
      if (getPythonState() == ThreeState.UNSURE) CMakePythonBundle.message("settings.configurable.comment.on.undefined")
      else null
    } else {
      CMakePythonBundle.message("settings.configurable.advanced.settings.off")
    }
  }

  override fun isModified(): Boolean {
    return getPythonState() != pythonStatus.get()
  }

  override fun apply() {
    // Read before the assignment, so the change is logged only when the stored value actually
    // differs.
    val wasModified = isModified()
    val newValue = pythonStatus.get()
    if (wasModified) {
      CMakePythonUsagesCollector.pythonStateChangedFromCMakePythonConfigurable.log(project, newValue)
      cmakePythonSettingsService.pythonState = newValue
    }
  }

  override fun reset() {
    pythonStatus.set(getPythonState())
  }

  override fun getDisplayName(): String {
    return CMakePythonBundle.message("settings.configurable.name")
  }

  override fun getId(): String {
    return "CMakePythonSettings"
  }

  override fun getHelpTopic(): String {
    return "settings.cmake.pythonintegration"
  }
}

/**
 * The two mappings are exhaustive and inverse, so a value survives a round trip unchanged.
 */
fun transformToCheckBox(state: ThreeState) = when(state) {
    ThreeState.UNSURE -> ThreeStateCheckBox.State.DONT_CARE
    ThreeState.YES -> ThreeStateCheckBox.State.SELECTED
    ThreeState.NO -> ThreeStateCheckBox.State.NOT_SELECTED
}

fun transformToPythonState(state: ThreeStateCheckBox.State) = when(state) {
    ThreeStateCheckBox.State.SELECTED -> ThreeState.YES
    ThreeStateCheckBox.State.NOT_SELECTED -> ThreeState.NO
    ThreeStateCheckBox.State.DONT_CARE -> ThreeState.UNSURE
}

/**
 * Fetches the focused data context asynchronously. When it arrives, the function takes the
 * Settings dialog from it and selects the configurable chosen by the selector. It does nothing if
 * either lookup yields null, and it throws if the context itself is null.
 */
private fun selectConfigurable(selector: (Settings) -> Configurable?) {
    val context = DataManager.getInstance().dataContextFromFocusAsync

    context.onSuccess { ctx ->
        val settings = Settings.KEY.getData(ctx!!)
        if (settings != null) {
            val configurable = selector(settings)
            if (configurable != null) {
                settings.select(configurable)
            }
        }
    }
}

/**
 * The link is the hyperlink description from the checkbox comment. Each of the three known ids
 * opens its matching page, and null or unknown values do nothing.
 */
fun handleHyperlink(link: String?) {
    when (link) {
        "advanced-settings" -> selectConfigurable { settings ->
            settings.find(AdvancedSettingsConfigurable::class.java)
        }

        "python-interpreter" -> selectConfigurable { settings ->
            settings.find(PyActiveSdkModuleConfigurable::class.java)
        }

        "cmake-options" -> selectConfigurable { settings ->
            settings.find(CMakeConfigurable::class.java)
        }
    }
}
