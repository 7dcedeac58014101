/*
 * Finds the ClangFormatSchemaChangeTracker startup activity through the loaded plugin descriptors
 * and runs it on a project. It then publishes a global colour scheme change and checks which files
 * lose their cached JSON object. PsiManager is replaced by a stub that hands out one proxy PsiFile
 * per virtual file, each with its own user-data map, so values stored under OBJECT_FOR_FILE_KEY
 * can be read back. Four files are seeded: two clang-format files open in editors, an open
 * settings.json, and a clang-format file under lib that is never opened.
 */
package com.jetbrains.clangFormat.schema

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.jsonSchema.impl.JsonCachedValues
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

/** A colour scheme change drops the cached JSON object of the clang-format files open in editors, and of no other file. */
class ClangFormatSchemaChangeTrackerTest {
  @Test
  fun `the scheme change clears the open clang-format files' cached objects only`(@TempDir dir: Path) {
    startApplication(emptyList())
    val projects = ProjectManager.getInstance() as ProjectManagerImpl
    val project = projects.openProject(dir)
    val fs = LocalFileSystem.getInstance()
    // Writes a one-line clang-format file, creating parent directories for nested paths, and
    // returns its virtual file.
    fun file(path: String): VirtualFile {
      Files.createDirectories(dir.resolve(path).parent)
      return fs.findFileByNioFile(Files.writeString(dir.resolve(path), "BasedOnStyle: LLVM\n"))!!
    }
    val open = file(".clang-format")
    val openOther = file("_clang-format")
    val settings = file("settings.json")
    val closed = file("lib/.clang-format")
    val psiFiles = HashMap<VirtualFile, PsiFile>()
    (project as ComponentManagerImpl).registerServiceInstance(PsiManager::class.java, object : PsiManager(project) {
      // getOrPut keeps one PsiFile per virtual file, so data set before the event is seen both by
      // the tracker and by the assertions.
      override fun findFile(file: VirtualFile): PsiFile = psiFiles.getOrPut(file) {
        val data = HashMap<Key<*>, Any?>()
        // User data lives in a plain map and equals and hashCode go by identity; every other call
        // returns null.
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { proxy, m, args ->
          when (m.name) {
            "getUserData" -> data[args[0] as Key<*>]
            "putUserData" -> { data[args[0] as Key<*>] = args[1]; null }
            "getVirtualFile" -> file
            "getProject" -> project
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            else -> null
          }
        } as PsiFile
      }
    })
    val all = listOf(open, openOther, settings, closed)
    // Every file, open or not, starts with the same cached value.
    all.forEach { JsonCachedValues.OBJECT_FOR_FILE_KEY.set(PsiManager.getInstance(project).findFile(it), "parsed") }
    // The file under lib is left closed.
    listOf(open, openOther, settings).forEach { FileEditorManager.getInstance(project).openFile(it, false) }
    // Exactly one postStartupActivity entry may name the tracker class, or single throws.
    val entry = PluginDescriptorLoader.loaded().extensions().single {
      it.extensionPoint() == "com.intellij.postStartupActivity" && it.className() == "com.jetbrains.clangFormat.schema.ClangFormatSchemaChangeTracker"
    }
    // Instantiated through the plugin loader with the application and project.
    val tracker = PluginDescriptorLoader.instantiate(entry.className()!!, ApplicationManager.getApplication(), project) as ProjectActivity

    try {
      // The activity runs before the event, as on startup, so whatever it sets up is in place when
      // the scheme change is published.
      runBlocking { tracker.execute(project) }
      project.messageBus.syncPublisher(EditorColorsManager.TOPIC).globalSchemeChange(EditorColorsManager.getInstance().globalScheme)

      // Only the two open clang-format files lose the value; settings.json, though open, and the
      // unopened lib/.clang-format keep it.
      assertEquals(listOf(null, null, "parsed", "parsed"), all.map { JsonCachedValues.OBJECT_FOR_FILE_KEY.get(psiFiles[it]) })
    }
    finally {
      // The project is closed even when an assertion fails.
      projects.closeProject(project)
    }
  }
}
