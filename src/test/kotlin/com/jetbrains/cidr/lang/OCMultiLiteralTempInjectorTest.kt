/*
 * Checks that the registered multi-host injector for literals injects the language a temporary
 * place gives. The test builds a made-up PSI tree: literal nodes of string tokens separated by
 * spaces, under a file node that carries a real project. A TemporaryPlacesRegistry is registered
 * that marks two of the literals. The test then finds the one multiHostInjector whose element
 * classes accept a literal's PSI. It runs that injector on each literal with a Recorder, and
 * compares the recorded language and range pairs.
 */
package com.jetbrains.cidr.lang

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.lang.Language
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.parser.OCTokenTypes.STRING_LITERAL
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import org.intellij.plugins.intelliLang.inject.InjectedLanguage
import org.intellij.plugins.intelliLang.inject.TemporaryPlacesRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class OCMultiLiteralTempInjectorTest {
  /**
   * An anonymous language, whose id is given to the injected language below.
   */
  private val injected = object : Language("MadeUpInjectedLanguage") {}

  /**
   * Collects each place as the current language and its range inside the host. addPlace relies on
   * startInjecting having set the language first.
   */
  private class Recorder : MultiHostRegistrar {
    val places = mutableListOf<Pair<Language, TextRange>>()
    private var language: Language? = null
    override fun startInjecting(language: Language) = apply { this.language = language }
    override fun addPlace(prefix: String?, suffix: String?, host: PsiLanguageInjectionHost, rangeInsideHost: TextRange) =
      apply { places += language!! to rangeInsideHost }
    override fun doneInjecting() {}
  }

  @Test
  fun eachStringTokenOfAMarkedLiteralGetsItsContentsInjectedButMacrosAndBadTokensDoNot(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir) as ProjectImpl
    // A string literal token that is also a macro foreign leaf, named Z.
    val macro = object : MadeUpLeaf(STRING_LITERAL, "\"zz\""), OCMacroForeignLeafElement {
      override fun getMacroName() = "Z"
    }
    // Each token is followed by one space leaf, and the node's PSI implements OCLiteralExpression.
    fun literal(vararg tokens: MadeUpLeaf) =
      madeUpNode(IElementType("LITERAL"), OCLiteralExpression::class.java, children = tokens.toList().flatMap { listOf(it, madeUpSpace(" ")) })
    // The tokens start at 0, 5, 10 and 17 within the literal. The last token, "bad, has no closing
    // quote.
    val marked = literal(madeUpLeaf(STRING_LITERAL, "\"ab\""), macro, madeUpLeaf(STRING_LITERAL, "u8\"cd\""), madeUpLeaf(STRING_LITERAL, "\"bad"))
    val unmarked = literal(madeUpLeaf(STRING_LITERAL, "\"ef\""))
    val onlyBad = literal(madeUpLeaf(STRING_LITERAL, "\"bad"))
    // The literals are made with no project, so they take it from this root, which also serves as
    // their containing file.
    madeUpNode(IElementType("FILE"), OCFile::class.java, project = project, children = listOf(marked, unmarked, onlyBad))
    // The user marks places through the language-injection plug-in's intention; here the registry is given them.
    val language = InjectedLanguage::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(injected.id)
    // Matches hosts by identity: only the marked literal and the one with the bad token get the
    // language. Every other host gets null.
    project.registerServiceInstance(TemporaryPlacesRegistry::class.java, object : TemporaryPlacesRegistry() {
      override fun getLanguageFor(host: PsiLanguageInjectionHost, containingFile: PsiFile?) =
        language.takeIf { host === marked.psi || host === onlyBad.psi }
    })

    // The host hands each element of the kinds a registered injector names to that injector.
    val injector = PluginDescriptorLoader.loaded().extensions()
      .filter { it.extensionPoint() == "com.intellij.multiHostInjector" }
      .map { PluginDescriptorLoader.instantiate(it.className()!!, project) as MultiHostInjector }
      .single { injector -> injector.elementsToInjectIn().any { it.isInstance(marked.psi) } }
    // A fresh Recorder on each call, so places never carry over between literals.
    fun inject(node: MadeUpNode) = Recorder().apply { injector.getLanguagesToInject(this, node.psi) }.places

    // "ab" lies at 1 in its token at 0; "cd" at 3 in its token, which follows "ab", a space, the macro and a space.
    assertEquals(listOf(injected to TextRange(1, 3), injected to TextRange(13, 15)), inject(marked))
    // No language for this host, so nothing is injected.
    assertEquals(emptyList<Any>(), inject(unmarked))
    // Marked, but its only token is unterminated, so no place is added.
    assertEquals(emptyList<Any>(), inject(onlyBad))
  }
}
