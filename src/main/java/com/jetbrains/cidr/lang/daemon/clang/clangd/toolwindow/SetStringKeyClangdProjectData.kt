/*
 * Edits a string kept in project user data under a fixed key, mapping an absent value to empty
 * text and back.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.text.nullize
import javax.swing.Icon

internal open class SetStringKeyClangdProjectData(
  val key: Key<String>,
  @NlsSafe actionText: String,
  actionIcon: Icon,
  @NlsSafe dialogMessage: String,
  @NlsSafe dialogTitle: String) : SetClangdProjectData<String>(actionText, actionIcon, dialogMessage, dialogTitle) {
  /**
   * An absent value reads as "", so the dialog starts blank and the button shows unselected.
   */
  override fun getValue(project: Project, dc: DataContext): String = StringUtil.notNullize(project.getUserData(key))

  override fun setValue(project: Project, dc: DataContext, text: String) {
    // Empty text is stored as null, which removes the entry, so it reads back as "" again.
    project.putUserData(key, text.nullize())
  }
}
