/*
 * Provides a settings page where the user switches on a custom compiler definition and picks its
 * yaml file. The checkbox and path field are bound to two graph properties, not to the service.
 * reset() copies the service's values into those properties, isModified() compares them with the
 * service, and apply() writes both back. The path validator is registered with this configurable
 * as its disposable, so disposing it in disposeUIResources() releases the validator.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.GraphProperty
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

class CidrCustomCompilerConfigurable(val project: Project) : SearchableConfigurable, Disposable {
  val descriptor: FileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("yaml")
  private val myCompilerService: CidrCustomCompilerService = project.getService(CidrCustomCompilerService::class.java)
  private val propertyGraph = PropertyGraph()
  /**
   * These start as false and "" and show the service's state only after reset() has run.
   */
  private val myEnabled: GraphProperty<Boolean> = propertyGraph.property(false)
  private val myPath: GraphProperty<String> = propertyGraph.property("")

  override fun createComponent(): JComponent {
    return panel {
      // Declared lateinit so the indented row can read the checkbox's selected state; the first
      // row assigns it before the second reads it.
      lateinit var enabledCheckBox: Cell<JBCheckBox>
      row {
        enabledCheckBox = checkBox(CidrCustomCompilerBundle.message("custom.compiler.use.definition.checkbox"))
          .bindSelected(myEnabled)
      }
      indent {
        row {
          textFieldWithBrowseButton(
            CidrCustomCompilerBundle.message("custom.compiler.dialog.title.definition.path.yaml"),
            project,
            descriptor
          ).align(AlignX.FILL).bindText(myPath).enabledIf(enabledCheckBox.selected).apply {
            val textField = component.textField
            // Flags a definition path that doesn't point to an existing file
            ComponentValidator(this@CidrCustomCompilerConfigurable).andRegisterOnDocumentListener(textField).withValidator {
              // Re-runs on every document change. An empty or directory path fails isFile and
              // shows the error; returning null clears it. apply() does not consult this result.
              if (!File(textField.text).isFile) ValidationInfoBuilder(textField).error(CidrCustomCompilerBundle.message("dialog.message.file.not.found")) else null
            }.installOn(textField)
          }
        }
      }
    }
  }

  override fun getId(): String = "cidr.custom.compiler"

  override fun getHelpTopic(): String = "settings.compiler.custom"

  override fun getDisplayName(): String = CidrCustomCompilerBundle.message("custom.compiler.configurable")

  /**
   * True if either value differs from the service. For example, the same enabled flag with an
   * edited path counts as modified.
   */
  override fun isModified(): Boolean = myEnabled.get() != myCompilerService.isEnabled || myPath.get() != myCompilerService.customDefinitionPath

  override fun apply() {
    // Both values go to the service in one call.
    myCompilerService.setParameters(myEnabled.get(), myPath.get())
  }

  override fun reset() {
    myEnabled.set(myCompilerService.isEnabled)
    myPath.set(myCompilerService.customDefinitionPath)
  }

  override fun dispose() = Unit

  override fun disposeUIResources() {
    super.disposeUIResources()
    // Disposing this releases the validator registered against it; dispose() itself does nothing.
    Disposer.dispose(this)
  }
}
