// Stand-in for the host platform's TargetPresentation: how a navigation or documentation target is shown.
package com.intellij.navigation

import javax.swing.Icon

interface TargetPresentation {
  val presentableText: String
  val icon: Icon?
  val locationText: String?

  class Builder internal constructor(private val presentableText: String) {
    private var icon: Icon? = null
    private var locationText: String? = null

    // Changes this builder and returns it, where the platform's builder returns a changed copy, so
    // a builder shared here sees every later call.
    fun icon(icon: Icon?): Builder = apply { this.icon = icon }

    fun locationText(text: String?): Builder = apply { locationText = text }

    fun presentation(): TargetPresentation {
      val text = presentableText
      val i = icon
      val location = locationText
      return object : TargetPresentation {
        override val presentableText: String = text
        override val icon: Icon? = i
        override val locationText: String? = location
      }
    }
  }

  companion object {
    @JvmStatic
    fun builder(presentableText: String): Builder = Builder(presentableText)
  }
}
