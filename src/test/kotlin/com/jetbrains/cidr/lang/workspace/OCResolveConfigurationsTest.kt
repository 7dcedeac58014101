/*
 * Checks the order in which a resolve configuration is preselected. The one chosen in
 * OCResolveContextSettings wins; failing that, the run configuration's pick is used; failing both,
 * the least configuration comes back flagged as not preselected. It also checks that
 * RunConfigurationBasedChooser returns null when the run configuration's pick lies outside the
 * given slice.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class OCResolveConfigurationsTest {
  @Test
  fun `the choosers preselect the configuration picked in the settings, else the one of the run configuration`(@TempDir dir: Path) {
    // Plugin descriptors are loaded from the test class loader before the application starts.
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = OCWorkspaceImpl.getInstanceImpl(project)
    val model = workspace.getModifiableModel("test", true)
    model.addConfiguration("debug", "Debug")
    model.addConfiguration("release", "Release")
    model.preCommit()
    model.commit()
    val debug = workspace.getConfigurationById("debug")!!
    val release = workspace.getConfigurationById("release")!!

    // with none preselected, the least is the suitable one
    assertEquals(debug to false, OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, null).let { it.first to it.second })

    project.service<OCWorkspaceRunConfigurationListener>().selectedResolveConfigurationChanged(release)
    // With no settings choice, the run configuration's pick, release, is returned.
    assertEquals(release, OCResolveConfigurations.findPreselectedOrAnyConfiguration(project))
    // Outside the given configurations the run configuration's choice is not taken as it is.
    assertNull(RunConfigurationBasedChooser().selectPreselectedResolveConfiguration(project, OCResolveConfigurationSlice.of(listOf(debug)), null))

    // The settings choice is made after the run configuration picked release, so the debug result
    // below shows that settings take precedence.
    OCResolveContextSettings.getInstance(project).setSelectedConfiguration(debug)
    val (chosen, preselected) = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, null).let { it.first to it.second }
    assertEquals(debug, chosen)
    assertEquals(true, preselected)
  }
}
