package com.jetbrains.cmake.documentation

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.util.SimpleModificationTracker

/** Counts the changes of the global colour scheme, so that the cached documentation stylesheet follows the scheme. */
@Service
class CMakeDocumentationEditorColorsTracker {
  val tracker: SimpleModificationTracker = SimpleModificationTracker()

  class Listener : EditorColorsListener {
    override fun globalSchemeChange(scheme: com.intellij.openapi.editor.colors.EditorColorsScheme?) {
      service<CMakeDocumentationEditorColorsTracker>().tracker.incModificationCount()
    }
  }
}
