package com.jetbrains.cidr.packagemanager.vcpkg.windows.profileSelector

import com.intellij.ui.CheckboxTree

class ProfileSelectorTree(node: ProfileSelectorNode) : CheckboxTree(ProfileSelectorRenderer(), node) {
  init {
    isRootVisible = true
    isShowsRootHandles = true
    // Zero is single-tree-selection mode, so only one row can be selected.
    selectionModel.selectionMode = 0
  }
}
