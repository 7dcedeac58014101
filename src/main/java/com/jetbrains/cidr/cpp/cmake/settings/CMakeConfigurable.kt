package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.ui.SimpleListCellRenderer
import com.jetbrains.cidr.cpp.CLionCMakeBundle.message
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.suggestNextName
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable
import java.awt.BorderLayout
import java.io.File
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

/**
 * The CMake settings page of a project: the list of its profiles beside the page of the selected
 * one. reset() makes a page for each profile of [CMakeSettings]; apply() applies every page and
 * stores their profiles, in list order, back into the settings.
 */
open class CMakeConfigurable(private val project: Project) : SearchableConfigurable, Disposable {
  protected val myWholePanel: JPanel = JPanel(BorderLayout())
  private val profilesModel = DefaultListModel<CMakeProfileConfigurable>()
  private val profilesList = JList(profilesModel)
  private val detailsPanel = JPanel(BorderLayout())

  /** The pages of the profiles, in list order. */
  val profileConfigurables: List<CMakeProfileConfigurable>
    get() = (0 until profilesModel.size()).map { profilesModel.getElementAt(it) }

  private val settings: CMakeSettings
    get() = CMakeSettings.getInstance(project)

  override fun getId(): String = ID

  override fun getDisplayName(): String = message("cmake.settings.configurable.name")

  override fun createComponent(): JComponent {
    if (myWholePanel.componentCount == 0) {
      profilesList.selectionMode = ListSelectionModel.SINGLE_SELECTION
      profilesList.cellRenderer = SimpleListCellRenderer.create("") { it.displayName }
      profilesList.addListSelectionListener { showSelected() }
      val buttons = JPanel()
      buttons.add(JButton(message("cmake.settings.profiles.add")).apply { addActionListener { addNewProfile() } })
      buttons.add(JButton(message("cmake.settings.profiles.remove")).apply { addActionListener { removeSelectedProfile() } })
      buttons.add(JButton(message("cmake.settings.profiles.copy")).apply { addActionListener { copySelectedProfile() } })
      val listPanel = JPanel(BorderLayout())
      listPanel.add(buttons, BorderLayout.NORTH)
      listPanel.add(JScrollPane(profilesList), BorderLayout.CENTER)
      myWholePanel.add(listPanel, BorderLayout.WEST)
      myWholePanel.add(detailsPanel, BorderLayout.CENTER)
      reset()
    }
    return myWholePanel
  }

  override fun isModified(): Boolean {
    val profiles = settings.profiles
    return profiles.size != profilesModel.size() || profileConfigurables.zip(profiles).any { (page, profile) -> page.isModified(profile) }
  }

  /** Applies every page first (an invalid page stops it); two profiles of one name are refused. */
  override fun apply() {
    val pages = profileConfigurables
    pages.forEach { it.apply() }
    pages.groupBy { it.profile.name }.entries.firstOrNull { it.value.size > 1 }?.let {
      throw ConfigurationException(message("cmake.settings.profiles.duplicate.name", it.key))
    }
    settings.profiles = pages.map { it.profile }
  }

  override fun reset() {
    profileConfigurables.forEach { Disposer.dispose(it) }
    profilesModel.clear()
    settings.profiles.forEach { addProfile(it) }
    updateGenerationDirHints()
    if (!profilesModel.isEmpty) profilesList.selectedIndex = 0
  }

  override fun disposeUIResources() {
    Disposer.dispose(this)
  }

  override fun dispose() {
    profilesModel.clear()
  }

  /** Adds a page for [profile] at the end of the list. */
  fun addProfile(profile: CMakeSettings.Profile): CMakeProfileConfigurable {
    val page = CMakeProfileConfigurable(project, profile, this) { profilesList.repaint() }
    page.reset()
    profilesModel.addElement(page)
    return page
  }

  private fun addNewProfile() {
    val page = addProfile(CMakeSettings.Profile(selectNextProfileName(CMakeSettings.getEffectiveProfileName(null, null, null), "")))
    profilesList.setSelectedValue(page, true)
    updateGenerationDirHints()
  }

  private fun copySelectedProfile() {
    val selected = profilesList.selectedValue ?: return
    // a name free among the profiles' names as edited now (one typed before the copy too)
    val names = profileConfigurables.mapTo(mutableListOf()) { it.name }
    val copy = selected.uiProfile.let { it.withName(suggestNextName(it.name, names)).withDisplayName(suggestNextName(it.name, names)) }
    profilesList.setSelectedValue(addProfile(copy), true)
    updateGenerationDirHints()
  }

  private fun removeSelectedProfile() {
    val selected = profilesList.selectedValue ?: return
    profilesModel.removeElement(selected)
    Disposer.dispose(selected)
    if (!profilesModel.isEmpty) profilesList.selectedIndex = 0 else showSelected()
    updateGenerationDirHints()
  }

  private fun showSelected() {
    detailsPanel.removeAll()
    profilesList.selectedValue?.let { detailsPanel.add(it.createOptionsPanel(), BorderLayout.CENTER) }
    detailsPanel.revalidate()
    detailsPanel.repaint()
  }

  /** The position of a page in the list; -1 when it is not listed. */
  fun getProfileIndex(configurable: CMakeProfileConfigurable): Int = profilesModel.indexOf(configurable)

  /** The directory the page's profile is generated in, as it is now edited. */
  fun getEffectiveGenerationDir(configurable: CMakeProfileConfigurable): File =
    CMakeWorkspace.getInstance(project).getEffectiveProfileGenerationDirs(listOf(Pair.create(configurable.name, configurable.generationDir))).single()

  /** Shows each page the build directory its profile gets when none is given. */
  fun updateGenerationDirHints() {
    val workspace = CMakeWorkspace.getInstance(project)
    if (!workspace.isLinked) return
    profileConfigurables.forEach { page ->
      page.updateGenerationDirHint(workspace.getEffectiveProfileGenerationDirs(listOf(Pair.create(page.name, null))).single().path)
    }
  }

  /**
   * [name] when no other profile has it, else the next free "name (n)"; [currentName] is the name
   * the asking profile has now, and counts once as free.
   */
  fun selectNextProfileName(name: String, currentName: String): String {
    val names = profileConfigurables.flatMap { setOf(it.profile.name, it.name) }.toMutableList()
    names.remove(currentName)
    return suggestNextName(name, names)
  }

  /** Opens the toolchains settings with the named toolchain selected. */
  open fun showToolchainsSettings(panel: DialogPanel, toolchainName: String?) {
    val toolchains = CPPToolchainsConfigurable()
    ShowSettingsUtil.getInstance().editConfigurable(project, toolchains, Runnable { toolchains.setSelectedToolchain(toolchainName) })
  }

  /** The toolchain combo box of the profile pages. */
  open fun getToolchainsCombobox(): CPPToolchainsComboBox = CPPToolchainsComboBox()

  companion object {
    const val ID: String = "CMakeSettings"
  }
}
