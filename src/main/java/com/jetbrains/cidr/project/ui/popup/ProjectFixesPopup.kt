package com.jetbrains.cidr.project.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.util.NlsActions

/**
 * Builds the groups the project fixes popup shows.
 */
object ProjectFixesPopup {
  /**
   * Groups [actions] under [text]; a [popup] group opens as a submenu. With [hideIfEmpty], the
   * group is hidden when it holds no action.
   */
  @JvmStatic
  fun createActionGroup(actions: List<AnAction>, popup: Boolean, @NlsActions.ActionText text: String, hideIfEmpty: Boolean): ActionGroup {
    val group = DefaultActionGroup(text, popup)
    group.addAll(actions)
    group.templatePresentation.isHideGroupIfEmpty = hideIfEmpty
    return group
  }
}
