/*
 * Edits a breakpoint's hit-count settings through a checkbox, a mode combo box and a
 * positive-integer field; the mode and value rows are enabled only while the checkbox is ticked.
 * loadFrom copies the breakpoint's properties into the widgets, and saveTo writes them back after
 * normalising the value. A change notification is fired only when some setting actually differed.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.text
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent

class CidrBreakpointHitCountPanel<PropertiesType, BreakpointType : XBreakpoint<PropertiesType>> 
    : XBreakpointCustomPropertiesPanel<BreakpointType>() 
    where PropertiesType : XBreakpointProperties<*>, PropertiesType : CidrBreakpointPropertiesWithHitCount {
  
  private lateinit var myHitCountCheckbox: Cell<JBCheckBox>
  private lateinit var myHitCountMode: Cell<ComboBox<CidrBreakpointHitCountMode>>
  private lateinit var myHitCountTextField: Cell<JBTextField>
  
  private val panel: DialogPanel = panel {
    row {
      myHitCountCheckbox = checkBox(CidrDebuggerBundle.message("debug.breakpoint.hit.count.message"))
        .align(AlignX.LEFT)
    }
    
    row {
      myHitCountMode = comboBox(DefaultComboBoxModel(CidrBreakpointHitCountMode.entries.toTypedArray()))
        .align(AlignX.LEFT)
    }.enabledIf(myHitCountCheckbox.selected)
    
    row {
      // The field is restricted to 1 up to Int.MAX_VALUE, but saveTo still parses the raw text
      // itself.
      myHitCountTextField = intTextField(1..Int.MAX_VALUE)
        .align(AlignX.LEFT)
    }.enabledIf(myHitCountCheckbox.selected)
  }
  
  init {
    DebuggerUIUtil.focusEditorOnCheck(myHitCountCheckbox.component, myHitCountTextField.component)
  }
  
  override fun getComponent(): JComponent = panel
  
  override fun loadFrom(breakpoint: BreakpointType) {
    val properties = breakpoint.properties ?: return
    
    myHitCountCheckbox.selected(properties.hitCountEnabled)
    myHitCountMode.component.selectedItem = properties.hitCountMode
    
    // A stored value of zero or below is shown as an empty field rather than as a number.
    if (properties.hitCountValue > 0) {
      myHitCountTextField.text(properties.hitCountValue.toString())
    } else {
      myHitCountTextField.text("")
    }
  }
  
  override fun saveTo(breakpoint: BreakpointType) {
    val properties = breakpoint.properties ?: return
    
    val hitCountEnabled = myHitCountCheckbox.component.isSelected
    // If the combo box holds nothing of the mode type, the mode already stored is kept.
    val hitCountMode = myHitCountMode.component.selectedItem as? CidrBreakpointHitCountMode ?: properties.hitCountMode
    // For example, " 5 " saves 5, while "", "abc", "0" and "-3" all save 1.
    val hitCountValue = myHitCountTextField.component.text.trim().toIntOrNull()?.takeIf { it > 0 } ?: 1
    
    // The comparison must happen before the assignments below, since afterwards the old and new
    // values would always be equal.
    val changed = properties.hitCountEnabled != hitCountEnabled ||
                  properties.hitCountMode != hitCountMode ||
                  properties.hitCountValue != hitCountValue
    
    properties.hitCountEnabled = hitCountEnabled
    properties.hitCountMode = hitCountMode
    properties.hitCountValue = hitCountValue
    
    // Breakpoints that are not XBreakpointBase get no change notification.
    if (changed) {
      (breakpoint as? XBreakpointBase<*, *, *>)?.fireBreakpointChanged()
    }
  }
  
  override fun isVisibleOnPopup(breakpoint: BreakpointType): Boolean {
    // Null properties count as disabled, so the panel is hidden on the popup.
    return breakpoint.properties?.hitCountEnabled ?: false
  }
}
