package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.ide.DataManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.advanced.AdvancedSettingsConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.util.ThreeState
import com.intellij.util.ui.ThreeStateCheckBox
import com.jetbrains.cidr.cpp.cmake.settings.CMakeConfigurable
import com.jetbrains.python.configuration.PyActiveSdkModuleConfigurable

/**
 * Maps the stored tri-state setting onto the checkbox states, with UNSURE shown as the
 * indeterminate box; transformToPythonState is its exact inverse.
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
 * Works on the Settings dialog found from the focused component, so it only acts while that dialog
 * owns focus; if no Settings or no matching page is found, nothing happens.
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
 * Unknown or null link keys are ignored.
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
