package com.jetbrains.cidr.project.workspace

import com.intellij.util.messages.Topic

/**
 * Told after the roots of a workspace were written into the project model.
 */
interface OCRootsSynchronizerListener {
  fun afterRootsUpdated(workspace: CidrWorkspace)

  companion object {
    @JvmField
    val TOPIC: Topic<OCRootsSynchronizerListener> = Topic.create("OCRootsSynchronizerListener", OCRootsSynchronizerListener::class.java)
  }
}
