/*
 * Checks the New Qt UI Class action end to end. The test sets up the action's dialog the way the
 * user interface would: selected directory, generic controls, then the action state holding the
 * project and the dialog. It then types a class name, runs the checks and creates the files. The
 * three files are named after the lower-cased class, and the test checks their names and their
 * contents.
 */
package com.jetbrains.cidr.lang.actions.newFile

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.ui.FormBuilder
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CPPQtUiClassActionTest {
  @Test
  fun `a Qt UI class makes a C++ source, a header and a form named after the lower-cased class`(@TempDir dir: Path) {
    // Loads plugin descriptors through the test's class loader before the application starts.
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Only the PSI directory is needed; the data context is ignored.
    val (psiDir, _) = newFileContext(project, dir)
    @Suppress("UNCHECKED_CAST")
    val action = ActionManager.getInstance().getAction("CLion.NewQtUiClass")
      as OCNewFileWithSelectedExtensionAction<OCNewFileWithSelectedExtensionAction.CreateFileDialog>

    val peer = action.createDialog("")
    peer.setSelectedDir(psiDir)
    peer.fillGenericControls(FormBuilder.createFormBuilder())
    // The action state pairs the project with this dialog before createFiles is called.
    action.myState = OCNewFileActionBase.DisposableState(project, peer)
    peer.myNameField.text = "My Widget"
    // A space makes the name fail the check.
    assertFalse(peer.checkCanDoOKAction(), "the class name must be an identifier")
    peer.myNameField.text = "MyWidget"
    assertTrue(peer.checkCanDoOKAction())
    // Creates the files in the dialog's selected directory, with no data context or parent
    // directory passed.
    action.createFiles(project, null, null)

    val names = action.getNewFileNames("MyWidget")
    // The source file's extension resolves to a C++ language kind.
    assertTrue(OCLanguageKindCalculator.calculateMinimalKindByExtension(project, names.sourceName!!)!!.isCpp)
    // the source takes the project's first C++ extension pair, cpp/h
    assertEquals(listOf("mywidget.cpp", "mywidget.h", "mywidget.ui"), names.allNames)
    val source = Files.readString(dir.resolve(names.sourceName!!))
    // The source includes its own header first, then the ui_ header for the form.
    assertTrue(source.startsWith("#include \"mywidget.h\"\n#include \"ui_mywidget.h\"\n"), source)
    assertTrue("class MyWidget : public QWidget {" in Files.readString(dir.resolve("mywidget.h")))
    assertTrue("<widget class=\"QWidget\" name=\"MyWidget\">" in Files.readString(dir.resolve("mywidget.ui")))
  }
}
