// Stand-in for the host platform's inlay hints SettingsKey: names the stored settings of one inlay hints provider.
package com.intellij.codeInsight.hints

data class SettingsKey<T>(val id: String)
