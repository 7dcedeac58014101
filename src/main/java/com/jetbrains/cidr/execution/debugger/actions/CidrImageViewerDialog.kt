package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.ide.CopyProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Shows an image found in debuggee memory, in one of the channel formats it supports.
 */
class CidrImageViewerDialog(project: Project?, val descriptor: CidrImageDescriptor) : DialogWrapper(project, true) {
  /** The component that shows the image; it copies the image to the clipboard. */
  val imageUi: CidrImageUi = CidrImageUi()

  /** The image shown, null before the first one is made. */
  var currentImage: BufferedImage? = null
    private set

  var currentFormat: CidrImageChannelFormat? = null
    private set

  init {
    title = CidrDebuggerBundle.message("debug.image.viewer.title", descriptor.shape.toString())
    showImage(descriptor.getSupportedFormats().firstOrNull())
    init()
  }

  /** Shows the image in [format]; null shows the first channel as gray. */
  fun showImage(format: CidrImageChannelFormat?) {
    currentFormat = format
    currentImage = descriptor.getImage(format).also { imageUi.image = it }
  }

  override fun createCenterPanel(): JComponent = imageUi

  companion object {
    @JvmField
    val DIALOG_KEY: DataKey<CidrImageViewerDialog> = DataKey.create("CidrImageViewerDialog")

    /** The image viewer the action event comes from, if any. */
    @JvmStatic
    fun getDialog(e: AnActionEvent): CidrImageViewerDialog? = e.getData(DIALOG_KEY)
  }
}

/**
 * Shows an image; copying puts the image on the clipboard.
 */
class CidrImageUi : JLabel(), CopyProvider {
  var image: BufferedImage? = null
    set(value) {
      field = value
      icon = value?.let { ImageIcon(it) }
    }

  override fun performCopy(dataContext: DataContext) {
    image?.let { CopyPasteManager.getInstance().setContents(ImageTransferable(it)) }
  }

  override fun isCopyEnabled(dataContext: DataContext): Boolean = image != null

  override fun isCopyVisible(dataContext: DataContext): Boolean = true

  private class ImageTransferable(private val image: Image) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor

    override fun getTransferData(flavor: DataFlavor): Any {
      if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
      return image
    }
  }
}
