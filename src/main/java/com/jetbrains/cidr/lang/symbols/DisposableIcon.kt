/*
 * Wraps a symbol's deferred icon so that a project-level service controls how long it lives.
 * create builds the deferred icon and registers the wrapper under IconDisposeService. Painting and
 * sizing always delegate to the icon currently held.
 */
package com.jetbrains.cidr.lang.symbols

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.IconManager
import com.intellij.util.ui.EmptyIcon
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import kotlin.jvm.JvmStatic

/**
 * A deferred symbol icon registered with the project's [IconDisposeService].
 * Once disposed, it is replaced by an empty icon.
 */
class DisposableIcon private constructor(private var icon: Icon) : Icon, Disposable {

  companion object {
    @JvmStatic
    fun create(symbol: OCSymbol, project: Project): DisposableIcon {
      // The deferred icon starts from the symbol's base icon, and computeFullIconNow with this
      // project supplies the full one.
      val deferredIcon = IconManager.getInstance().createDeferredIcon(symbol.baseIcon, symbol) {
        it.computeFullIconNow(null, project)
      }
      val icon = DisposableIcon(deferredIcon)
      // Disposing the project's IconDisposeService therefore disposes this wrapper too.
      Disposer.register(
        project.service<IconDisposeService>(),
        icon
      )
      return icon
    }
  }

  override fun dispose() {
    // After disposal, the wrapper reports width 0 and height 0 and paints nothing.
    icon = EmptyIcon.create(0)
  }

  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
    icon.paintIcon(c, g, x, y)
  }

  override fun getIconWidth(): Int = icon.iconWidth

  override fun getIconHeight(): Int = icon.iconHeight
}
