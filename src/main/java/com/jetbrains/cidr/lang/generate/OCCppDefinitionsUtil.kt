package com.jetbrains.cidr.lang.generate

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.generate.OCGenerateUtil.Replacement
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName
import com.jetbrains.cidr.lang.types.OCType

/**
 * Definitions of C++ functions written out of their declarations.
 */
object OCCppDefinitionsUtil {
  /** Whether a definition written outside its class is marked inline (as one in a header must be). */
  enum class InlinePolicy { NOT_INLINE, INLINE }

  @Suppress("ClassName")
  enum class SHOULD_GENERATE_DEFINITION { NO, POSSIBLE, REQUIRED }

  /** The class or namespace the function is declared in, if any. */
  @JvmStatic
  fun getFunctionParent(symbol: OCFunctionSymbol, project: Project): OCSymbolWithQualifiedName? = symbol.parent

  /**
   * A function without a definition requires one. One that has a definition may get it written again only when
   * [allowDefined]; otherwise nothing is generated for it.
   */
  @JvmStatic
  fun shouldGenerateDefinitionsFor(symbol: OCFunctionSymbol, allowDefined: Boolean, project: Project): SHOULD_GENERATE_DEFINITION {
    val defined = symbol.locateFunctionDefinition(project) != null
    return when {
      !defined -> SHOULD_GENERATE_DEFINITION.REQUIRED
      allowDefined -> SHOULD_GENERATE_DEFINITION.POSSIBLE
      else -> SHOULD_GENERATE_DEFINITION.NO
    }
  }

  /**
   * Definitions of [symbols], qualified by [container] and its outer classes or namespaces. The i-th of [predefPSIs] is an
   * existing definition of the i-th symbol: its body is kept, and with [replacePredefined] the new definition takes its place.
   * The others get an empty body and are inserted together at [location].
   */
  @JvmStatic
  fun getGenerateDefinitionReplacements(location: OCCaretLocation,
                                        container: OCSymbol?,
                                        symbols: List<OCFunctionSymbol>,
                                        predefPSIs: List<PsiElement>,
                                        policy: InlinePolicy,
                                        replacePredefined: Boolean): List<Replacement> {
    val result = ArrayList<Replacement>()
    val inserted = ArrayList<String>()
    symbols.forEachIndexed { i, symbol ->
      val predef = predefPSIs.getOrNull(i)
      val text = definitionText(symbol, container, policy, predef?.let { bodyOf(it.text) } ?: "{\n}")
      val predefFile = predef?.containingFile
      if (replacePredefined && predef != null && predefFile != null) result.add(Replacement(OCCaretLocation(predefFile, predef.textRange), text))
      else inserted.add(text)
    }
    if (inserted.isNotEmpty()) {
      // One insertion, so that definitions at the same place keep their order.
      val atLineStart = location.range.startOffset == 0 || location.file.text.getOrNull(location.range.startOffset - 1) == '\n'
      result.add(Replacement(location, (if (atLineStart) "" else "\n") + inserted.joinToString("\n\n", postfix = "\n")))
    }
    return result
  }

  private fun definitionText(symbol: OCFunctionSymbol, container: OCSymbol?, policy: InlinePolicy, body: String): String {
    val type = symbol.type
    val qualifier = generateSequence(container) { (it as? OCSymbolWithQualifiedName)?.parent }
      .map { it.name }.filter { it.isNotEmpty() }.toList().asReversed()
      .joinToString("") { "$it::" }
    val names = type.parameterNames
    val parameters = type.getParameterTypes(false).mapIndexed { i, parameter ->
      listOf(typeName(parameter), names.getOrNull(i).orEmpty()).filter { it.isNotEmpty() }.joinToString(" ")
    }.joinToString(", ")
    val returnType = type.returnType?.let { typeName(it) }.orEmpty()  // none for constructors and destructors
    return buildString {
      if (policy == InlinePolicy.INLINE) append("inline ")
      if (returnType.isNotEmpty()) append(returnType).append(' ')
      append(qualifier).append(symbol.name).append('(').append(parameters).append(')')
      if (type.isConst) append(" const")
      if (type.isVolatile) append(" volatile")
      if (type.isLValueRef) append(" &")
      if (type.isRValueRef) append(" &&")
      append(' ').append(body)
    }
  }

  private fun typeName(type: OCType): String = type.getBestNameInContext(null) ?: type.name.orEmpty()

  /**
   * The body of a definition's text: from its member initializer list or else its first brace on; an empty one if it has
   * none (a declaration).
   */
  private fun bodyOf(definition: String): String {
    val brace = definition.indexOf('{')
    if (brace < 0) return "{\n}"
    val init = initializerStart(definition, brace)
    return definition.substring(if (init < 0) brace else init)
  }

  /** Where a member initializer list starts (a single colon outside parentheses before [end]), or -1 if there is none. */
  private fun initializerStart(definition: String, end: Int): Int {
    var depth = 0
    for (i in 0 until end) {
      when (definition[i]) {
        '(' -> depth++
        ')' -> depth--
        ':' -> if (depth == 0 && definition.getOrNull(i - 1) != ':' && definition.getOrNull(i + 1) != ':') return i
      }
    }
    return -1
  }
}
