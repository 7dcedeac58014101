/*
 * Specializes the experimental UI settings page only to return its own explore-new-UI address.
 */
package com.intellij.clion.ide

import com.intellij.ui.ExperimentalUIConfigurable

class CLionExperimentalUIConfigurable : ExperimentalUIConfigurable() {
  override fun getExploreNewUiUrl(): String {
    // Format puts the product path segment into the single %s slot.
    return java.lang.String.format("https://www.vendor.example/%s/new-ui/?utm_source=product&utm_medium=link&utm_campaign=new_ui_release", "clion")
  }
}
