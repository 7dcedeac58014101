/*
 * Checks the status bar widget that RadContextWidgetFactory builds for a bare ProjectImpl. The
 * widget reports the factory's id and its component is named after RadResolveContextWidget.ID.
 * Once a plain text file is open and update runs, the component is hidden, and the factory
 * disposes the widget at the end.
 */
package com.jetbrains.cidr.radler.ui

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RadContextWidgetFactoryTest {
  @Test
  fun `the factory's widget carries its id and hides itself for a file with no C++ tree`(@TempDir dir: Path) {
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val factory = RadContextWidgetFactory()
    val widget = factory.createWidget(project) as EditorBasedStatusBarPopup
    assertEquals(factory.id, widget.ID())
    assertEquals(RadResolveContextWidget.ID, widget.component.name)

    // The file is written to disk before the lookup, and the non-null assertion throws if the file
    // system cannot find it.
    val file = LocalFileSystem.getInstance().findFileByPath(Files.writeString(dir.resolve("notes.txt"), "x").toString())!!
    FileEditorManager.getInstance(project).openFile(file, false)
    widget.update()
    assertFalse(widget.component.isVisible)
    factory.disposeWidget(widget)
  }
}
