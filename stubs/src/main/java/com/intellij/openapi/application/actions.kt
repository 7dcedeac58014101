// Stand-in for the host platform's Kotlin application helpers (invokeLater and friends).
package com.intellij.openapi.application

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
  ApplicationManager.getApplication().invokeLater(runnable)
}
