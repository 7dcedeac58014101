/*
 * Turns a tree of C++ name nodes (type ids, declarators, qualified names, template arguments and
 * small declarations) into source-like text by visiting each node and appending to an abstract
 * `result` buffer. Subclasses supply that buffer and may override `punctuation` to change
 * separators and bracket pairs. Rendering is recursive: a type id writes qualifiers, then
 * specifier, then declarator, and declarators wrap inner pointers or references in parentheses
 * where C++ precedence needs them. Spacing is often fixed up afterwards by looking back at what
 * the buffer already holds (`endsWith`, `trimEndSpace`, `appendSpaceIfNeeded`), so output depends
 * on the text written before each call.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.*
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.Declarator.Array
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.Declarator.Function
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.Declarator.Pointer
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.Declarator.Reference
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameRendererBase.RenderPunctuation.Companion.wrapTo
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameVisitor.Companion.visitEach
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameVisitor.Companion.visitNullable

abstract class CxxNameRendererBase : CxxNameVisitor<Unit> {

  /**
   * Every member has a default, so an implementation overrides only the pieces it wants to change.
   */
  protected interface RenderPunctuation {

    val pointerAsterisk: String
      get() = "*"
    val lvalueReferenceAmpersand: String
      get() = "&"
    val rvalueReferenceDoubleAmpersand: String
      get() = "&&"
    val functionParametersComma: String
      get() = ","
    val functionAbiTagColon: String
      get() = ":"
    val templateArgumentsComma: String
      get() = ","
    val namespaceSeparator: String
      get() = NAMESPACE_SEPARATOR
    val foldingEllipsis: String
      get() = "\u2026"
    val spaceBetweenAngleBrackets: String
      get() = " "

    val functionParametersParens: Braces
      get() = parens
    val castParens: Braces
      get() = parens
    val pointerDeclaratorParens: Braces
      get() = parens
    val decltypeParens: Braces
      get() = parens

    val templateArgumentsAngleBrackets: Braces
      get() = angleBrackets

    val arraySubscriptSquareBrackets: Braces
      get() = squareBrackets
    val functionAbiTagSquareBrackets: Braces
      get() = squareBrackets

    data class Braces(val left: String, val right: String) {
      constructor(pair: Pair<String, String>) : this(pair.first, pair.second)
      /**
       * The string form requires exactly two characters, e.g. "()" gives left "(" and right ")";
       * any other length makes `require` throw IllegalArgumentException.
       */
      constructor(pair: String) : this(pair.also { require(it.length == 2) }.first().toString(), pair.last().toString())
    }

    val parens: Braces
      get() = PARENS
    val angleBrackets: Braces
      get() = ANGLE_BRACKETS
    val squareBrackets: Braces
      get() = SQUARE_BRACKETS

    companion object {
      private val PARENS = Braces("()")
      private val SQUARE_BRACKETS = Braces("[]")
      private val ANGLE_BRACKETS = Braces("<>")
      /**
       * The right bracket is appended in `finally`, so it is written even if `block` throws; with
       * `condition` false only the block runs and no brackets appear.
       */
      inline fun Braces.wrapTo(result: AppendableWithLookbehind, condition: Boolean = true, block: () -> Unit) {
        if (condition) {
          result += left
        }
        try {
          block()
        }
        finally {
          if (condition) {
            result += right
          }
        }
      }
    }

    object Default : RenderPunctuation
  }

  /**
   * Shared output buffer for all visit methods; its lookbehind lets them inspect or trim text
   * already written.
   */
  protected abstract val result: AppendableWithLookbehind

  protected open val punctuation: RenderPunctuation
    get() = RenderPunctuation.Default

  /**
   * The space after the specifier separates it from the declarator, e.g. "const int" + " " + "*";
   * `trimEndSpace` removes a trailing space left when nothing follows it.
   */
  override fun visitTypeId(node: TypeId) {
    renderCVQualifiers(node.cvQualifiers)
    visit(node.typeSpecifier)
    result += " "
    visit(node.declarator)
    result.trimEndSpace()
  }

  /**
   * Leading qualifiers get a space after ("const int"), trailing ones a space before ("f()
   * const"); null text writes nothing at all.
   */
  private fun renderCVQualifiers(cvQualifiers: CVQualifiers, isTrailing: Boolean = false) {
    cvQualifiers.text?.let { text ->
      if (isTrailing) {
        result += " "
      }
      result += text
      if (!isTrailing) {
        result += " "
      }
    }
  }

  override fun visitTypeSpecifierName(node: TypeSpecifier.Name) {
    node.elaborateKeyword?.run {
      result += this
      result += " "
    }
    visit(node.value)
  }

  override fun visitTypeSpecifierFundamental(node: TypeSpecifier.Fundamental) {
    // Keywords are joined by single spaces, e.g. ["unsigned", "long"] gives "unsigned long".
    node.keywords.joinTo(result, " ")
  }

  override fun visitTypeSpecifierDecltype(node: TypeSpecifier.Decltype) {
    result += DECLTYPE_KEYWORD
    // The raw text is copied verbatim between the decltype parentheses, e.g. "decltype(x)".
    punctuation.decltypeParens.run{ wrapTo(result) { result += node.rawText } }
  }

  override fun visitDeclaratorPointer(node: Pointer) {
    // A member pointer's class qualifier comes before the asterisk, giving "C::*"; an Empty
    // specifier writes nothing, and `appendSpaceIfNeeded` keeps it apart from preceding text.
    node.nestedNameSpecifier?.let { nnSpec ->
      when (nnSpec) {
        is NestedNameSpecifier.Empty -> {
        }
        else -> {
          result.appendSpaceIfNeeded()
          visit(nnSpec)
        }
      }
    }
    result += punctuation.pointerAsterisk
    // Qualifiers after the asterisk apply to the pointer itself, as in "* const ".
    renderCVQualifiers(node.cvQualifiers)
    visit(node.declarator)
  }

  override fun visitDeclaratorReference(node: CxxNameNode.Declarator.Reference) {
    // `kind` must be set; a null kind throws NullPointerException here.
    val ampersand = when (node.kind!!) {
      Reference.Kind.LVALUE -> punctuation.lvalueReferenceAmpersand
      Reference.Kind.RVALUE -> punctuation.rvalueReferenceDoubleAmpersand
    }
    result += ampersand
    visit(node.declarator)
  }

  override fun visitDeclaratorArray(node: Array) {
    // The element declarator is written before the brackets; a null size yields "[]".
    renderNoPtrDeclarator(node.declarator)
    punctuation.arraySubscriptSquareBrackets.wrapTo(result) {
      node.size?.also { size ->
        result += size
      }
    }
  }

  override fun visitDeclaratorFunction(node: Function) {
    // A function declarator must have an inner declarator; null throws here.
    val declarator = node.declarator!!
    val callConventionKeyword = node.callConventionKeyword
    // The calling-convention keyword goes inside the pointer parentheses, e.g. Pointer inner with
    // "__stdcall" traces to "(__stdcall *)" followed by the parameter list.
    renderNoPtrDeclarator(declarator, callConventionKeyword?.let { "$it " } ?: "")
    visit(node.parameters)
    renderCVQualifiers(node.cvQualifiers, isTrailing = true)
  }

  private fun renderNoPtrDeclarator(declarator: Declarator, beforeDeclarator: String = "") {
    // Pointers and references bind looser than [] and (), so they need parentheses: "int (*)[3]"
    // differs from "int *[3]".
    val needParens = declarator is Reference || declarator is Pointer
    punctuation.pointerDeclaratorParens.wrapTo(result, condition = needParens) {
      result += beforeDeclarator
      visit(declarator)
      if (needParens) {
        // Drops a space left by trailing qualifiers, so "* const " closes as "* const)".
        result.trimEndSpace()
      }
    }
  }

  override fun visitFunctionParameters(node: FunctionParameters) {
    punctuation.functionParametersParens.wrapTo(result) {
      // The transform visits the parameter, which writes straight into `result`, and returns "",
      // so `joinTo` only contributes the ", " separators between parameters.
      node.value.joinTo(result, punctuation.functionParametersComma+" ") {
        visit(it)
        ""
      }
    }
  }

  override fun visitSymbolAbiTag(node: SymbolAbiTag) {
    // Renders a tag such as "[abi:cxx11]".
    punctuation.functionAbiTagSquareBrackets.wrapTo(result) {
      result += ABI_TAG_KEYWORD
      result += punctuation.functionAbiTagColon
      result += node.identifier
    }
  }

  override fun visitGlobalNamespaceSpecifier(node: NestedNameSpecifier.GlobalNamespace) {
    result += punctuation.namespaceSeparator
  }

  override fun visitFunctionScopeSpecifier(node: NestedNameSpecifier.FunctionScope) {
    result += FUNCTION_SCOPE_PLACEHOLDER
    result += punctuation.namespaceSeparator
  }

  override fun visitNestedNameSpecifier(node: NestedNameSpecifier.Name) {
    // Each level appends its own separator, so nested levels A then B produce "A::B::" before the
    // final name.
    val value = node.value!!
    visit(value)
    result += punctuation.namespaceSeparator
  }

  override fun visitSimpleNameId(node: SimpleNameId) {
    result += node.identifier
    visitNullable(node.templateArguments)
  }

  /**
   * Writes the name, then any ABI tags, then template arguments, in that order.
   */
  override fun visitUnqualifiedId(node: UnqualifiedId) {
    visit(node.name)
    visitEach(node.abiTags)

    //keep template arguments apart from a name that already ends with `<`, e.g. `operator<`
    val hasTemplateArgs = node.templateArguments != null || node.ctorTemplateArguments != null
    // Without the space, "operator<" followed by "<int>" would read "operator<<int>"; this writes
    // "operator< <int>". `singleOrZero` compares against NUL when the bracket string is not one
    // character.
    if (hasTemplateArgs && result.endsWith(punctuation.templateArgumentsAngleBrackets.left.singleOrZero())) {
      result += punctuation.spaceBetweenAngleBrackets
    }

    visitNullable(node.templateArguments)
    visitNullable(node.ctorTemplateArguments)
  }

  /* Basic name declarators */
  override fun visitUnqualifiedName(node: MemberNameId.Name) {
    result += node.identifier
  }

  override fun visitUnqualifiedDestructor(node: MemberNameId.Destructor) {
    result += "~"
    result += node.identifier
  }

  override fun visitUnqualifiedSimpleOperator(node: MemberNameId.SimpleOperator) {
    result += OPERATOR_KEYWORD
    node.text.run {
      // Words and string-literal operators need a space ("operator new", "operator\"\"_x");
      // symbols attach directly ("operator+"). Empty text writes just "operator".
      if (isNotEmpty()) {
        this.first().let { c ->
          if (Character.isJavaIdentifierPart(c) || c == '"') {
            result += " "
          }
        }
      }
      result += this
    }
  }

  override fun visitUnqualifiedConversionOperator(node: MemberNameId.ConversionOperator) {
    // Renders e.g. "operator int".
    result += OPERATOR_KEYWORD
    result += " "
    visit(node.typeId)
  }

  override fun visitTemplateArguments(node: TemplateArguments) {
    renderTemplateParameterList(node.value)
  }

  private fun renderTemplateParameterList(nodes: List<CxxNameNode>) {
    punctuation.templateArgumentsAngleBrackets.wrapTo(result) {
      nodes.joinTo(result, punctuation.templateArgumentsComma+" ") {
        visit(it)
        ""
      }

      // Keeps closing brackets of nested lists apart, giving "A<B<int> >" instead of "A<B<int>>".
      if (result.endsWith(punctuation.templateArgumentsAngleBrackets.right.singleOrZero())) {
        result += punctuation.spaceBetweenAngleBrackets
      }
    }
  }

  override fun visitTemplateArgumentExpression(node: TemplateArgument.Expression) {
    // A cast type is written in parentheses before the expression text, e.g. "(int)5".
    node.castType?.let{
      punctuation.castParens.wrapTo(result){
        visit(it) // always TypeId
      }
    }
    result += node.text
  }

  override fun visitNamespaceDecl(node: NameDecl.NamespaceDecl) {
    // Produces "namespace N {", one line per declaration, then "}".
    result += "$NAMESPACE_KEYWORD ${node.name}"
    renderDeclsBlock(node.decls)
  }

  private fun renderDeclsBlock(decls: List<NameDecl>) {
    result += " {\n"
    // Each transform returns "\n" after visiting, so every declaration ends its own line while the
    // separator stays empty.
    decls.joinTo(result, "") {
      visit(it)
      "\n"
    }
    result += "}"
  }

  override fun visitAliasDecl(node: NameDecl.TypeDecl.AliasDecl) {
    visitNullable(node.templateParameters)
    result += "$USING_KEYWORD ${node.name} = "
    visit(node.value) //this is type ID
    result += ";"
  }

  override fun visitClassDecl(node: NameDecl.TypeDecl.ClassDecl) {
    // Template parameters, when present, come first and end with a newline.
    visitNullable(node.templateParameters)
    result += "$CLASS_KEYWORD ${node.name}"
    // A class without members renders as a forward declaration, "class X;".
    if (node.decls.isNotEmpty()) {
      renderDeclsBlock(node.decls)
    }
    else {
      result += ";"
    }
  }

  override fun visitTemplateParameters(node: TemplateParameters) {
    // Produces a header such as "template<class T>" on its own line.
    result += TEMPLATE_KEYWORD
    renderTemplateParameterList(node.value)
    result += "\n"
  }

  override fun visitTemplateParameter(node: TemplateParameter) {
    // A parameter without a type is written as "class"; its name must be non-null or this throws.
    node.type?.let { type ->
      visit(type)
    } ?: run {
      result += CLASS_KEYWORD
    }
    result += " "
    result += node.name!!
    node.defaultValue?.let { arg ->
      result += " = "
      visit(arg)
    }
  }

  companion object {
    const val NAMESPACE_SEPARATOR = "::"

    private const val NAMESPACE_KEYWORD = "namespace"
    private const val TEMPLATE_KEYWORD = "template"
    private const val CLASS_KEYWORD = "class"
    private const val USING_KEYWORD = "using"
    private const val OPERATOR_KEYWORD = "operator"
    const val DECLTYPE_KEYWORD = "decltype"
    private const val ABI_TAG_KEYWORD = "abi"

    private const val FUNCTION_SCOPE_PLACEHOLDER = "(function scope)"

    /**
     * Lets visit methods write `result += text` for any Appendable.
     */
    operator fun Appendable.plusAssign(text: CharSequence) {
      append(text)
    }

    /**
     * Maps a one-character string to that character and any other length to the NUL character.
     */
    private fun String.singleOrZero() = singleOrNull() ?: 0.toChar()
  }
}
