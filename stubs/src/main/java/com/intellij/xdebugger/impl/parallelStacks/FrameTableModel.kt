// Stand-in for the host platform's parallel stacks FrameTableModel: the rows of frames of a stack group; rows whose text
// is cropped keep a provider of their full text.
package com.intellij.xdebugger.impl.parallelStacks

import com.intellij.ui.SimpleTextAttributes

class FrameTableModel(val maxNonCroppedCharacters: Int) {
  private val fullContentProviders = HashMap<Int, () -> List<Pair<String, SimpleTextAttributes>>>()

  fun setRowFullContentProvider(row: Int, provider: () -> List<Pair<String, SimpleTextAttributes>>) {
    fullContentProviders[row] = provider
  }

  fun getRowFullContent(row: Int): List<Pair<String, SimpleTextAttributes>>? = fullContentProviders[row]?.invoke()
}
