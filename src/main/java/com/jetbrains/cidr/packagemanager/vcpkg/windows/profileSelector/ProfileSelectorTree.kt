package com.jetbrains.cidr.packagemanager.vcpkg.windows.profileSelector

import com.intellij.ui.CheckboxTree
import javax.swing.tree.TreeSelectionModel

class ProfileSelectorTree(node: ProfileSelectorNode) : CheckboxTree(ProfileSelectorRenderer(), node) {
  init {
    isRootVisible = true
    isShowsRootHandles = true
    // Single-tree-selection mode, so only one row can be selected.
    selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
  }
}
