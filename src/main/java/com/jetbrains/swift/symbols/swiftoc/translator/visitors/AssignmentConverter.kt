/*
 * Turns an Objective-C assignment into an assignment clause added to the visitor's current node,
 * with a binary expression of receiver, operator sign name and source as its body. When the symbol
 * mapping judges the source as throwing, the source is first built inside a try expression marked
 * optional, and that try expression becomes the right operand.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.jetbrains.cidr.lang.psi.OCAssignmentExpression
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.swift.symbols.swiftoc.translator.AssignmentClause
import com.jetbrains.swift.symbols.swiftoc.translator.TryExpression

internal class AssignmentConverter(private val visitor: ExpressionVisitor) {
  operator fun invoke(expression: OCAssignmentExpression) {
    val parent = expression.parent.let { if (it is OCElement) it else null }
    val swiftAssignmentClause = AssignmentClause(parent)
    visitor.currentNode.addChild(swiftAssignmentClause)

    if (isThrows(expression.sourceExpression, visitor.mapping)) {
      val swiftTryExpression = TryExpression()
      swiftTryExpression.isOptional = true
      with(visitor) {
        // Pushing the try expression as the current node makes the nodes the visitor emits for the
        // source become its children.
        swiftTryExpression.executeOnStack { expression.sourceExpression?.accept(visitor) }
      }
      // This branch builds the expression inside the assignment clause's stack frame, like the
      // non-throwing branch.
      with(visitor) {
        swiftAssignmentClause.executeOnStack {
          visitor.createBinaryExpression(expression.receiverExpression, expression.operationSign.name, swiftTryExpression)
        }
      }
    }
    else {
      with(visitor) {
        swiftAssignmentClause.executeOnStack {
          visitor.createBinaryExpression(expression.receiverExpression, expression.operationSign.name, expression.sourceExpression)
        }
      }
    }
  }
}
