package com.jetbrains.cidr

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Tells which plugin a class that locates bundled files belongs to, so its files are looked up in that plugin's folder.
 */
interface CidrPluginPathMapper {
  /** The id of the plugin [clazz] belongs to, null when this mapper does not know the class. */
  fun getPluginId(clazz: Class<*>): String?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CidrPluginPathMapper> = ExtensionPointName.create("cidr.pluginPathMapper")

    /** The id the registered mappers give for [clazz], null when none knows it. */
    @JvmStatic
    fun findPluginId(clazz: Class<*>): String? = EP_NAME.extensionList.firstNotNullOfOrNull { it.getPluginId(clazz) }
  }
}
