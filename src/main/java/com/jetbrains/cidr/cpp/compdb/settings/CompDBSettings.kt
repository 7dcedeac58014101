/*
 * Project-level compilation-database settings service that persists linked project settings and
 * publishes on CompDBSettingsListener.TOPIC. Each subscriber is wrapped in
 * CompDBDelegatingSettingsAdapter, so a generic listener can join the topic. checkSettings uses
 * CompDBLocalSettings to find toolchain changes and publishes them.
 */
package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

@State(name = "CompDBSettings")
class CompDBSettings(project: Project) :
    AbstractExternalSystemSettings<CompDBSettings, CompDBProjectSettings, CompDBSettingsListener>(
        CompDBSettingsListener.TOPIC, project), PersistentStateComponent<CompDBSettingsState> {

  /**
   * With no parent disposable, the project bounds the subscription's lifetime.
   */
  override fun subscribe(listener: ExternalSystemSettingsListener<CompDBProjectSettings>) {
    doSubscribe(CompDBDelegatingSettingsAdapter(listener), getProject())
  }

  override fun subscribe(listener: ExternalSystemSettingsListener<CompDBProjectSettings>, parentDisposable: Disposable) {
    doSubscribe(CompDBDelegatingSettingsAdapter(listener), parentDisposable)
  }

  override fun copyExtraSettingsFrom(settings: CompDBSettings) {
    // do nothing
  }

  /**
   * The old and current project settings are not compared; only the local toolchain names are. For
   * example, if the recorded old name is "gcc" and the current one is "clang", it publishes
   * ("gcc", "clang"). Right after loadState both names match, so nothing is sent.
   */
  override fun checkSettings(old: CompDBProjectSettings, current: CompDBProjectSettings) {
    val localSettings = CompDBLocalSettings.getInstance(project)
    val oldToolchainName = localSettings.getOldToolchainName().get()
    if (localSettings.toolchainName != oldToolchainName) {
      publisher.onToolchainChanged(oldToolchainName, localSettings.toolchainName)
    }
  }

  /**
   * Builds a new state object on each call and lets the base class fill it.
   */
  override fun getState(): CompDBSettingsState? =
      CompDBSettingsState().also(this::fillState)


  override fun loadState(state: CompDBSettingsState) {
    super.loadState(state)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CompDBSettings = ServiceManager.getService<CompDBSettings>(project, CompDBSettings::class.java)

    @JvmStatic
    fun `default`(): CompDBSettings {
      // Returns the service of the default project, the template for new projects, not the
      // settings of any open project.
      val project = ProjectManager.getInstance().defaultProject
      return getInstance(project)
    }
  }
}
