/*
 * Shared 16-pixel status icons, and a mapping from a toolchain check status to an icon and message
 * pair for display.
 */
package com.jetbrains.cidr.cpp.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.Pair
import com.intellij.util.ui.CenteredIcon
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.cidr.toolchains.CidrToolsUtil
import javax.swing.Icon

/**
 * Blank icon of the same size, for rows that show no status.
 */
val NO_ICON: Icon = EmptyIcon.ICON_16!!

/**
 * Centres the OK icon in a 16 by 16 box so it lines up with the other status icons.
 */
val OK_ICON = CenteredIcon(AllIcons.General.InspectionsOK, 16, 16, false)

val ERROR_ICON: Icon = AllIcons.General.Error

val WARNING_ICON: Icon = AllIcons.General.BalloonWarning

fun toUIStatus(status: CidrToolsUtil.Status): Pair<javax.swing.Icon, String> {
    return when (status.code) {
        CidrToolsUtil.StatusCode.OK -> {
            val icon: javax.swing.Icon = OK_ICON
            Pair(icon, status.message)
        }
        CidrToolsUtil.StatusCode.WARNING ->
            Pair(WARNING_ICON, status.message)
        else ->
            Pair(ERROR_ICON, status.message)
    }
}
