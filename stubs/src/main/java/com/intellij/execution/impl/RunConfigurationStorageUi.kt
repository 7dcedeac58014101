// Stand-in for the host platform's RunConfigurationStorageUi: the "Store as project file" check box of a run
// configuration's settings.
package com.intellij.execution.impl

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project
import javax.swing.JCheckBox
import javax.swing.JComponent

class RunConfigurationStorageUi(private val project: Project, private val onModifiedCallback: Runnable?) {
  private val storeAsFile = JCheckBox("Store as project file").apply { addActionListener { onModifiedCallback?.run() } }

  fun createComponent(): JComponent = storeAsFile

  /** Stores the settings in the project folder when the box is checked, else in the local workspace. */
  fun apply(settings: RunnerAndConfigurationSettings) {
    if (storeAsFile.isSelected) settings.storeInDotIdeaFolder() else settings.storeInLocalWorkspace()
  }
}
