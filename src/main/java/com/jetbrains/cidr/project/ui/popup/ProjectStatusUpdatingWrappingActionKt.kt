/*
 * Wraps any action so project status refreshes after it runs; the label defaults to its current
 * template text.
 */
@file:JvmName("ProjectStatusUpdatingWrappingActionKt")

package com.jetbrains.cidr.project.ui.popup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.NlsActions

fun AnAction.asProjectStatusUpdatingAction(@NlsActions.ActionText text: String? = templateText): AnAction = ProjectStatusUpdatingWrappingAction(this, text)
