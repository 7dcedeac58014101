// Stand-in for the host platform's stroke icons: an icon drawn in outline in one color; without a renderer the icon itself.
package com.intellij.ui.icons

import java.awt.Color
import javax.swing.Icon

fun Icon.toStrokeIcon(resultColor: Color): Icon = this
