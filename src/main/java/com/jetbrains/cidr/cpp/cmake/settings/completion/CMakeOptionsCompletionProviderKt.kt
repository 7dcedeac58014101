/*
 * Opens the completion popup automatically when a lone dash is typed into a completion text field.
 * The field's settings provider attaches a document listener to its editor, registered with the
 * given disposable so the listener is removed when that disposable is disposed.
 */
@file:JvmName("CMakeOptionsCompletionProviderKt")

package com.jetbrains.cidr.cpp.cmake.settings.completion

import com.intellij.codeInsight.AutoPopupController
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.util.textCompletion.TextFieldWithCompletion

fun installAutoPopupOnDash(field: TextFieldWithCompletion, parentDisposable: Disposable) {
  field.addSettingsProvider { editor ->
    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Show the completion popup as soon as a dash is typed
        if (event.newFragment.toString() == "-") {
          // Editors without a project show no popup, since the auto-popup controller is looked up
          // per project.
          val project = editor.project ?: return
          AutoPopupController.getInstance(project).scheduleAutoPopup(editor)
        }
      }
    }, parentDisposable)
  }
}
