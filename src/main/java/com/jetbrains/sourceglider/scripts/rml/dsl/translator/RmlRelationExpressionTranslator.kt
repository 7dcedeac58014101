/*
 * Recursively turns relation expressions of the DSL into RelExpr nodes of the core AST, coding
 * operators, comparisons and quantifiers as integers for their constructors. Scope lives in the
 * context's variables manager: a quantifier or a relation call adds its names as domains,
 * translates what they cover, then removes them, so each name is visible only inside its own
 * subtree. If conditions go through the boolean translator, whose relation comparisons come back
 * here.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.translator

import com.jetbrains.sourceglider.scripts.rml.ast.ExprNot
import com.jetbrains.sourceglider.scripts.rml.ast.ExprRelEquals
import com.jetbrains.sourceglider.scripts.rml.ast.RelExpr
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprBinary
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprCompare
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprConst
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprIf
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprNot
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprQuantify
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprVar
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlAnyArgument
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlArgument
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlBinaryExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlConstRelationExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlIfExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlQuantifiedExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationCallExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlUnaryExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableArgument
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstValue
import com.jetbrains.sourceglider.scripts.rml.parser.Context

/**
 * Translates relation expressions. Variables must be in scope (bound by the assignment or an
 * enclosing exist/forAll) and are marked used. A constant or `_` in a relation call becomes a
 * fresh variable that exist binds, compared with the constant.
 */
class RmlRelationExpressionTranslator(private val context: Context) {
    /**
     * Shared through the context, so names added here are seen by every translator on that context
     * until they are removed.
     */
    private val manager = context.variablesManager
    /**
     * Only grows, so the fresh names of one instance never repeat: _k1, _k2, and so on.
     */
    private var freshCounter = 0

    fun translate(expr: RmlRelationExpression): RelExpr = when (expr) {
        is RmlRelationCallExpr -> translateCall(expr)
        is RmlConstRelationExpr -> RelExprConst(expr.value, expr.arguments.map { variableName(it) }.toTypedArray(), context)
        // Binary operation codes: 0 unites, 1 intersects, 2 implies, 3 subtracts
        is RmlBinaryExpr -> RelExprBinary(
            when (expr.binOp) {
                RmlBinaryExpr.RelationBinOp.OR -> 0
                RmlBinaryExpr.RelationBinOp.AND -> 1
                RmlBinaryExpr.RelationBinOp.IMPLIES -> 2
                RmlBinaryExpr.RelationBinOp.SUBTRACT -> 3
            },
            translate(expr.left), translate(expr.right), context, null)
        is RmlUnaryExpr -> when (expr.unaryOp) {
            // NOT is the only unary operator, so this when needs no else branch.
            RmlUnaryExpr.RelationUnaryOp.NOT -> RelExprNot(translate(expr.subexpr), context)
        }
        is RmlQuantifiedExpr -> translateQuantified(expr)
        is RmlVariableComparisonExpr -> translateComparison(expr)
        is RmlIfExpr -> {
            // A boolean condition gets a new boolean translator on the same context, so option
            // checks and scope stay shared.
            val condition = when (val c = expr.condition) {
                is RmlIfExpr.Condition.BooleanCondition -> RmlBooleanExpressionTranslator(context).translate(c.expr)
                // A relation condition holds while the relation is not empty.
                is RmlIfExpr.Condition.RelationCondition ->
                    ExprNot(ExprRelEquals(translate(c.expr), RelExprConst(false, emptyArray(), context), context), context)
            }
            RelExprIf(condition, translate(expr.trueBranch), translate(expr.falseBranch), context)
        }
        else -> throw RmlParseException("Unsupported expression $expr")
    }

