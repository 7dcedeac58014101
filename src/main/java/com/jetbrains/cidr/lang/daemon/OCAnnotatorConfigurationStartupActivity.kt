/*
 * Registers, per opened project, a listener for inspection-profile changes on the project message
 * bus, so annotator results are refreshed when the profile changes.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.profile.ProfileChangeAdapter

internal class OCAnnotatorConfigurationStartupActivity : StartupActivity {
  override fun runActivity(project: Project) {
    val messageBusConnection = project.messageBus.connect()
    messageBusConnection.subscribe<ProfileChangeAdapter>(ProfileChangeAdapter.TOPIC, OCAnnotatorProfileChangeListener(project))
  }
}
