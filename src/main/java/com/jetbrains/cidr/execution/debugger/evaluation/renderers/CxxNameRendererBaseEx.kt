/*
 * Renders a C++ name tree as text, letting a presentation manager decide node by node whether each
 * part is shown in full, collapsed into a folded form, or both. The visit method asks the manager
 * about each node, sends nodes to show through the base renderer's normal visit, and sends nodes
 * to fold to an inner folding renderer. The folding renderer writes into this renderer's result
 * and uses its punctuation, so both paths build one shared output string. The punctuation comes
 * from the render options and can switch angle brackets to other symbols when a given font can
 * draw them.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import java.awt.Font

abstract class CxxNameRendererBaseEx(
  rootNode: CxxNameNode,
  options: CxxNameRenderOptions = CxxNameRenderOptions.DEFAULT
) : CxxNameRendererBase() {

  /**
   * Built once from the root node and options; every visit call asks it how the node being visited
   * is presented.
   */
  private val presentationManager: CxxNamePresentationManager = CxxNamePresentationManagerImpl(rootNode, options)

  /**
   * Shared by this renderer and its folding renderer, so brace and spacing choices match in the
   * shown and folded output.
   */
  override val punctuation: RenderPunctuation = RenderPunctuationImpl(
    options.addSpaceBetweenAngleBrackets,
    options.useAlternativePunctuationSymbolsForFont
  )

  /**
   * Open so a subclass can supply its own folding renderer; being an inner class, it appends to
   * this renderer's result.
   */
  protected open val foldingRenderer: FoldingRenderer = FoldingRenderer()

  /**
   * A presentation may give a node to show, a node to fold, both, or neither; with neither, the
   * node adds nothing to the output.
   */
  override fun visit(node: CxxNameNode) {
    val presentation = presentationManager.get(node)
    // Show runs before fold, so when both are present the full text comes before the folded text
    // in the result.
    presentation.showNode?.also(::show)
    presentation.foldNode?.also(::fold)
  }

  protected fun show(node: CxxNameNode) {
    super.visit(node)
  }

  protected fun fold(node: CxxNameNode) {
    foldingRenderer.render(node)
  }

  private class RenderPunctuationImpl(
    addSpaceBetweenAngleBrackets: Boolean,
    useAlternativePunctuationSymbolsForFont: Font?
  ) : RenderPunctuation {

    /**
     * For example, true gives a single space and false gives an empty string.
     */
    override val spaceBetweenAngleBrackets: String = if (addSpaceBetweenAngleBrackets) " " else ""

    // Single angle quotation marks are used only if the font can display them
    override val angleBrackets: RenderPunctuation.Braces =
      if (useAlternativePunctuationSymbolsForFont != null &&
          useAlternativePunctuationSymbolsForFont.canDisplayBraces(ALT_ANGLE_BRACKETS)) ALT_ANGLE_BRACKETS
      else super.angleBrackets

    companion object {
      private val ALT_ANGLE_BRACKETS = RenderPunctuation.Braces("\u2039", "\u203a")

      /**
       * Joins the left and right braces and checks every character; if the font lacks a glyph for
       * either one, the whole pair is rejected and the default brackets are used.
       */
      private fun Font.canDisplayBraces(braces: RenderPunctuation.Braces): Boolean =
        with(braces) { (left + right).all { canDisplay(it) } }
    }
  }

  protected open inner class FoldingRenderer : CxxNameBaseVisitor<Unit> {
    /**
     * Calls the visitor's inherited visit dispatch, because this class replaces its own visit with
     * a no-op.
     */
    fun render(node: CxxNameNode) = super.visit(node)

    @Deprecated(
      "Use render() instead",
      ReplaceWith("render(node)")
    )
    /**
     * Final no-op, so calling visit on the folding renderer writes nothing; only render produces
     * output.
     */
    final override fun visit(node: CxxNameNode) = Unit

    /**
     * Node kinds with no handler of their own add nothing when folded.
     */
    final override fun defaultVisit(node: CxxNameNode) = Unit

    /**
     * Template arguments fold to their angle brackets around the ellipsis, with the arguments left
     * out.
     */
    override fun visitTemplateArguments(node: CxxNameNode.TemplateArguments) =
      renderBracesWithEllipsis(punctuation.templateArgumentsAngleBrackets)

    override fun visitFunctionParameters(node: CxxNameNode.FunctionParameters) =
      renderBracesWithEllipsis(punctuation.functionParametersParens)

    /**
     * Writes the left brace, the ellipsis, then the right brace; for function parameters with the
     * default ellipsis this gives the parameter parens around the folding ellipsis.
     */
    protected open fun renderBracesWithEllipsis(
      braces: RenderPunctuation.Braces,
      ellipsis: String = punctuation.foldingEllipsis
    ) {
      val output = result
      output += braces.left
      try {
        result += ellipsis
      } finally {
        output += braces.right
      }
    }

    /**
     * This and each override below forwards to the visitor's inherited handling and does nothing
     * else, so among the node kinds listed here only template arguments and function parameters
     * are collapsed.
     */
    override fun visitInvalid(invalid: CxxNameNode.Invalid) = super.visitInvalid(invalid)
    override fun visitTypeId(typeId: CxxNameNode.TypeId) = super.visitTypeId(typeId)
    override fun visitTypeSpecifierName(name: CxxNameNode.TypeSpecifier.Name) =
      super.visitTypeSpecifierName(name)

    override fun visitTypeSpecifierFundamental(fundamental: CxxNameNode.TypeSpecifier.Fundamental) =
      super.visitTypeSpecifierFundamental(fundamental)

    override fun visitTypeSpecifierDecltype(decltype: CxxNameNode.TypeSpecifier.Decltype) =
      super.visitTypeSpecifierDecltype(decltype)

    override fun visitDeclaratorEmpty(declarator: CxxNameNode.Declarator.Abstract) =
      super.visitDeclaratorEmpty(declarator)

    override fun visitDeclaratorName(naming: CxxNameNode.Declarator.Naming) =
      super.visitDeclaratorName(naming)

    override fun visitDeclaratorPointer(pointer: CxxNameNode.Declarator.Pointer) =
      super.visitDeclaratorPointer(pointer)

    override fun visitDeclaratorReference(reference: CxxNameNode.Declarator.Reference) =
      super.visitDeclaratorReference(reference)

    override fun visitDeclaratorArray(array: CxxNameNode.Declarator.Array) =
      super.visitDeclaratorArray(array)

    override fun visitDeclaratorFunction(function: CxxNameNode.Declarator.Function) =
      super.visitDeclaratorFunction(function)

    override fun visitFunctionParameter(parameter: CxxNameNode.FunctionParameter) =
      super.visitFunctionParameter(parameter)

    override fun visitSymbolAbiTag(tag: CxxNameNode.SymbolAbiTag) =
      super.visitSymbolAbiTag(tag)

    override fun visitNestedNameSpecifier(name: CxxNameNode.NestedNameSpecifier.Name) =
      super.visitNestedNameSpecifier(name)

    override fun visitEmptyNestedNameSpecifier(empty: CxxNameNode.NestedNameSpecifier.Empty) =
      super.visitEmptyNestedNameSpecifier(empty)

    override fun visitGlobalNamespaceSpecifier(global: CxxNameNode.NestedNameSpecifier.GlobalNamespace) =
      super.visitGlobalNamespaceSpecifier(global)

    override fun visitFunctionScopeSpecifier(scope: CxxNameNode.NestedNameSpecifier.FunctionScope) =
      super.visitFunctionScopeSpecifier(scope)

    override fun visitNestedName(nestedName: CxxNameNode.NestedName) =
      super.visitNestedName(nestedName)

    override fun visitSimpleNameId(id: CxxNameNode.SimpleNameId) = super.visitSimpleNameId(id)
    override fun visitQualifiedId(id: CxxNameNode.QualifiedId) = super.visitQualifiedId(id)
    override fun visitUnqualifiedId(id: CxxNameNode.UnqualifiedId) = super.visitUnqualifiedId(id)
    override fun visitUnqualifiedName(name: CxxNameNode.MemberNameId.Name) =
      super.visitUnqualifiedName(name)

    override fun visitUnqualifiedDestructor(destructor: CxxNameNode.MemberNameId.Destructor) =
      super.visitUnqualifiedDestructor(destructor)

    override fun visitUnqualifiedSimpleOperator(simpleOperator: CxxNameNode.MemberNameId.SimpleOperator) =
      super.visitUnqualifiedSimpleOperator(simpleOperator)

    override fun visitUnqualifiedConversionOperator(conversionOperator: CxxNameNode.MemberNameId.ConversionOperator) =
      super.visitUnqualifiedConversionOperator(conversionOperator)

    override fun visitTemplateArgumentType(type: CxxNameNode.TemplateArgument.Type) =
      super.visitTemplateArgumentType(type)

    override fun visitTemplateArgumentExpression(expression: CxxNameNode.TemplateArgument.Expression) =
      super.visitTemplateArgumentExpression(expression)

    override fun visitNamespaceDecl(namespace: CxxNameNode.NameDecl.NamespaceDecl) =
      super.visitNamespaceDecl(namespace)

    override fun visitAliasDecl(alias: CxxNameNode.NameDecl.TypeDecl.AliasDecl) =
      super.visitAliasDecl(alias)

    override fun visitClassDecl(classDecl: CxxNameNode.NameDecl.TypeDecl.ClassDecl) =
      super.visitClassDecl(classDecl)

    override fun visitTemplateParameters(parameters: CxxNameNode.TemplateParameters) =
      super.visitTemplateParameters(parameters)

    override fun visitTemplateParameter(parameter: CxxNameNode.TemplateParameter) =
      super.visitTemplateParameter(parameter)
  }
}
