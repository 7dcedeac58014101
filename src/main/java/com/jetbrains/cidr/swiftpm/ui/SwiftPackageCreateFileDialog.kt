/*
 * Adapts a new-file dialog peer to an IntelliJ DialogWrapper. The peer supplies the form controls
 * and the OK validation. The wrapper passes error text and OK-button state back to the dialog.
 */
package com.jetbrains.cidr.swiftpm.ui

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.FormBuilder
import com.jetbrains.cidr.lang.actions.newFile.DialogWrapperFacade
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileActionBase

import java.awt.BorderLayout

import javax.swing.JComponent
import javax.swing.JPanel

internal class SwiftPackageCreateFileDialog(private val peer: OCNewFileActionBase.CreateFileDialogBase) : DialogWrapper(false), DialogWrapperFacade {
  private var myMainPanel: JPanel? = null

  override fun createCenterPanel(): JComponent? {
    val formBuilder = FormBuilder.createFormBuilder().setVertical(false).setAlignLabelOnRight(true)

    val newFilePanel = JPanel(BorderLayout())

    myMainPanel = formBuilder.getPanel()

    peer.fillGenericControls(formBuilder)

    newFilePanel.add(myMainPanel, BorderLayout.CENTER)

    return newFilePanel
  }

  /**
   * The peer must have its wrapper before init(), because DialogWrapper.init() builds the center
   * panel, which calls peer.fillGenericControls.
   */
  init {
    peer.setWrapper(this)

    init()
  }


  /**
   * The dialog closes only when the peer accepts the input; otherwise it stays open.
   */
  override fun doOKAction() {
    if (peer.checkCanDoOKAction()) {
      super.doOKAction()
    }
  }

  override fun setErrorMessage(text: String?) {
    setErrorText(text)
  }

  override fun setOKEnabled(isEnable: Boolean) {
    setOKActionEnabled(isEnable)
  }
}
