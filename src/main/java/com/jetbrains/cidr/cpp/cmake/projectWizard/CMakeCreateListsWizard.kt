/*
 * Shows a one-step dialog that creates a CMake project in the import directory, then links it and
 * opens its CMakeLists.txt. runWizard prepares the step's directories and shows the dialog
 * modally. On OK, tryFinish asks the step to create the project, and the dialog closes only if
 * that succeeds. Once it has closed with OK, doRunWizard runs in the workspace coroutine scope: it
 * refreshes the directory, finds CMakeLists.txt, links the project, and then reformats and opens
 * the file on the EDT.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard

import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.ide.wizard.AbstractWizard
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrProjectApplicationVersion
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

class CMakeCreateListsWizard(private val myImportDir: VirtualFile, private val myProject: Project) :
  AbstractWizard<CMakeCreateListsStepAdapter>(CLionCMakeBundle.message("action.CMake.CreateLists.text"), myProject) {
  private val myHelpId = "CMakeCreateLists"
  private val myStep: CMakeCreateListsStepAdapter

  init {
    // The lambda passed to the step calls updateButtons, which re-runs canFinish (the step's
    // validate) each time the step invokes it.
    myStep = CMakeCreateListsStepAdapter(getDisposable()) { updateButtons() }
    addStep(myStep)
    // This is called after addStep, so the dialog is built with the single step already
    // registered.
    init()
  }

  /**
   * An IOException is logged and shown as error text, and the next button is disabled. Returning
   * false keeps the dialog open. Other exceptions propagate.
   */
  private fun tryFinish(): Boolean {
    return try {
      myStep.createProject()
      true
    }
    catch (e: IOException) {
      CPPLog.LOG.warn(e)
      setErrorText(CLionCMakeBundle.message("cmake.lists.creation.fail"))
      nextButton.isEnabled = false
      false
    }
  }

  override fun getHelpID(): String {
    return myHelpId
  }

  override fun canFinish(): Boolean {
    return myStep.validate()
  }

  override fun doOKAction() {
    if (tryFinish()) super.doOKAction()
  }

  fun runWizard() {
    myStep.prepareDirectories(myImportDir)
    show()
    // This work is launched in the workspace scope rather than tied to the dialog, so it runs
    // after the dialog has been disposed.
    if (exitCode == OK_EXIT_CODE) {
      CMakeWorkspace.getInstance(myProject).coroutineScope.launch {
        doRunWizard()
      }
    }
  }

  private suspend fun doRunWizard() {

    CidrProjectApplicationVersion.getInstance(myProject).initializeApplicationInfo()

    // The directory is refreshed so that the file the step just wrote is visible to findChild
    // below.
    CLionProjectWizardUtils.refreshProjectDir(myImportDir)

    val makeFile = readAction { myImportDir.findChild("CMakeLists.txt") }
    // Failing this assertion does not stop execution. A null file instead fails at the !! on the
    // EDT, after linking has already happened.
    CPPLog.LOG.assertTrue(makeFile != null)

    CMakeWorkspace.getInstance(myProject).linkCMakeProject(VfsUtilCore.virtualToIoFile(myImportDir))

    // Reformatting and navigation run on the EDT, and navigate(false) opens the file without
    // requesting focus.
    withContext(Dispatchers.EDT) {
      CLionProjectWizardUtils.reformatProjectFiles(myProject, makeFile)
      PsiNavigationSupport.getInstance().createNavigatable(myProject, makeFile!!, -1).navigate(false)
    }
  }
}
