/*
 * Gives helper visitors access to a primary visitor's node stack, converters, symbol mapping and
 * sibling visitors, reading each one from the primary visitor on every access. Output is built
 * through the stack: currentNode is its top, and executeOnStack pushes a node, runs a block so
 * that anything added to currentNode goes under that node, and then pops it.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.jetbrains.cidr.lang.psi.visitors.OCVisitor
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.swift.codeinsight.resolve.SwiftObjcSymbolMapping
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcNameConverter
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcTypeConverter
import com.jetbrains.swift.symbols.swiftoc.translator.CompositeNode

/**
 * Base for visitors that share the state of a [PrimaryVisitor].
 */
abstract class SecondaryVisitor(val primaryVisitor: PrimaryVisitor) : OCVisitor() {
  val currentNode: CompositeNode
    get() = primaryVisitor.myCurrentStack.peek()
  val typeConverter: SwiftObjcTypeConverter
    get() = primaryVisitor.myTypeConverter
  val mapping: SwiftObjcSymbolMapping
    get() = primaryVisitor.myMapping

  val expressionVisitor: ExpressionVisitor
    get() = primaryVisitor.myExpressionVisitor
  val statementVisitor: StatementVisitor
    get() = primaryVisitor.myStatementVisitor
  internal val typeDeclarationVisitor: TypeDeclarationVisitor
    get() = primaryVisitor.myTypeDeclarationVisitor

  fun CompositeNode.executeOnStack(execution: () -> Unit) {
    primaryVisitor.myCurrentStack.push(this)
    execution()
    // The assertion checks that the block left the stack balanced, so this node is back on top
    // when it is popped.
    assert(primaryVisitor.myCurrentStack.pop() == this)
  }

  @JvmName("executeOnStackOf")
  fun executeOnStack(node: CompositeNode, execution: () -> Unit) = node.executeOnStack(execution)

  fun convertSymbolName(symbol: OCSymbol): SwiftObjcNameConverter.Result {
    val myNameConverter = primaryVisitor.myNameConverter
    // Names are converted with an empty resolve context for the primary visitor's project, not
    // with a context taken from the symbol's own element.
    val context = OCResolveContext.empty(primaryVisitor.myProject)
    return myNameConverter.convertSymbol(symbol, context)
  }
}
