/*
 * Builds a checkbox tree with one main node over one profile node per profile; each profile node's
 * check state starts from that profile's isAdd flag and writes back to it.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows.profileSelector

import com.intellij.ui.CheckedTreeNode
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils.ProfilePackageManagerInfo

sealed class ProfileSelectorNode : CheckedTreeNode() {

  class ProfileSelectorMainNode(val profiles: List<ProfilePackageManagerInfo>) : ProfileSelectorNode() {
    init {
      removeAllChildren()
      profiles.forEach { add(ProfileSelectorProfile(it)) }
      // Checked only if every profile is marked to add; with no profiles, all() returns true, so
      // the node starts checked.
      isChecked = profiles.all { it.isAdd.get() }
    }
  }

  class ProfileSelectorProfile(val profile: ProfilePackageManagerInfo) : ProfileSelectorNode() {
    init {
      isChecked = profile.isAdd.get()
    }

    override fun setChecked(checked: Boolean) {
      super.setChecked(checked)
      profile.isAdd.set(checked)
    }
  }

}
