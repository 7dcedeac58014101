/*
 * Draws the rows of the profile checkbox tree. The main node shows a localized prompt. Each
 * profile node shows its profile name, plus a grayed note naming the package manager when that
 * profile already has one.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows.profileSelector

import com.intellij.ui.CheckboxTree
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import javax.swing.JTree

class ProfileSelectorRenderer : CheckboxTree.CheckboxTreeCellRenderer() {
  override fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
    // Values that are not ProfileSelectorNode get no text.
    if (value is ProfileSelectorNode) when (value) {
      is ProfileSelectorNode.ProfileSelectorMainNode -> {
        textRenderer.append(PackageManagerBundle.message("vcpkg.add.new.package.manager.name.of.triple.select"))
      }
      is ProfileSelectorNode.ProfileSelectorProfile -> {
        textRenderer.append(value.profile.profile.profile.name)

        val packageManager = value.profile.packageManager
        // A null package manager means the profile has none, so only its name is shown.
        if (packageManager != null) {
          textRenderer.append(PackageManagerBundle.message("vcpkg.add.new.package.manager.table.profile.already.enabled", packageManager.name),
              SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
      }
    }
  }
}
