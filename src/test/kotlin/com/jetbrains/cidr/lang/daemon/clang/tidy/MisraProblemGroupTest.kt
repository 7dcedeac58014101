package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.idea.startApplication
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.psi.OCFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class MisraProblemGroupTest {
  @Test
  fun `a MISRA problem offers the disable actions only when checks can be disabled, and suppression marks the line`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val virtualFile = LightVirtualFile("main.c", null, "int main(void) {\n  goto end;\nend:\n  return 0;\n}\n")
    val range = TextRange(19, 28)
    // lateinit lets the proxy hand back the file itself for getContainingFile.
    lateinit var file: OCFile
    file = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCFile::class.java)) { _, method, _ ->
      when (method.name) {
        "getVirtualFile" -> virtualFile
        "getProject" -> project
        "getContainingFile" -> file
        "getTextRange" -> range
        else -> null
      }
    } as OCFile

    val check = "clion-misra-c2012-15-1"
    val actions = MisraProblemGroup(file, range, check, true, "Misra").getSuppressActions(file)
    assertEquals(listOf("DisableMisraCheckIntentionAction", "DisableMisraGroupIntentionAction", "ClangTidySuppressIntentionAction",
                        "OCSuppressClangForCallable", "OCSuppressClangForFile"), actions.map { it.javaClass.simpleName })
    // With the flag false, the list shrinks from five actions to two.
    assertEquals(2, MisraProblemGroup(file, range, check, false, "Misra").getSuppressActions(file).size)

    actions[2].invoke(project, null, file as PsiElement)
    assertEquals("  goto end; // NOLINT(clion-misra-c2012-15-1)", FileDocumentManager.getInstance().getDocument(virtualFile)!!.text.lines()[1])
  }
}
