package com.jetbrains.cidr.radler.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

/**
 * How completion offers an item that needs an import: by an #include directive or by a module
 * import. The text is what the settings combo box shows.
 */
enum class RadImportCompletionItemBehavior(private val text: String) {
  INCLUDE("Add #include"),
  IMPORT("Add import");

  override fun toString(): String = text
}

/**
 * The engine's own C++ completion options, kept with the editor's code insight settings.
 */
@State(name = "RadCodeCompletionExtraSettings", storages = [Storage("editor.codeinsight.xml")])
class RadCodeCompletionExtraSettings : PersistentStateComponent<RadCodeCompletionExtraSettings> {
  var behaviorOfImportItems: RadImportCompletionItemBehavior = RadImportCompletionItemBehavior.INCLUDE
  var showFreeFunctionsInMemberCompletion: Boolean = true

  override fun getState(): RadCodeCompletionExtraSettings = this

  override fun loadState(state: RadCodeCompletionExtraSettings) {
    XmlSerializerUtil.copyBean(state, this)
  }

  companion object {
    @JvmStatic
    fun getInstance(): RadCodeCompletionExtraSettings =
      ApplicationManager.getApplication().getService(RadCodeCompletionExtraSettings::class.java)
  }
}
