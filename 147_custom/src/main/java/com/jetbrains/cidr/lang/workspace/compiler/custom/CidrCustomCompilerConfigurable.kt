/*
 * Settings page that lets the user turn on a custom compiler definition and pick its YAML file.
 * The checkbox and path field are bound to two graph properties, which hold the edited values.
 * reset copies the service's values into those properties, isModified compares them with the
 * service, and apply writes both back in one call. A validator flags a path that is not an
 * existing file, and it is released when the UI resources are disposed.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.GraphPropertyImpl.Companion.graphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.layout.ValidationInfoBuilder
import java.io.File
import javax.swing.JComponent

internal class CidrCustomCompilerConfigurable(internal val project: Project) :
  SearchableConfigurable,
  Disposable {
  /**
   * The chooser accepts only a single file with the yaml extension.
   */
  internal val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("yaml")
  private val myCompilerService = project.getService(CidrCustomCompilerService::class.java)

  private val propertyGraph = PropertyGraph()
  /**
   * Starts as false and is overwritten by reset with the service's value; bound to the checkbox.
   */
  internal var myEnabled = propertyGraph.graphProperty { false }
  /**
   * Starts empty until reset loads the service's path; bound to the path text field.
   */
  internal var myPath = propertyGraph.graphProperty { "" }

  override fun getHelpTopic(): String {
    return "settings.compiler.custom"
  }

  override fun createComponent(): JComponent {
    return panel {
      // Declared before the rows because the path row below needs the checkbox cell for enabledIf.
      lateinit var enabledCheckBox: Cell<JBCheckBox>
      row {
        enabledCheckBox = checkBox(CidrCustomCompilerBundle.message("custom.compiler.use.definition.checkbox"))
          .bindSelected(myEnabled)
      }
      indent {
        row {
          val cell = textFieldWithBrowseButton(
            CidrCustomCompilerBundle.message("custom.compiler.dialog.title.definition.path.yaml"),
            project,
            descriptor
          )
            .align(AlignX.FILL)
            .bindText(myPath)
            .enabledIf(enabledCheckBox.selected)

          val textField = cell.component.textField
          // The validator uses this configurable as its parent disposable, so disposing the
          // configurable removes it.
          ComponentValidator(this@CidrCustomCompilerConfigurable)
            .andRegisterOnDocumentListener(textField)
            .withValidator {
              val file = File(textField.text)
              // isFile is false for a missing path, a directory, or empty text, so each of these
              // shows the error.
              if (!file.isFile) {
                return@withValidator ValidationInfoBuilder(textField)
                  .error(CidrCustomCompilerBundle.message("dialog.message.file.not.found"))
              }
              return@withValidator null
            }.installOn(textField)
        }
      }
    }
  }

  override fun dispose() {}

  override fun getId(): String {
    return "cidr.custom.compiler"
  }

  override fun getDisplayName(): String {
    return CidrCustomCompilerBundle.message("custom.compiler.configurable")
  }

  override fun isModified(): Boolean {
    // Reports a change when either the flag or the path differs from what the service holds.
    return myEnabled.get() != myCompilerService.isEnabled() ||
           myPath.get() != myCompilerService.customDefinitionPath
  }

  override fun apply() {
    myCompilerService.setParameters(myEnabled.get(), myPath.get())
  }

  override fun reset() {
    myEnabled.set(myCompilerService.isEnabled())
    myPath.set(myCompilerService.customDefinitionPath)
  }

  override fun disposeUIResources() {
    super.disposeUIResources()

    // Disposes this configurable and, with it, the validator registered against it in
    // createComponent.
    Disposer.dispose(this)
  }
}
