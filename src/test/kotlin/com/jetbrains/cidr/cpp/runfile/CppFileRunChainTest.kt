/*
 * Follows the single-file C++ chain end to end. CppFileProjectOpenProcessor opens a lone file, and
 * a CppFileRunConfiguration is made or found and then selected. The checks cover the line markers
 * of the single-file and target providers, the configuration producer, and
 * OCTargetConfigurationHelper.hasEntryPoint. The configuration and the workspace are filled in the
 * background, so waitFor polls for them. element and textFile build reflective proxies that answer
 * only a few PSI calls, so the code under test sees just a text, an offset, a project and a
 * containing file.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.Location
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.idea.runStartupActivities
import com.intellij.idea.startApplication
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.execution.CidrTargetRunLineMarkerProvider
import com.jetbrains.cidr.execution.OCTargetConfigurationHelper
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class CppFileRunChainTest {
  /**
   * The source holds main inside a comment, a static helper, and main defined with a body over
   * several lines. indexOf finds the first occurrence of each, so "main()" lands in the comment
   * and "helper()" on the helper's definition.
   */
  private val source = "#include <cstdio>\n// int main() { in a comment }\nstatic int helper() { return 1; }\nint main(int argc, char **argv)\n{\n  return helper();\n}\n"

  @Test
  fun `opening a file with main gives and then selects its run configuration`(@TempDir dir: Path) {
    startApplication(emptyList())
    val main = file(dir, "main.cpp", source)
    val processor = CppFileProjectOpenProcessor()
    assertTrue(processor.canOpenProject(main))
    // Only a single file is accepted here; folders are refused.
    assertFalse(processor.canOpenProject(main.parent), "a folder is left to the build systems")

    val project = processor.doOpenProject(main, null, false)!!
    // The opened project records which file it was opened for in its user data under OPENED_KEY.
    assertEquals(CppFileProjectOpenProcessor.OpenSpec("main.cpp"), project.getUserData(CppFileProjectOpenProcessor.OPENED_KEY))
    assertTrue(main in FileEditorManager.getInstance(project).openFiles)
    val psi = psiFile(project, main)
    // As the start goes on: the startup activities build the symbols, and once they are built the configuration is made.
    runStartupActivities(project)
    val runManager = RunManager.getInstance(project)
    // The run configuration appears only after the startup activities' background work, so the
    // test waits for it for up to 30 s.
    waitFor { runManager.allConfigurationsList.isNotEmpty() }
    val configuration = runManager.allConfigurationsList.single() as CppFileRunConfiguration
    // The workspace must hold a resolve configuration before the marker checks below, because the
    // target provider answers only for a file built into a target.
    waitFor { OCWorkspace.getInstance(project).configurations.isNotEmpty() }
    assertEquals("main.cpp", configuration.name)
    assertEquals("main.cpp", configuration.options.sourceFile)
    assertSame(configuration, runManager.selectedConfiguration!!.configuration)

    // Built into a target now, the file's marker comes from the target provider, not the single-file one.
    val name = element(psi, source.indexOf("main(int"))
    assertNotNull(CidrTargetRunLineMarkerProvider().getInfo(name))
    assertNull(CppFileRunLineMarkerProvider().getInfo(name))

    // Clearing the selection and asking again must find the existing configuration, not add a
    // second one, and select it again.
    runManager.selectedConfiguration = null
    processor.createOrSelectCppFileRunConfiguration(project, main)
    assertEquals(1, runManager.allConfigurationsList.size, "the existing configuration is found")
    assertSame(configuration, runManager.selectedConfiguration!!.configuration)
  }

  @Test
  fun `a file without main gets no run configuration`(@TempDir dir: Path) {
    startApplication(emptyList())
    // Without main, the file is given no run configuration.
    val lib = file(dir, "lib.cpp", "int helper() { return 1; }\n")
    val processor = CppFileProjectOpenProcessor()
    val project = processor.doOpenProject(lib, null, false)!!
    psiFile(project, lib)
    processor.createOrSelectCppFileRunConfiguration(project, lib)
    assertTrue(RunManager.getInstance(project).allConfigurationsList.isEmpty())
  }

  @Test
  fun `the run marker stands on the name of main only`(@TempDir dir: Path) {
    startApplication(emptyList())
    // A plain project is opened on the folder, not through the processor, so no target builds the
    // file and the target provider gives no marker.
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = psiFile(project, file(dir, "main.cpp", source))
    val provider = CppFileRunLineMarkerProvider()
    assertNotNull(provider.getInfo(element(file, source.indexOf("main(int"))))
    assertNull(provider.getInfo(element(file, source.indexOf("main()"))), "main in a comment")
    assertNull(provider.getInfo(element(file, source.indexOf("helper()"))), "another function")
    assertNull(CidrTargetRunLineMarkerProvider().getInfo(element(file, source.indexOf("main(int"))), "no target builds the file yet")

    val producer = CppFileTargetRunConfigurationProducer()
    // The producer builds a configuration from the context at main's name, and its source file is
    // the file's name.
    val made = producer.createConfigurationFromContext(contextAt(element(file, source.indexOf("main(int"))))!!
    assertEquals("main.cpp", made.options.sourceFile)
    // The configuration just made is recognised as coming from the same place.
    assertTrue(producer.isConfigurationFromContext(made, contextAt(element(file, source.indexOf("main(int")))))
    assertNull(producer.createConfigurationFromContext(contextAt(element(file, source.indexOf("helper()")))))
  }

  @Test
  fun `main is found in code only, defined with a body`() {
    // hasEntryPoint sees only the text of a proxy file, which has no project or virtual file.
    fun hasMain(text: String) = OCTargetConfigurationHelper.hasEntryPoint(textFile(text))
    assertTrue(hasMain("int main(int argc, char *argv[]) {}"))
    assertTrue(hasMain("int\nmain (void)\n{\n}"))
    // argv wrapped in its own parentheses must not end the parameter list early.
    assertTrue(hasMain("int main(int argc, char *(argv[])) { return 0; }"), "nested parentheses")
    assertFalse(hasMain("int main(int argc, char **argv);"), "a declaration")
    assertFalse(hasMain("/* int main() { */ int x;"))
    assertFalse(hasMain("const char *s = \"int main() {\";"))
    assertFalse(hasMain("void App::main() { }"), "a member function")
    // "main" at the end of another identifier is not an entry point.
    assertFalse(hasMain("int domain() { return 0; }"))
    assertFalse(OCTargetConfigurationHelper.hasEntryPoint(null))
  }

  /**
   * Polls every 50 ms for up to 30 s, then asserts the condition once more, so a timeout fails the
   * test instead of passing silently.
   */
  private fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertTrue(condition())
  }

  /**
   * The file is written to disk first, and its path is then looked up as a virtual file.
   */
  private fun file(dir: Path, name: String, text: String): VirtualFile =
    LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name), text))!!

  /**
   * Wraps the element in a Location so the producer gets a ConfigurationContext pointing at that
   * element.
   */
  private fun contextAt(element: PsiElement) = ConfigurationContext.createEmptyContextForLocation(object : Location<PsiElement>() {
    override fun getPsiElement() = element
    override fun getProject() = element.project
  })

  /** The file's tree, as the project's PSI manager builds it through the registered parser definition. */
  private fun psiFile(project: Project, file: VirtualFile): PsiFile = PsiManager.getInstance(project).findFile(file)!!

  /**
   * The proxy file has only its text and offset 0. With no containing file given, it answers
   * getContainingFile with itself.
   */
  private fun textFile(text: String): PsiFile = proxy(PsiFile::class.java, null, null, text, 0)

  /**
   * The element gets the real file's project and the given offset, and it reports that file as its
   * containing file.
   */
  private fun element(file: PsiFile, offset: Int): PsiElement = proxy(PsiElement::class.java, file.project, null, null, offset, file)

  /**
   * Calls are answered by method name. getContainingFile falls back to the proxy itself, and
   * equals and hashCode use the proxy's identity; every other method returns null.
   */
  private fun <T : PsiElement> proxy(type: Class<T>, project: Project?, file: VirtualFile?, text: String?, offset: Int, containing: PsiFile? = null): T {
    // self is declared before the proxy is created, so the handler can refer to the proxy it
    // belongs to once the assignment below has run.
    var self: Any? = null
    self = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, method, args ->
      when (method.name) {
        "getVirtualFile" -> file
        "getName" -> file?.name
        "getContainingFile" -> containing ?: self
        "getProject" -> project
        "getText" -> text
        "getTextOffset" -> offset
        "getChildren" -> PsiElement.EMPTY_ARRAY
        "equals" -> self === args[0]
        "hashCode" -> System.identityHashCode(self)
        else -> null
      }
    }
    return type.cast(self)
  }
}
