package com.jetbrains.cidr.lang.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

/**
 * How Go to Definition picks among several candidates: by the smart lookup, and whether it takes
 * the file's imports, the qualifiers written at the reference and the declaration into account.
 */
@State(name = "OCGotoDefinitionSettings", storages = [Storage("editor.xml")])
class OCGotoDefinitionSettings : PersistentStateComponent<OCGotoDefinitionSettings> {
  @JvmField var USE_SMART_LOOKUP: Boolean = true
  @JvmField var CONSIDER_IMPORTS: Boolean = true
  @JvmField var CONSIDER_QUALIFIERS: Boolean = true
  @JvmField var CONSIDER_DECLARATION: Boolean = true

  override fun getState(): OCGotoDefinitionSettings = this

  override fun loadState(state: OCGotoDefinitionSettings) {
    XmlSerializerUtil.copyBean(state, this)
  }

  companion object {
    @JvmStatic
    fun getInstance(): OCGotoDefinitionSettings =
      ApplicationManager.getApplication().getService(OCGotoDefinitionSettings::class.java)
  }
}