    /**
     * Example: R(x, 5, _) with three declared types checks x, makes _k1 of the second type
     * compared with 5 and _k2 of the third, and gives exist _k1, _k2 of R(x, _k1, _k2) intersected
     * with _k1 == 5.
     */
    private fun translateCall(expr: RmlRelationCallExpr): RelExpr {
        val types = manager.getRelation(expr.relationName)
            ?: throw RmlParseException("Relation ${expr.relationName} is not registered in input/output/temp block")
        // Arity is checked first, since the loop below reads types[i] for each argument.
        if (types.size != expr.arguments.size) {
            throw RmlParseException("Relation ${expr.relationName} takes ${types.size} arguments, not ${expr.arguments.size}")
        }
        val fresh = mutableListOf<String>()
        val constants = mutableListOf<RelExpr>()
        val names = expr.arguments.mapIndexed { i, argument ->
            when (argument) {
                is RmlVariableArgument -> variableName(argument)
                else -> {
                    // Pre-increment, so the first fresh name is _k1.
                    val name = "_k${++freshCounter}"
                    manager.addDomain(name, types[i])
                    fresh.add(name)
                    // A _ argument gets no comparison and ranges freely under the quantifier.
                    if (argument is ConstValue) {
                        constants.add(RelExprCompare(0, name, false, argument.value, true, context))
                    }
                    name
                }
            }
        }
        var result: RelExpr = RelExprVar(expr.relationName, names.toTypedArray(), context)
        constants.forEach { result = RelExprBinary(1, result, it, context, null) }
        // Fresh names leave scope here, before the caller translates anything else.
        fresh.forEach { manager.removeDomain(it) }
        // A call with only variables comes back bare; otherwise exist (code 0) binds the fresh
        // names.
        return if (fresh.isEmpty()) result else RelExprQuantify(0, fresh.toTypedArray(), result, context)
    }

    private fun translateQuantified(expr: RmlQuantifiedExpr): RelExpr {
        expr.variables.forEach { variable ->
            if (manager.containsDomain(variable.name)) {
                throw RmlParseException("Variable ${variable.name} is already defined")
            }
            val type = manager.getDomainType(variable.domainName)
                ?: throw RmlParseException("Domain type ${variable.domainName} of ${variable.name} must be present in the input relations")
            manager.addDomain(variable.name, type)
        }
        val body = translate(expr.body)
        // Removed after the body, so the names stay bound only within it.
        expr.variables.forEach { manager.removeDomain(it.name) }
        val quantifier = when (expr.quantifier) {
            RmlQuantifiedExpr.Quantifier.EXIST -> 0
            RmlQuantifiedExpr.Quantifier.FOR_ALL -> 1
        }
        return RelExprQuantify(quantifier, expr.variables.map { it.name }.toTypedArray(), body, context)
    }

    // Comparison codes: 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=
    private fun translateComparison(expr: RmlVariableComparisonExpr): RelExpr {
        val left = expr.left ?: throw RmlParseException("Comparison $expr has no left value")
        val right = expr.right ?: throw RmlParseException("Comparison $expr has no right value")
        // The operator's ordinal is taken as the code, so the enum must list its operators in the
        // order of the codes above; each flag tells whether that side is a literal.
        return RelExprCompare(expr.binOp.ordinal, operand(left), left is ConstValue, operand(right), right is ConstValue, context)
    }

    private fun operand(argument: RmlArgument): String = when (argument) {
        is ConstValue -> argument.value
        else -> variableName(argument)
    }

    /**
     * Only a variable in scope yields a name; the domain lookup serves just as that check, and its
     * value is unused.
     */
    private fun variableName(argument: RmlArgument): String = when (argument) {
        is RmlVariableArgument -> {
            manager.getDomain(argument.name) ?: throw RmlParseException("Variable ${argument.name} is not defined")
            argument.name
        }
        // _ is a single object, matched by equality; only translateCall turns it into a fresh
        // variable.
        RmlAnyArgument -> throw RmlParseException("_ stands only in relation calls")
        else -> throw RmlParseException("Constant $argument stands only in relation calls and comparisons")
    }
}
