// Stand-in for the host platform's FloatingToolbarComponent: the shown or hidden toolbar over one editor.
package com.intellij.openapi.editor.toolbar.floating

open class FloatingToolbarComponent {
  /** Whether the toolbar is shown; the last scheduled switch wins. */
  @Volatile
  var isShown: Boolean = false
    private set

  fun scheduleShow() {
    isShown = true
  }

  fun scheduleHide() {
    isShown = false
  }
}
