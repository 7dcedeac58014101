/*
 * Maps each condition to an Expr of the core AST built on the shared Context; a negation recurses
 * on its operand, and both sides of a relation equality go through one relation translator.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.translator

import com.jetbrains.sourceglider.scripts.rml.ast.Expr
import com.jetbrains.sourceglider.scripts.rml.ast.ExprNot
import com.jetbrains.sourceglider.scripts.rml.ast.ExprRelEquals
import com.jetbrains.sourceglider.scripts.rml.ast.ExprVar
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlBooleanExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlNotBooleanExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlOptionExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationEqualsExpr
import com.jetbrains.sourceglider.scripts.rml.parser.Context

/** Translates conditions: an option, its negation, or the comparison of two relations. */
class RmlBooleanExpressionTranslator(private val context: Context) {
    /**
     * Created once per boolean translator and reused for every relation comparison it handles.
     */
    private val relationTranslator = RmlRelationExpressionTranslator(context)

    fun translate(expr: RmlBooleanExpression): Expr = when (expr) {
        is RmlOptionExpr -> {
            // An option must be declared in the variables manager before use; otherwise
            // translation stops with RmlParseException, as it does for any other condition type.
            if (!context.variablesManager.containsOption(expr.optionName)) {
                throw RmlParseException("Option ${expr.optionName} is not declared")
            }
            ExprVar(expr.optionName, context)
        }
        is RmlNotBooleanExpr -> ExprNot(translate(expr.expr), context)
        is RmlRelationEqualsExpr ->
            ExprRelEquals(relationTranslator.translate(expr.left), relationTranslator.translate(expr.right), context)
        else -> throw RmlParseException("Unsupported condition $expr")
    }
}
