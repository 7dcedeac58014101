/*
 * Opens a single C/C++ source file as a project, either reusing a project already open in the
 * file's directory or opening a new one that carries an OpenSpec with the file name. Once the
 * project has opened, the file is shown in an editor and a listener waits for symbol building to
 * finish. At that point a pooled thread looks for a run configuration that matches the file. It
 * selects that configuration if one exists, or creates one through CreateAction when the file has
 * an entry point. The shared helper decides which files are supported and does the actual opening.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.Location
import com.intellij.execution.PsiLocation
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.CreateAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.execution.OCTargetConfigurationHelper
import com.jetbrains.cidr.lang.symbols.symtable.building.OCSymbolBuildingListener
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicBoolean

class CppFileProjectOpenProcessor : CidrProjectOpenProcessor(HELPER) {

  data class OpenSpec(val fileName: String)

  private val name = CLionRunFileBundle.message("clion.run.file.open.processor.name")

  override fun getName(): String = name

  override fun doOpenProject(
    virtualFile: VirtualFile,
    projectToClose: Project?,
    forceOpenInNewFrame: Boolean
  ): Project? {
    // Returning null here means no project was opened for this file.
    if (!HELPER.isSupportedFile(virtualFile)) {
      return null
    }
    // The file's parent directory becomes the project base, so a directory would be the wrong
    // input here.
    LOG.assertTrue(!virtualFile.isDirectory)
    val baseDir = virtualFile.getParent()

    // If neither reusing nor opening a project succeeds, the method returns null and no startup
    // work is scheduled.
    return HELPER.openExistingProjectInDirectory(baseDir, projectToClose, forceOpenInNewFrame).let { proj ->
      if (proj != null) {
        proj
      } else {
        val spec = OpenSpec(virtualFile.name)
        HELPER.openProject(virtualFile, projectToClose, forceOpenInNewFrame, spec) ?: return null
      }
    }.also { projHolder ->
      StartupManager.getInstance(projHolder).runAfterOpened {
        // Editor work must run on the EDT; the disposed check covers a project closed before this
        // runs.
        runInEdt {
          if (!projHolder.isDisposed) {
            FileEditorManager.getInstance(projHolder).openFile(virtualFile, true)
          }
        }
        val workspace = projHolder.service<CppFileWorkspace>()
        // Because it is a child of the workspace service, the bus connection is also dropped when
        // that service is disposed.
        val disposable = Disposer.newDisposable(workspace)
        val started = AtomicBoolean(false)
        // Once symbols are built, set up the run configuration and stop listening
        projHolder.messageBus.connect(disposable)
            .subscribe(OCSymbolBuildingListener.TOPIC, object : OCSymbolBuildingListener {
              override fun symbolBuildingFinished(project: Project) {
                // The bus listener is called on the thread that finishes symbol building, so the
                // blocking read and configuration work are moved to a pooled thread; only the
                // first event starts that work, and disposing afterwards disconnects the listener,
                // so the configuration is set up once.
                if (!started.compareAndSet(false, true)) return
                ApplicationManager.getApplication().executeOnPooledThread {
                  createOrSelectCppFileRunConfiguration(project, virtualFile)
                  Disposer.dispose(disposable)
                }
              }
            })
      }
    }
  }

  internal fun createOrSelectCppFileRunConfiguration(project: Project, virtualFile: VirtualFile) {
    // runBlocking holds the pooled thread until smartReadAction, which waits for indexing to
    // finish, returns the file's location and whether it has an entry point.
    val (location, hasEntryPoint) = runBlocking {
      smartReadAction(project) {
        val file = PsiManager.getInstance(project).findFile(virtualFile)
        val location = PsiLocation.fromPsiElement(file)
        val hasMain = OCTargetConfigurationHelper.hasEntryPoint(file)
        // When no entry point is found, the file's top-level PSI children are logged for
        // diagnosis.
        if (!hasMain && file != null) {
          LOG.info(file.children.joinToString { it.toString() })
        }
        (location to hasMain)
      }
    }

    // The flag lets the C++ file producer accept this context, and the location ties the lookup to
    // the whole PSI file.
    val context = SimpleDataContext.builder()
      .add(CppFileTargetRunConfigurationProducer.ALLOW_CPP_FILE_CONFIGURATION, true)
      .add(Location.DATA_KEY, location)
      .add(CommonDataKeys.PROJECT, project)
      .build()
    val configurationContext = ConfigurationContext.getFromContext(context, "unknown")
    val existingRunConfiguration = runReadAction {
      configurationContext.findExisting()
    }
    // There are three outcomes: with no existing configuration and an entry point, one is created
    // on the EDT; with an existing configuration, it is selected; with neither, nothing changes.
    if (existingRunConfiguration == null && hasEntryPoint) {
      val action = CreateAction()
      val event = AnActionEvent.createFromAnAction(action, null, "unknown", context)
      runInEdt {
        action.actionPerformed(event)
      }
    } else if (existingRunConfiguration != null) {
      RunManager.getInstance(project).selectedConfiguration = existingRunConfiguration
    }
  }

  companion object {

    val OPENED_KEY: Key<OpenSpec> = Key.create("CPP_FILE_PROCESSOR_OPENED")

    internal val LOG = Logger.getInstance(CppFileProjectOpenProcessor::class.java)

    /**
     * The same helper instance is passed to the superclass constructor and used by doOpenProject.
     */
    private val HELPER: CppFileProjectOpenHelper = CppFileProjectOpenHelper()
  }

}
