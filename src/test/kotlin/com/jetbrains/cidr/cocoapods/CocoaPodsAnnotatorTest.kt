/*
 * Runs CocoaPodsAnnotator.apply without a real PSI tree: dynamic proxies stand in for Project and
 * RFile, and small classes stand in for Ruby calls and string literals. Whatever the annotator
 * adds to the holder is collected. One test passes a pods status with a pod that was added and is
 * outdated, and expects a file-level warning with an install fix, then warnings on the pod call.
 * The other passes an InspectionResult with only an error and expects a single file-level error
 * instead of everything else.
 */
package com.jetbrains.cidr.cocoapods

import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Couple
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiElementBase
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RStringLiteral
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class CocoaPodsAnnotatorTest {
  /**
   * Implements interface T by sending each method name to answer. When answer gives null, int
   * methods return 0, boolean methods return false and all others return null, so
   * primitive-returning calls never try to unbox null. T must be reified so that T::class.java is
   * available.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ ->
      answer(m.name) ?: when (m.returnType) {
        Int::class.javaPrimitiveType -> 0
        Boolean::class.javaPrimitiveType -> false
        else -> null
      }
    } as T

  /**
   * A string literal whose text keeps the quotes, as it appears in Ruby source.
   */
  private class Literal(private val text: String) : PsiElementBase(), RStringLiteral {
    override fun getText() = text
  }

  /**
   * A Ruby call with a command name and argument elements. getPsiCommand is null and the text is
   * rebuilt from the command and argument texts.
   */
  private class Call(private val command: String, private val args: List<RPsiElement>) : PsiElementBase(), RCall {
    override fun getCommand() = command
    override fun getPsiCommand(): PsiElement? = null
    override fun getArguments() = args
    override fun getText() = "$command " + args.joinToString { it.text }
    /**
     * A fixed offset, so the test can check that a call-level annotation starts where
     * getTextOffset says.
     */
    override fun getTextOffset() = 12
  }

  private fun annotate(result: InspectionResult, vararg calls: RCall): List<Annotation> {
    val project = proxy<Project> { null }
    // The file reports itself valid, returns the proxy project, and exposes the given calls as its
    // direct children; every other method gets the proxy defaults.
    val file = proxy<RFile> { name ->
      when (name) {
        "isValid" -> true
        "getProject" -> project
        "getChildren" -> arrayOf<PsiElement>(*calls)
        else -> null
      }
    }
    val annotations = ArrayList<Annotation>()
    CocoaPodsAnnotator().apply(file, result, object : AnnotationHolder {
      override fun add(annotation: Annotation) {
        annotations.add(annotation)
      }
    })
    return annotations
  }

  /**
   * Wraps a PodsStatus around a ManifestStatus built from the given added list and outdated map.
   * The outdated map goes from pod name to a couple of versions; every other collection is empty.
   */
  private fun status(added: List<String> = emptyList(), outdated: Map<String, Couple<String>> = emptyMap()) =
    InspectionResult(PodsStatus(true, ManifestStatus(true, added, emptyList(), outdated, emptyMap()), emptyMap(), false))

  @Test
  fun `a pod added to the Podfile but not installed is reported on the file and on its call`() {
    // Alamofire is both added and outdated with 4.0 against 5.0. The source call is expected to
    // produce no annotation.
    val annotations = annotate(status(added = listOf("Alamofire"), outdated = mapOf("Alamofire" to Couple("4.0", "5.0"))),
                               Call("pod", listOf(Literal("'Alamofire'"))), Call("source", listOf(Literal("'https://cdn'"))))
    // Order matters: the file-level notice comes first, then the not-installed and newer-version
    // warnings for the pod call.
    assertEquals(listOf("Some of the pods are not installed", "The pod is not installed", "A newer version of Alamofire is available: 5.0"),
                 annotations.map { it.message })
    assertTrue(annotations[0].isFileLevelAnnotation)
    assertEquals(listOf("Install new pods"), annotations[0].quickFixes.map { it.text })
    assertEquals(HighlightSeverity.WEAK_WARNING, annotations[1].severity)
    // 12 is Call.getTextOffset, so the pod call's annotation starts at the call's offset.
    assertEquals(12, annotations[1].startOffset)
  }

  @Test
  fun `an inspection error without a place replaces all other annotations with one on the file`() {
    // An InspectionResult carrying only a message and null for both other values; the pod call in
    // the file must then get no annotation of its own.
    val annotations = annotate(InspectionResult("Podfile is broken", null, null), Call("pod", listOf(Literal("'Alamofire'"))))
    assertEquals(listOf("CocoaPods inspection failed: Podfile is broken"), annotations.map { it.message })
    assertEquals(HighlightSeverity.ERROR, annotations.single().severity)
    assertTrue(annotations.single().isFileLevelAnnotation)
  }
}
