// Stand-in for the host platform's inlay hints ChangeListener: told when a provider's settings change in its settings page.
package com.intellij.codeInsight.hints

interface ChangeListener {
  fun settingsChanged()
}
