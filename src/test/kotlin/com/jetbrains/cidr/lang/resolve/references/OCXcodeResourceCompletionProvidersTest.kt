/*
 * Checks the resource completion offered for UIImage imageNamed:. A fake resource-files provider
 * is registered as an extension and returns a fixed sorted map of files. A proxied string literal
 * in main.m is turned into an OCResourceReference, and its lookup strings are compared. An image
 * set is expected without its extension, image files with their extension, png files once more
 * without it, and a text file not at all.
 */
package com.jetbrains.cidr.lang.resolve.references

import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.completion.OCXcodeResourceCompletionProviders
import com.jetbrains.cidr.lang.psi.OCExpression
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.SortedMap
import java.util.TreeMap

class OCXcodeResourceCompletionProvidersTest {
  /**
   * Every file counts as accessible and none has a localization name, so only the file kinds
   * decide what is offered.
   */
  private class Resources(val files: SortedMap<String, VirtualFile>) : OCResourceFilesProvider() {
    override fun getAccessibleResourceFiles(project: Project, file: VirtualFile) = files
    override fun isAccessibleInner(project: Project, from: VirtualFile, who: VirtualFile?) = true
    override fun getLocalizationNameInner(project: Project, virtualFile: VirtualFile): String? = null
  }

  /**
   * Resetting before and after each test keeps the registered provider from leaking into other
   * tests.
   */
  @BeforeEach
  @AfterEach
  fun forgetExtensions() = ExtensionsAreaImpl.getInstance().reset()

  /**
   * Any method this lambda does not answer gets null, or 0 when it returns a primitive int, since
   * a null result for a primitive return type makes the proxy call throw.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ ->
      answer(m.name) ?: if (m.returnType == Int::class.javaPrimitiveType) 0 else null
    } as T

  @Test
  fun `UIImage imageNamed offers image sets, images with their extension and png files without it`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    Files.createDirectories(dir.resolve("Assets/Icon.imageset"))
    for (name in listOf("logo.png", "photo.jpg", "notes.txt", "main.m")) Files.writeString(dir.resolve(name), "")
    val fs = LocalFileSystem.getInstance()
    // The TreeMap orders its keys Icon.imageset, logo.png, notes.txt, photo.jpg, because uppercase
    // letters sort before lowercase ones.
    val files = TreeMap<String, VirtualFile>()
    files["Icon.imageset"] = fs.findFileByNioFile(dir.resolve("Assets/Icon.imageset"))!!
    for (name in listOf("logo.png", "photo.jpg", "notes.txt")) files[name] = fs.findFileByNioFile(dir.resolve(name))!!
    ExtensionsAreaImpl.getInstance().registerExtension("cidr.lang.resourceFilesProvider", Resources(files))

    // lateinit lets the proxy return itself from getOriginalFile.
    lateinit var psiFile: PsiFile
    psiFile = proxy { name ->
      when (name) {
        "getVirtualFile" -> fs.findFileByNioFile(dir.resolve("main.m"))
        "getProject" -> project
        "getOriginalFile" -> psiFile
        else -> null
      }
    }
    // The literal knows only its containing file; every other call returns null or 0.
    val literal = proxy<OCExpression> { name -> if (name == "getContainingFile") psiFile else null }

    val provider = OCXcodeResourceCompletionProviders().providers
      .single { it.className == "UIImage" && it.methodSelector == "imageNamed:" }
    val reference = provider.createReference(literal, null) as OCResourceReference
    // The quote is passed as prefix and suffix, so each lookup string is wrapped in it. Map order
    // gives Icon, logo.png and photo.jpg, and the png entry without its extension, logo, follows
    // them.
    assertEquals(listOf("'Icon'", "'logo.png'", "'photo.jpg'", "'logo'"),
                 reference.getLookupElements("'", "'").map { it.lookupString })
  }
}
