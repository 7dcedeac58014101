/*
 * Builds list cell renderers that reuse one colored text component and can draw group separators
 * between items. On each cell, the component is cleared, the subclass fills it in renderComponent,
 * and then separator and selection styling are applied.
 */
package com.jetbrains.cidr.ui

import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.ErrorLabel
import com.intellij.ui.GroupedElementsRenderer
import com.intellij.ui.SimpleColoredComponent
import com.intellij.util.text.nullize
import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class GroupedListCellRenderer : GroupedElementsRenderer.List(), ListCellRenderer<Any> {

  val component: SimpleColoredComponent
    get() = myComponent as SimpleColoredComponent

  override fun createItemComponent(): SimpleColoredComponent {
    myTextLabel = ErrorLabel()
    return object : SimpleColoredComponent() {}
  }

  abstract fun renderComponent(list: JList<*>, item: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<*>, item: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    // The same component is reused for every cell, so text left over from the previous cell must
    // be cleared first.
    component.clear()

    renderComponent(list, item, index, isSelected, cellHasFocus)

    // Index -1 is the value shown outside the list rows, so it never gets a separator.
    val separator = if (index == -1) null else getSeparatorAbove(list, item, index)
    // A blank separator text still draws a separator, because nullize turns it into a null title
    // with no text.
    configureComponent(null, null, null, null, isSelected, separator != null, separator.nullize(true), -1)

    // Unselected cells stay transparent so the list background shows through, and the outer
    // component takes the same background.
    component.isOpaque = isSelected
    myRendererComponent.background = component.background
    return myRendererComponent
  }

  @NlsContexts.Separator
  protected open fun getSeparatorAbove(list: JList<*>, value: Any?, index: Int): String? {
    // A null element marks a break: in the model [a, null, b], item b at index 2 gets an untitled
    // separator.
    return if (index > 0 && list.model.getElementAt(index - 1) == null) "" else null
  }
}
