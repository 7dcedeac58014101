// Stand-in for the host platform's UI DSL Cell: one component placed in a row, with its layout and
// validation settings.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.layout.ValidationInfoBuilder
import javax.swing.JComponent

open class Cell<out T : JComponent>(val component: T, private val dialogPanel: DialogPanel, private val row: Row? = null) {
  var align: Align? = null
    private set
  var isResizableColumn: Boolean = false
    private set
  var gaps: UnscaledGaps = UnscaledGaps.EMPTY
    private set

  fun align(align: Align): Cell<T> {
    this.align = align
    return this
  }

  fun resizableColumn(): Cell<T> {
    isResizableColumn = true
    return this
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> {
    component.task()
    return this
  }

  fun validationInfo(validation: (ValidationInfoBuilder, T) -> ValidationInfo?): Cell<T> {
    dialogPanel.validators.add { validation(ValidationInfoBuilder(component), component) }
    return this
  }

  /** Adds the checks made for this cell's component to the panel's validations. */
  fun validation(vararg validations: com.intellij.openapi.ui.validation.DialogValidation.WithParameter<@UnsafeVariance T>): Cell<T> {
    validations.forEach { validation -> dialogPanel.validators.add { validation.curry(component).validate() } }
    return this
  }

  fun customize(customGaps: UnscaledGaps): Cell<T> {
    gaps = customGaps
    return this
  }

  /** Whether the cell itself is shown: its component shows while its row is shown too. */
  internal var isCellVisible: Boolean = true
    private set

  fun visible(isVisible: Boolean): Cell<T> {
    isCellVisible = isVisible
    component.isVisible = isVisible && row?.isRowVisible != false
    return this
  }

  fun visibleIf(predicate: ObservableProperty<Boolean>): Cell<T> {
    visible(predicate.get())
    predicate.afterChange { visible(it) }
    return this
  }

  fun enabled(isEnabled: Boolean): Cell<T> {
    component.isEnabled = isEnabled
    return this
  }

  fun enabledIf(predicate: ObservableProperty<Boolean>): Cell<T> {
    component.isEnabled = predicate.get()
    predicate.afterChange { component.isEnabled = it }
    return this
  }

  fun focused(): Cell<T> {
    dialogPanel.preferredFocusedComponent = component
    return this
  }

  var comment: String? = null
    private set

  fun comment(comment: String?): Cell<T> {
    this.comment = comment
    return this
  }

  /** Checks or unchecks the component when it is a button. */
  fun selected(isSelected: Boolean): Cell<T> {
    (component as? javax.swing.AbstractButton)?.isSelected = isSelected
    return this
  }

  fun enabledIf(predicate: com.intellij.ui.layout.ComponentPredicate): Cell<T> {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
    return this
  }

  /** The label text shown beside the cell's component. */
  var labelText: String? = null
    private set

  fun label(label: String): Cell<T> {
    labelText = label
    return this
  }

  fun label(label: String, position: LabelPosition): Cell<T> = label(label)

  fun visibleIf(predicate: com.intellij.ui.layout.ComponentPredicate): Cell<T> {
    visible(predicate())
    predicate.addListener { visible(it) }
    return this
  }

  fun onApply(callback: () -> Unit): Cell<T> {
    dialogPanel.applyCallbacks.add(callback)
    return this
  }

  fun onReset(callback: () -> Unit): Cell<T> {
    dialogPanel.resetCallbacks.add(callback)
    return this
  }

  fun onIsModified(callback: () -> Boolean): Cell<T> {
    dialogPanel.isModifiedCallbacks.add(callback)
    return this
  }

  /**
   * Binds the component's value to the property: the component shows it (again on the panel's reset), the panel is modified
   * while the shown component's value differs from it, and the panel's apply gives it back; a hidden one (its row's or range's,
   * e.g. one of two rows of one setting, the other shown) is left out.
   */
  fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> {
    componentSet(component, prop.get())
    val shown = { generateSequence<java.awt.Component>(component) { it.parent }.takeWhile { it !== dialogPanel }.all { it.isVisible } }
    onApply { if (shown()) prop.set(componentGet(component)) }
    onReset { componentSet(component, prop.get()) }
    onIsModified { shown() && componentGet(component) != prop.get() }
    return this
  }

  /** A comment under the cell, wrapped at the given line length (the plain layout does not wrap). */
  fun comment(comment: String?, maxLineLength: Int): Cell<T> = comment(comment)

  /** The gap after the cell; the plain layout keeps no gaps. */
  fun gap(rightGap: RightGap): Cell<T> = this

  /** Calls the listener with the component each time the user changes its value. */
  fun onChanged(listener: (T) -> Unit): Cell<T> {
    when (val c = component) {
      is javax.swing.AbstractButton -> c.addItemListener { listener(component) }
      is javax.swing.JComboBox<*> -> c.addActionListener { listener(component) }
      is javax.swing.text.JTextComponent -> c.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        override fun insertUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
        override fun removeUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
        override fun changedUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
      })
    }
    return this
  }

  private val inputValidations = mutableListOf<ValidationInfoBuilder.(T) -> ValidationInfo?>()
  private val applyValidations = mutableListOf<ValidationInfoBuilder.(T) -> ValidationInfo?>()

  /** Validation run while the user types; the first failing message is shown. */
  fun validationOnInput(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> {
    inputValidations.add(callback)
    return this
  }

  /** Validation run when the panel is applied. */
  fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> {
    applyValidations.add(callback)
    dialogPanel.validateCallbacks.add { ValidationInfoBuilder(component).callback(component) }
    return this
  }

  /** Ties the cell to a property of its page; the plain layout keeps nothing for it. */
  fun graphProperty(property: ObservableProperty<*>): Cell<T> = this

  /** What following a link of the comment does. */
  var commentAction: ((javax.swing.event.HyperlinkEvent) -> Unit)? = null
    private set

  fun comment(comment: String?, action: (javax.swing.event.HyperlinkEvent) -> Unit): Cell<T> {
    commentAction = action
    return comment(comment)
  }

  /** An error with the message while the condition holds for the component. */
  fun addValidationRule(message: String, condition: (T) -> Boolean): Cell<T> =
    validationInfo { builder, component -> if (condition(component)) builder.error(message) else null }

  fun customize(customGaps: com.intellij.ui.dsl.gridLayout.Gaps): Cell<T> =
    customize(UnscaledGaps(customGaps.top, customGaps.left, customGaps.bottom, customGaps.right))

  /** Places the component across its column as the alignment says. */
  fun horizontalAlign(horizontalAlign: com.intellij.ui.dsl.gridLayout.HorizontalAlign): Cell<T> = align(
    when (horizontalAlign) {
      com.intellij.ui.dsl.gridLayout.HorizontalAlign.LEFT -> AlignX.LEFT
      com.intellij.ui.dsl.gridLayout.HorizontalAlign.CENTER -> AlignX.CENTER
      com.intellij.ui.dsl.gridLayout.HorizontalAlign.RIGHT -> AlignX.RIGHT
      com.intellij.ui.dsl.gridLayout.HorizontalAlign.FILL -> AlignX.FILL
    })
}

/** Validates the component with a check that has the validation builder as its receiver. */
fun <T : JComponent> Cell<T>.validationInfo(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> =
  validationInfo { builder, component -> builder.validation(component) }
