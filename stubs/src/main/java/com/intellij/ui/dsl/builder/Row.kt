// Stand-in for the host platform's UI DSL Row: one line of a panel built by the UI DSL; its cells are
// plain Swing components, placed in the panel itself as the host places them.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

open class Row(val rowPanel: JPanel, protected val dialogPanel: DialogPanel) {
  var isResizableRow: Boolean = false
    private set
  var rowLayout: RowLayout? = null
    private set
  /** The components of the row's cells (with the cell where one shows just that component), placed in [rowPanel], the panel that holds the row. */
  private val cells = mutableListOf<Pair<java.awt.Component, Cell<*>?>>()
  /** Whether the row is shown: a cell's component shows while the cell itself is shown too. */
  internal var isRowVisible: Boolean = true
    private set

  private fun <T : java.awt.Component> add(component: T, cell: Cell<*>? = null): T = component.also { rowPanel.add(it); cells.add(it to cell) }

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, dialogPanel, this).also { add(component, it) }

  /** An empty cell, keeping its column's place. */
  fun cell() {
    add(javax.swing.JLabel())
  }

  fun <T : JComponent> scrollCell(component: T): Cell<T> {
    add(JBScrollPane(component))
    return Cell(component, dialogPanel, this)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun text(text: String): Cell<JEditorPane> = cell(JEditorPane("text/html", text).apply { isEditable = false })

  fun comment(comment: String): Cell<JEditorPane> = text(comment)

  /** A comment whose followed links run [action]. */
  fun comment(comment: String, action: (javax.swing.event.HyperlinkEvent) -> Unit): Cell<JEditorPane> =
    text(comment).apply {
      component.addHyperlinkListener { if (it.eventType == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) action(it) }
    }

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun textFieldWithBrowseButton(fileChooserDescriptor: FileChooserDescriptor? = null, project: Project? = null): Cell<TextFieldWithBrowseButton> =
    cell(TextFieldWithBrowseButton().apply { fileChooserDescriptor?.let { addBrowseFolderListener(null, null, project, it) } })

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  /** A help mark whose tooltip is the description. */
  fun contextHelp(description: String, title: String? = null): Cell<JLabel> =
    cell(JLabel("?").apply { toolTipText = if (title == null) description else "$title: $description" })

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { actionListener(it) } })

  fun resizableRow(): Row {
    isResizableRow = true
    return this
  }

  fun layout(rowLayout: RowLayout): Row {
    this.rowLayout = rowLayout
    return this
  }

  fun visible(isVisible: Boolean): Row {
    isRowVisible = isVisible
    cells.forEach { (component, cell) -> component.isVisible = isVisible && cell?.isCellVisible != false }
    return this
  }

  fun visibleIf(predicate: ObservableProperty<Boolean>): Row {
    visible(predicate.get())
    predicate.afterChange { visible(it) }
    return this
  }

  /** Enables or disables the row's cells and all they hold (an indented block's rows), as [setEnabledFor] with the row. */
  fun enabled(isEnabled: Boolean): Row {
    cells.forEach { setEnabledFor(this, it.first, isEnabled) }
    return this
  }

  fun enabledIf(predicate: ObservableProperty<Boolean>): Row {
    enabled(predicate.get())
    predicate.afterChange { enabled(it) }
    return this
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> comboBox(items: Collection<T>, renderer: javax.swing.ListCellRenderer<in T?>? = null): Cell<com.intellij.openapi.ui.ComboBox<T>> {
    val comboBox = com.intellij.openapi.ui.ComboBox(javax.swing.DefaultComboBoxModel((items as Collection<Any?>).toTypedArray()) as javax.swing.DefaultComboBoxModel<T>)
    if (renderer != null) comboBox.renderer = renderer as javax.swing.ListCellRenderer<in T>
    return cell(comboBox)
  }

  fun textArea(): Cell<com.intellij.ui.components.JBTextArea> = cell(com.intellij.ui.components.JBTextArea())

  /** A radio button; the value it stands for is kept as the button's client property "value". */
  fun radioButton(text: String, value: Any? = null): Cell<com.intellij.ui.components.JBRadioButton> =
    cell(com.intellij.ui.components.JBRadioButton(text).apply { putClientProperty("value", value) })

  /** A number spinner over the range, moved by step. */
  fun spinner(range: IntRange, step: Int = 1): Cell<javax.swing.JSpinner> =
    cell(javax.swing.JSpinner(javax.swing.SpinnerNumberModel(range.first, range.first, range.last, step)))

  fun enabledIf(predicate: com.intellij.ui.layout.ComponentPredicate): Row {
    enabled(predicate())
    predicate.addListener { enabled(it) }
    return this
  }

  /** A combo box over [model]. */
  fun <T> comboBox(model: javax.swing.ComboBoxModel<T>): Cell<com.intellij.openapi.ui.ComboBox<T>> =
    cell(com.intellij.openapi.ui.ComboBox(model))

  /** A link that runs [action] when clicked. */
  fun link(text: String, action: (java.awt.event.ActionEvent) -> Unit): Cell<javax.swing.JButton> {
    val link = javax.swing.JButton(text)
    link.isBorderPainted = false
    link.addActionListener { action(it) }
    return cell(link)
  }

  /** The gap above the row; the plain layout keeps no gaps. */
  fun topGap(topGap: TopGap): Row = this

  /** The gap below the row; the plain layout keeps no gaps. */
  fun bottomGap(bottomGap: BottomGap): Row = this

  fun textFieldWithBrowseButton(browseDialogTitle: String?, project: Project?, fileChooserDescriptor: FileChooserDescriptor): Cell<TextFieldWithBrowseButton> =
    textFieldWithBrowseButton(fileChooserDescriptor, project)

  /** A text field with a button that browses for a file, the browse dialog titled [browseDialogTitle]. */
  fun textFieldWithBrowseButton(browseDialogTitle: String): Cell<TextFieldWithBrowseButton> =
    cell(TextFieldWithBrowseButton())

  /** A text field whose text the expanded editor shows split by [parser]. */
  fun expandableTextField(parser: (String) -> List<String>): Cell<com.intellij.ui.components.fields.ExpandableTextField> =
    cell(com.intellij.ui.components.fields.ExpandableTextField({ parser(it) }, { com.intellij.util.execution.ParametersListUtil.join(it) }))

  /** A text field whose text can be edited as a list in an expanded editor. */
  fun expandableTextField(): Cell<com.intellij.ui.components.fields.ExpandableTextField> =
    cell(com.intellij.ui.components.fields.ExpandableTextField())

  /** A text field for a whole number; the range and step are the host's input checks, not kept here. */
  fun intTextField(range: IntRange? = null, keyboardStep: Int? = null): Cell<JBTextField> = textField()

  /** A place whose component is set later. */
  fun placeholder(): Placeholder = Placeholder(add(javax.swing.JPanel()))

  fun icon(icon: javax.swing.Icon): Cell<JLabel> = cell(JLabel(icon))

  fun threeStateCheckBox(text: String): Cell<com.intellij.util.ui.ThreeStateCheckBox> = cell(com.intellij.util.ui.ThreeStateCheckBox(text))
}

class CollapsibleRow(rowPanel: JPanel, dialogPanel: DialogPanel) : Row(rowPanel, dialogPanel) {
  var expanded: Boolean = false
}

/**
 * Disables [component] and all it holds on behalf of [owner] (a row or a range of rows), or lets go of that: a component is
 * enabled again once no row or range holds it disabled, and one that was disabled before (by its own code) stays so.
 */
internal fun setEnabledFor(owner: Any, component: java.awt.Component, isEnabled: Boolean) {
  @Suppress("UNCHECKED_CAST")
  val owners = (component as? JComponent)?.let { c -> c.getClientProperty("dsl.disabledBy") as? MutableSet<Any> ?: mutableSetOf<Any>().also { c.putClientProperty("dsl.disabledBy", it) } }
  if (owners == null) component.isEnabled = isEnabled
  else if (isEnabled) { if (owners.remove(owner) && owners.isEmpty()) component.isEnabled = true }
  else if ((component.isEnabled || owners.isNotEmpty()) && owners.add(owner)) component.isEnabled = false
  if (component is java.awt.Container) component.components.forEach { setEnabledFor(owner, it, isEnabled) }
}
