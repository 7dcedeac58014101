// Stand-in for the host platform's WSL path browser: there is no WSL here, so nothing is chosen.
@file:JvmName("BrowseWslPathKt")

package com.intellij.execution.wsl.ui

import com.intellij.execution.wsl.WSLDistribution
import com.intellij.ui.TextAccessor
import java.awt.Component

fun browseWslPath(accessor: TextAccessor, distro: WSLDistribution, parent: Component) {
}
