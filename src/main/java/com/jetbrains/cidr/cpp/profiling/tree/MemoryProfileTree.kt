package com.jetbrains.cidr.cpp.profiling.tree

import com.intellij.ui.treeStructure.Tree
import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel

/** The tree of the reported errors; its root (the tool's title) is hidden. */
class MemoryProfileTree(model: MemoryProfileTreeDataModel) : Tree(model) {
  init {
    isRootVisible = false
    showsRootHandles = true
  }
}
