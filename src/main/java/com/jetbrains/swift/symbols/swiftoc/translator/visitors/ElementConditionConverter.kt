/*
 * Emits Swift for an Objective-C expression or declaration used as a condition. Its type is
 * converted first. If the Swift type is neither Swift.Bool nor unknown, the value becomes an
 * explicit comparison, against 0 for integer-compatible types and against nil otherwise, using ==
 * when negated and != when not. Boolean or unknown values are visited directly, wrapped in a unary
 * node with a leading ! when negated.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.jetbrains.cidr.lang.psi.OCDeclaration
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.swift.psi.types.SwiftType
import com.jetbrains.swift.symbols.swiftoc.translator.BinaryExpression
import com.jetbrains.swift.symbols.swiftoc.translator.BinaryOperator
import com.jetbrains.swift.symbols.swiftoc.translator.LiteralExpression
import com.jetbrains.swift.symbols.swiftoc.translator.Operator
import com.jetbrains.swift.symbols.swiftoc.translator.UnaryExpression

/**
 * Converts elements that act as conditions.
 */
private class ElementConditionConverter(private val visitor: ExpressionVisitor) {
  operator fun invoke(element: OCElement?, negation: Boolean = false) {
    // A null element, or one that is neither an expression nor a declaration, adds nothing to the
    // tree.
    if (element == null) return
    val ocType: OCType = when (element) {
      is OCExpression -> element.resolvedType
      is OCDeclaration -> element.resolvedType
      else -> return
    }

    val swiftType = visitor.typeConverter.convertType(ocType)
    // An unknown Swift type skips the comparison and falls through to direct visiting.
    if (swiftType.canonicalText != "Swift.Bool" && swiftType != SwiftType.UNKNOWN) {
      // Non-boolean values are compared against 0 or nil
      val nilOrZero = if (ocType.isIntegerCompatible(OCResolveContext.forPsi(element))) "0" else "nil"
      val swiftBinaryExpression = BinaryExpression(element)
      visitor.currentNode.addChild(swiftBinaryExpression)
      with(visitor) {
        // Example: a negated pointer p gives a binary expression with children p, == and nil, and
        // the element's nodes land inside it.
        swiftBinaryExpression.executeOnStack {
          element.accept(visitor)
          swiftBinaryExpression.addChild(BinaryOperator(if (negation) "==" else "!="))
          swiftBinaryExpression.addChild(LiteralExpression(nilOrZero))
        }
      }
      return
    }

    if (negation) {
      val swiftUnaryExpression = UnaryExpression()
      visitor.currentNode.addChild(swiftUnaryExpression)
      swiftUnaryExpression.addChild(Operator("!"))
      with(visitor) {
        swiftUnaryExpression.executeOnStack { element.accept(visitor) }
      }
    }
    else {
      element.accept(visitor)
    }
  }
}
