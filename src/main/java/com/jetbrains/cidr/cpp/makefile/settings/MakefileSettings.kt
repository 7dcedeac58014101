/*
 * Holds the settings of each linked Makefile project; the platform saves them through getState and
 * loads them through loadState. Each listener that subscribes is wrapped in an object that is also
 * a MakefileSettingsListener, so it fits the settings topic.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.DelegatingExternalSystemSettingsListener
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.project.Project
import java.util.TreeSet

/**
 * The linked Makefile projects of a project.
 */
@State(name = "MakefileSettings")
class MakefileSettings(project: Project) :
  AbstractExternalSystemSettings<MakefileSettings, MakefileProjectSettings, MakefileSettingsListener>(MakefileSettingsListener.TOPIC, project),
  PersistentStateComponent<MakefileSettings.MyState> {

  /**
   * Without a disposable of its own, the subscription lasts as long as the project.
   */
  override fun subscribe(listener: ExternalSystemSettingsListener<MakefileProjectSettings>) {
    subscribe(listener, project)
  }

  override fun subscribe(listener: ExternalSystemSettingsListener<MakefileProjectSettings>, parentDisposable: Disposable) {
    // The wrapper passes every event on to the given listener, and the subscription is tied to
    // parentDisposable.
    doSubscribe(object : DelegatingExternalSystemSettingsListener<MakefileProjectSettings>(listener), MakefileSettingsListener {}, parentDisposable)
  }

  /**
   * Only linked project settings exist, so there is nothing more to copy or to check on a change.
   */
  override fun copyExtraSettingsFrom(settings: MakefileSettings) {
  }

  override fun checkSettings(old: MakefileProjectSettings, current: MakefileProjectSettings) {
  }

  /**
   * Builds a fresh state from the current linked projects on every save.
   */
  override fun getState(): MyState = MyState().also(this::fillState)

  override fun loadState(state: MyState) {
    super.loadState(state)
  }

  class MyState : AbstractExternalSystemSettings.State<MakefileProjectSettings> {
    /**
     * A TreeSet keeps the linked projects sorted, so they are always saved in the same order.
     */
    private var linkedProjectsSettings: MutableSet<MakefileProjectSettings> = TreeSet()

    override fun getLinkedExternalProjectsSettings(): MutableSet<MakefileProjectSettings> = linkedProjectsSettings

    override fun setLinkedExternalProjectsSettings(settings: MutableSet<MakefileProjectSettings>?) {
      // A null from stored data becomes an empty set, so the getter never returns null.
      linkedProjectsSettings = settings ?: TreeSet()
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): MakefileSettings = project.service()
  }
}
