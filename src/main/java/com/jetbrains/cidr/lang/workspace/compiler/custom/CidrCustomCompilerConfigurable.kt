/*
 * Settings page for choosing whether a custom compiler definition is used and where its YAML file
 * lives. Two graph properties hold the values being edited. The checkbox and the path field bind
 * to them, reset copies the service's values into them, isModified compares them with the service,
 * and apply writes both back together. The path field is enabled only while the checkbox is
 * selected and is checked on every edit. disposeUIResources disposes this object, which also
 * removes the validator registered under it.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.ValidationInfo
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
import java.util.function.Supplier
import javax.swing.JComponent

class CidrCustomCompilerConfigurable(project: Project) : SearchableConfigurable, Disposable {
  private val project: Project
  private val myCompilerService: CidrCustomCompilerService

  /**
   * One graph creates both properties, and the UI bindings read and write them, so edits stay
   * there until apply or reset.
   */
  private val propertyGraph: PropertyGraph
  private var myEnabled: GraphProperty<Boolean>
  private var myPath: GraphProperty<String>

  init {
    this.project = project
    myCompilerService = project.service<CidrCustomCompilerService>()

    propertyGraph = PropertyGraph()
    // These are start values only; reset overwrites both with the service's current settings.
    myEnabled = propertyGraph.property(false)
    myPath = propertyGraph.property("")
  }

  override fun getId(): String {
    return "cidr.custom.compiler"
  }

  override fun createComponent(): JComponent {
    return panel {
      // The path row calls enabledIf on this cell, so it must be assigned in the first row before
      // the indented row is built.
      lateinit var enabledCheckBox: Cell<JBCheckBox>
      row {
        enabledCheckBox = checkBox(CidrCustomCompilerBundle.message("custom.compiler.use.definition.checkbox"))
          .bindSelected(myEnabled)
      }
      indent {
        row {
          val descriptor: FileChooserDescriptor =
            FileChooserDescriptorFactory.createSingleFileDescriptor("yaml").withTitle(
              CidrCustomCompilerBundle.message(
                "custom.compiler.dialog.title.definition.path.yaml"
              )
            )
          val cell = textFieldWithBrowseButton(descriptor, project)
            .align(AlignX.FILL)
            .bindText(myPath)
          // A disabled field keeps its bound text, and apply still stores that path along with the
          // unchecked flag.
          cell.enabledIf(enabledCheckBox.selected)
          val textField = cell.component.getTextField()
          // reports an error while the entered path is not an existing file
          ComponentValidator(this@CidrCustomCompilerConfigurable)
            .andRegisterOnDocumentListener(textField)
            .withValidator(Supplier<ValidationInfo?> {
              val file = File(textField.getText())
              if (file.isFile) null else ValidationInfoBuilder(textField)
                .error(CidrCustomCompilerBundle.message("dialog.message.file.not.found"))
            })
            .installOn(textField)
        }
      }
    }
  }

  override fun getDisplayName(): String {
    return CidrCustomCompilerBundle.message("custom.compiler.configurable")
  }

  override fun getHelpTopic(): String {
    return "settings.compiler.custom"
  }

  override fun isModified(): Boolean {
    // A change is reported only when a value differs from the service. Toggling the checkbox on
    // and back off therefore gives false again.
    return myEnabled.get() != myCompilerService.isEnabled() ||
           myPath.get() != myCompilerService.getCustomDefinitionPath()
  }

  override fun apply() {
    // Both values go to the service in one call, even when only one of them changed.
    myCompilerService.setParameters(myEnabled.get(), myPath.get())
  }

  override fun reset() {
    myEnabled.set(myCompilerService.isEnabled())
    myPath.set(myCompilerService.getCustomDefinitionPath())
  }

  override fun disposeUIResources() {
    super.disposeUIResources()
    // dispose is empty, but disposing this object still releases the children registered under it,
    // such as the validator.
    Disposer.dispose(this)
  }

  override fun dispose() {
  }
}
