/*
 * Registers Meson as a project type in the new-project wizard and holds the user's choices as
 * observable properties. The wizard gets its page from createStep, which receives this generator,
 * while createPeer returns only an empty settings object and panel. Language, target type and the
 * two standards live in four properties of one PropertyGraph rather than in the settings class,
 * which has no members. When the project is created, generateProject passes this generator and the
 * base directory on, so the creator receives the generator together with those properties.
 */
package com.jetbrains.cidr.meson.wizard.project

import com.intellij.clion.meson.icons.ClionMesonIcons as ClionMesonCoreIcons
import com.intellij.ide.util.projectWizard.AbstractNewProjectStep
import com.intellij.ide.util.projectWizard.CustomStepProjectGenerator
import com.intellij.openapi.module.Module
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.impl.welcomeScreen.AbstractActionWithPanel
import com.intellij.platform.DirectoryProjectGenerator
import com.intellij.platform.GeneratorPeerImpl
import com.intellij.platform.ProjectGeneratorPeer
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.CLionProjectGenerator
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.wizard.project.MesonProjectGenerator.MesonWizardProjectSettings

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

internal class MesonProjectGenerator :
  CLionProjectGenerator<MesonWizardProjectSettings>(),
  CustomStepProjectGenerator<MesonWizardProjectSettings> {
  /**
   * This class has no members and only fills the type parameter that the wizard interfaces
   * require.
   */
  class MesonWizardProjectSettings

  /**
   * All four properties below come from this one graph. They start as a C++ executable using
   * C++20, with C11 as the C standard.
   */
  private val propertyGraph = PropertyGraph()
  val languageProperty: GraphProperty<MesonProjectGeneratorLanguage> = propertyGraph.property(MesonProjectGeneratorLanguage.CPP)
  val typeProperty: GraphProperty<MesonProjectGeneratorType> = propertyGraph.property(MesonProjectGeneratorType.EXECUTABLE)
  val cppStandardProperty: GraphProperty<MesonProjectGeneratorCPPStandard> = propertyGraph.property(MesonProjectGeneratorCPPStandard.CPP20)
  val cStandardProperty: GraphProperty<MesonProjectGeneratorCStandard> = propertyGraph.property(MesonProjectGeneratorCStandard.C11)

  override fun getName(): String = MesonBundle.message("meson")

  override fun getLogo(): Icon = ClionMesonCoreIcons.Meson

  override fun getGroupName(): String {
    return MESON_GROUP_NAME
  }

  override fun getGroupDisplayName(): String {
    return MesonBundle.message("meson")
  }

  /**
   * No panel is returned here; the page built in createStep supplies the UI.
   */
  override fun getSettingsPanel(): JComponent? = null

  override fun getGroupOrder(): Int {
    return GroupOrders.MESON.order
  }

  override fun createPeer(): ProjectGeneratorPeer<MesonWizardProjectSettings> {
    return GeneratorPeerImpl(
      MesonWizardProjectSettings(), JPanel()
    )
  }

  override fun createStep(
    projectGenerator: DirectoryProjectGenerator<MesonWizardProjectSettings>?,
    callback: AbstractNewProjectStep.AbstractCallback<MesonWizardProjectSettings>?
  ): AbstractActionWithPanel {
    // The step gets both this instance and the projectGenerator argument, so it can reach the
    // property fields above.
    return MesonProjectGeneratorSettingsStep(this, projectGenerator, callback)
  }

  override fun generateProject(
    project: Project,
    baseDir: VirtualFile,
    settings: MesonWizardProjectSettings,
    module: Module
  ) {
    // The settings and module arguments are not passed on; the choices travel with this generator
    // instead.
    MesonProjectGeneratorProjectCreator.generateProject(
      project,
      this,
      baseDir
    )
  }
}
