/*
 * Checks the wizard-files formatter registered under the cidr.lang.projectWizardFilesFormatter
 * extension point. It must send sources to the backend formatterModel only after the C++ project
 * model reports loaded. A stub doFormatText records each request and answers with fixed formatted
 * text. This lets the test see both that the request named the file and that the answer replaced
 * the document's text.
 */
package com.jetbrains.cidr.radler.format

import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.formatting.CidrProjectWizardFilesFormatter
import com.jetbrains.rider.cpp.fileType.CppFileType
import com.jetbrains.rider.model.RdStringRange
import com.jetbrains.rider.model.cppProjectModel
import com.jetbrains.rider.model.formatterModel
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RadProjectWizardFormatterTest {
  @Test
  fun `a wizard's source is formatted by the backend once the project model loads`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // single() fails the test unless exactly one formatter is registered for that extension point.
    val formatter = ExtensionPointName.create<CidrProjectWizardFilesFormatter>("cidr.lang.projectWizardFilesFormatter").extensionList.single()
    val source = LightVirtualFile("main.cpp", CppFileType, "int  main(){}\n")
    val requests = mutableListOf<RdStringRange>()
    project.solution.formatterModel.doFormatText.set { requests.add(it); "int main() {}\n" }

    formatter.reformatProjectFiles(mutableListOf(source), project)
    assertTrue(requests.isEmpty(), "nothing is sent before the project model has loaded")
    // The assertions after this line run with no wait, so they expect the held request to go out
    // as soon as loaded turns true.
    project.solution.cppProjectModel.loaded.set(true)

    assertEquals(source.path, requests.single().filePath)
    assertEquals("int main() {}\n", FileDocumentManager.getInstance().getDocument(source)!!.text)
  }
}
