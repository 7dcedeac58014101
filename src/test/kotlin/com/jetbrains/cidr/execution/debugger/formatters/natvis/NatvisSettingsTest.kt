/*
 * Sets Natvis search paths and counts change notifications through a listener tied to a
 * disposable. A relative path is stored in its absolute form, so setting the same paths again in
 * absolute form is no change. Once the disposable is disposed, the listener is not called.
 */
package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class NatvisSettingsTest {
  @Test
  fun `search paths are stored absolute and only a real change notifies`() {
    val settings = NatvisSettings()
    var changes = 0
    val disposable = Disposer.newDisposable()
    settings.addNatvisSettingsListener(object : NatvisSettings.NatvisSettingListener {
      override fun natvisSettingChanged() {
        changes++
      }
    }, disposable)

    settings.searchPaths = listOf(Path.of("natvis"), Path.of("/opt/vis"))
    assertEquals(listOf(Path.of("natvis").toAbsolutePath().toString(), "/opt/vis"), settings.getSearchPathStrings())
    // These equal the stored absolute paths, so the count stays at the 1 from the first
    // assignment.
    settings.searchPaths = listOf(Path.of("natvis").toAbsolutePath(), Path.of("/opt/vis"))
    assertEquals(1, changes)

    // A listener whose disposable is gone hears nothing more.
    Disposer.dispose(disposable)
    settings.searchPaths = emptyList()
    assertEquals(1, changes)
  }
}
