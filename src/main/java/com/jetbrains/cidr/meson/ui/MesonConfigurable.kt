/*
 * Builds the Meson settings page as one tab per profile of each linked project, each tab backed by
 * a MesonProfileConfigurable. The pages list pairs each linked project's settings with its profile
 * pages and is rebuilt by reset, so isModified and apply work on whatever the last reset loaded.
 * apply replaces each project's profile list with the profiles its pages return, in tab order.
 */
package com.jetbrains.cidr.meson.ui

import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBTabbedPane
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettings
import java.awt.BorderLayout
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The Meson settings page of a project: a tab for each profile of each linked Meson project, with
 * that profile's page. apply() stores the profiles the pages hold back into the project's settings.
 */
class MesonConfigurable(private val project: Project) : SearchableConfigurable {
  private val wholePanel = JPanel(BorderLayout())
  private var pages: List<Pair<MesonProjectSettings, List<MesonProfileConfigurable>>> = emptyList()

  override fun getId(): String = ID

  override fun getDisplayName(): String = MesonBundle.message("meson")

  override fun createComponent(): JComponent {
    // The panel is filled only on the first call; later calls return it as the last reset left it.
    if (wholePanel.componentCount == 0) reset()
    return wholePanel
  }

  override fun isModified(): Boolean = pages.any { (_, profilePages) -> profilePages.any { it.isModified } }

  override fun apply() {
    for ((settings, profilePages) in pages) {
      profilePages.forEach { it.apply() }
      settings.profiles = profilePages.map { it.getProfile() }
    }
  }

  override fun reset() {
    // The previous pages are disposed before new ones are built from the current linked settings.
    disposePages()
    val linked = MesonSettings.getInstance(project).linkedProjectsSettings.toList()
    pages = linked.map { settings -> settings to settings.profiles.map { MesonProfileConfigurable(it, project) } }
    wholePanel.removeAll()
    if (pages.isEmpty()) {
      wholePanel.add(JLabel(MesonBundle.message("settings.no.linked.projects")), BorderLayout.NORTH)
      return
    }
    val tabs = JBTabbedPane()
    for ((settings, profilePages) in pages) {
      for (page in profilePages) {
        // With two or more linked projects the title adds the project's directory name, for
        // example "Debug (app)"; with one project it is just the profile name.
        val title = page.getProfile().name + if (linked.size > 1) " (${Path.of(settings.externalProjectPath).fileName})" else ""
        tabs.addTab(title, page.createComponent())
        page.reset()
      }
    }
    wholePanel.add(tabs, BorderLayout.CENTER)
  }

  override fun disposeUIResources() {
    disposePages()
    pages = emptyList()
    wholePanel.removeAll()
  }

  private fun disposePages() {
    pages.forEach { (_, profilePages) -> profilePages.forEach { Disposer.dispose(it) } }
  }

  companion object {
    const val ID: String = "MesonSettings"
  }
}
