// Stand-in for the host platform's plugin info detector: which plug-in a class comes from.
@file:JvmName("PluginInfoDetectorKt")

package com.intellij.internal.statistic.utils

/** Where a class comes from: the platform and the maker's own code, or a third party. */
class PluginInfo(val id: String?, private val developedByMaker: Boolean) {
  fun isDevelopedByJetBrains(): Boolean = developedByMaker
}

/** The host reads the vendor of the plug-in that loaded the class; here the class's package tells it. */
fun getPluginInfo(aClass: Class<*>): PluginInfo {
  val name = aClass.name
  return PluginInfo(aClass.`package`?.name, name.startsWith("com.intellij.") || name.startsWith("com.jetbrains."))
}
