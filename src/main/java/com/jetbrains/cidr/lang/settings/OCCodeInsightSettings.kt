/*
 * Stores one application-wide code insight flag, persisted in editor.codeinsight.xml. getState
 * hands the platform this object itself, and loadState copies the loaded fields into it, so the
 * instance from getInstance stays the one in use.
 */
package com.jetbrains.cidr.lang.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

/**
 * Code insight settings of C/C++: whether completion also offers symbols that need an import.
 */
@State(name = "OCCodeInsightSettings", storages = [Storage("editor.codeinsight.xml")])
class OCCodeInsightSettings : PersistentStateComponent<OCCodeInsightSettings> {
  /**
   * True when nothing has been stored yet.
   */
  @JvmField var ALLOW_IMPORT_IN_COMPLETION: Boolean = true

  override fun getState(): OCCodeInsightSettings = this

  override fun loadState(state: OCCodeInsightSettings) {
    XmlSerializerUtil.copyBean(state, this)
  }

  companion object {
    @JvmStatic
    fun getInstance(): OCCodeInsightSettings =
      ApplicationManager.getApplication().getService(OCCodeInsightSettings::class.java)
  }
}
