/*
 * With no CMake model loaded, CLionTemplatePropertiesProvider must fill the project-name template
 * property with the IDE project's name.
 */
package com.jetbrains.cidr.cpp.actions.newFile

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileHelperUtil
import com.jetbrains.cidr.lang.actions.newFile.newFileContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Properties

class CLionTemplatePropertiesProviderTest {
  @Test
  fun `without a CMake model the IDE project name fills the template`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val properties = Properties()

    // newFileContext returns a pair, and only its first element is the context the provider takes.
    CLionTemplatePropertiesProvider().fillProperties(newFileContext(project, dir).first, properties)

    assertEquals(project.name, properties.getProperty(OCNewFileHelperUtil.PROJECT_NAME_PROPERTY))
  }
}
