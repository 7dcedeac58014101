/*
 * Checks that the copy-image action is hidden unless the data context holds an image viewer
 * dialog. When it is shown and run, the clipboard holds the dialog's current image.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.ide.CopyPasteManager
import com.jetbrains.cidr.execution.debugger.memory.Address
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor

class CidrCopyImageActionTest {
  /**
   * The data context answers only the dialog key, matched by its name; every other lookup gets
   * null, just as it would outside the viewer.
   */
  private fun event(dialog: CidrImageViewerDialog?) =
    AnActionEvent(DataContext { id -> if (id == CidrImageViewerDialog.DIALOG_KEY.name) dialog else null }, Presentation(), "ImageViewer")

  @Test
  fun copiesTheShownImageOnlyFromTheImageViewer() {
    val action = CidrCopyImageAction()
    // With no dialog in the context, update hides the action.
    assertFalse(event(null).also(action::update).presentation.isVisible)

    val descriptor = CidrByteArrayImageDescriptor(CidrImageShape(1, 1, 3, CidrImageDataType.Uint8), Address.NULL, byteArrayOf(1, 2, 3))
    // The dialog has no parent and shows a 1×1 three-channel image.
    val dialog = CidrImageViewerDialog(null, descriptor)
    val e = event(dialog).also(action::update)
    assertTrue(e.presentation.isEnabled && e.presentation.isVisible)

    action.actionPerformed(e)
    // assertSame: the clipboard's image flavor must be the very image object the dialog shows, not
    // an equal copy.
    assertSame(dialog.currentImage, CopyPasteManager.getInstance().contents?.getTransferData(DataFlavor.imageFlavor))
  }
}
