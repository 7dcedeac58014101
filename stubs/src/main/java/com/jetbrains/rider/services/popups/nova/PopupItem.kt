// Stand-in for the host's rider popup item: one row of a backend-driven popup list, with the text it shows.
package com.jetbrains.rider.services.popups.nova

class PopupItem(val displayName: DisplayName) {
  class DisplayName(val text: String)

  override fun toString(): String = displayName.text
}
