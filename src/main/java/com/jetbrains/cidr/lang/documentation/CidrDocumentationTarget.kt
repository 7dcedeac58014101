/*
 * Serves documentation for a PSI element and the optional element the request came from, with the
 * hint and main text taken from a CidrDocumentationProvider. For named declarations in files under
 * /usr/include/, it also runs man and converts the man page to HTML. The man page is delivered
 * asynchronously or as a later update, so the provider text never waits on the process.
 */
package com.jetbrains.cidr.lang.documentation

import com.intellij.codeInsight.navigation.targetPresentation
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.lang.documentation.DocumentationContent
import com.intellij.lang.documentation.DocumentationResult
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.vfs.CharsetToolkit
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.suggested.createSmartPointer
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName
import java.util.function.Consumer

open class CidrDocumentationTarget(val targetElement: PsiElement, val sourceElement: PsiElement?) : DocumentationTarget {
  /**
   * A new provider is created on every access, and subclasses may override this to supply their
   * own.
   */
  open val oldDocumentationProvider: CidrDocumentationProvider
    get() = CidrDocumentationProvider()

  override fun createPointer(): Pointer<out DocumentationTarget> {
    // Smart pointers let the target be rebuilt after PSI changes. If a source element was given
    // but can no longer be restored, dereferencing yields null.
    val targetPointer = targetElement.createSmartPointer()
    val sourcePointer = sourceElement?.createSmartPointer()
    return object : CidrDocumentationPointer<CidrDocumentationTarget>(targetPointer, sourcePointer) {
      override fun createTarget(targetElement: PsiElement, sourceElement: PsiElement?) =
        CidrDocumentationTarget(targetElement, sourceElement)
    }
  }

  override fun presentation(): TargetPresentation = targetPresentation(targetElement)

  override fun getNavigatable(): Navigatable? = targetElement as? Navigatable

  override fun computeDocumentationHint(): String? {
    val hint = oldDocumentationProvider.getQuickNavigateInfoInner(targetElement, sourceElement) ?: return null
    return CidrDocumentationProvider.wrapDocInHtml(hint)
  }

  override fun computeDocumentation(): DocumentationResult? {
    val doc = oldDocumentationProvider.generateDocInner(targetElement, sourceElement)
    // With no man page name, the provider text, possibly null, is the whole result.
    val manName = hasMan() ?: return doc?.asDocumentationResult()
    return when {
      doc == null -> DocumentationResult.asyncDocumentation {
        getManDoc(manName)?.asDocumentationResult()
      }
      else -> doc.asDocumentationResult().updates(Consumer { updateConsumer ->
        val man = getManDoc(manName)
        if (man != null) {
          updateConsumer.accept((doc + "<br/><br/>" + man).asDocumentationContent())
        }
      })
    }
  }

  /**
   * Returns the name to pass to man. It returns null when the element is unnamed, has no virtual
   * file, lives outside a path containing /usr/include/, or is a qualified-name symbol that has a
   * parent.
   */
  private fun hasMan(): String? {
    if (targetElement !is PsiNamedElement)
      return null

    val name = targetElement.name ?: return null
    val file = targetElement.containingFile?.virtualFile ?: return null
    val path = file.path
    if (!path.contains("/usr/include/")) {
      return null
    }
    if (targetElement is OCSymbolDeclarator<*> && (targetElement.symbol as? OCSymbolWithQualifiedName)?.parent != null) {
      return null
    }

    return name
  }

  private fun getManDoc(name: String): String? {
    val s = runMan(name) ?: return null
    return man2html(s)
  }

  private fun runMan(name: String): String? {
    val cl = GeneralCommandLine("man", "-S", "2:3", name)
    cl.charset = CharsetToolkit.getDefaultSystemCharset()
    return try {
      // Waits at most 1000 ms. A timeout or a failed launch gives null; otherwise stdout is
      // returned with characters up to and including space trimmed from both ends.
      val result = CapturingProcessHandler(cl).runProcess(1000)
      if (!result.isTimeout) {
        result.stdout.trim { it <= ' ' }
      } else null
    }
    catch (e: ExecutionException) {
      null
    }
  }

  companion object {
    private fun String.asDocumentationResult() =
      DocumentationResult.documentation(asDocumentationContent())

    private fun String.asDocumentationContent(): DocumentationContent {
      val html = CidrDocumentationProvider.wrapDocInHtml(this)
      return DocumentationContent.content(html)
    }

    @JvmStatic
    fun man2html(man: String): String {
      val sb = StringBuilder()
      sb.append("<pre>")
      var wasBold = false
      var wasUnderscored = false
      var i = 0
      while (i < man.length) {
        val c = man[i]
        val next = if (i + 1 < man.length) man[i + 1] else 0.toChar()
        val underscored = (c == '_' && next == 0x08.toChar())
        val bold = (c != '_' && next == 0x08.toChar())

        if (!bold && wasBold) {
          wasBold = false
          sb.append("</b>")
        }
        if (!underscored && wasUnderscored) {
          wasUnderscored = false
          sb.append("</u>")
        }

        if (!bold && !underscored) {
          appendSymbol(sb, c)
          i++
        }
        else {
          if (bold && !wasBold) {
            sb.append("<b>")
            wasBold = true
          }

          if (underscored && !wasUnderscored) {
            sb.append("<u>")
            wasUnderscored = true
          }

          appendSymbol(sb, man[i + 2])
          i += 3
        }
      }
      sb.append("</pre>")

      return sb.toString()
    }

    /**
     * Escapes <, > and double quotes, and turns a space into one non-breaking space and a tab into
     * eight, so column layout survives in HTML.
     */
    private fun appendSymbol(sb: StringBuilder, c: Char) {
      if (c == ' ')
        sb.append("&nbsp;")
      else if (c == '\t')
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
      else if (c == '<')
        sb.append("&lt;")
      else if (c == '>')
        sb.append("&gt;")
      else if (c == '"')
        sb.append("&quot;")
      else
        sb.append(c)
    }
  }
}
