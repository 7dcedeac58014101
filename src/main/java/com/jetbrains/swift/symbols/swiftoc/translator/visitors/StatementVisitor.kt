/*
 * Translates Objective-C statement PSI into a tree of Swift statement nodes, with one visit method
 * per statement kind. Each method creates a Swift node, attaches it to currentNode, then uses
 * executeOnStack so that nodes from nested visits land under that node. Expressions go to
 * expressionVisitor, and type declarations and the current method's context come from
 * typeDeclarationVisitor; other nested elements go back to primaryVisitor. Counting for loops
 * become for-in loops over a range, and other for loops are lowered to a while loop whose body
 * ends with the increment. The set of lowered loops is shared state: visitForStatement fills it
 * before visiting the body, and visitContinueStatement reads it.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression
import com.jetbrains.cidr.lang.psi.OCBinaryExpression
import com.jetbrains.cidr.lang.psi.OCBlockStatement
import com.jetbrains.cidr.lang.psi.OCBreakStatement
import com.jetbrains.cidr.lang.psi.OCCaseStatement
import com.jetbrains.cidr.lang.psi.OCCondition
import com.jetbrains.cidr.lang.psi.OCContinueStatement
import com.jetbrains.cidr.lang.psi.OCDeclaration
import com.jetbrains.cidr.lang.psi.OCDeclarationStatement
import com.jetbrains.cidr.lang.psi.OCDoWhileStatement
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCExpressionStatement
import com.jetbrains.cidr.lang.psi.OCForStatement
import com.jetbrains.cidr.lang.psi.OCForeachStatement
import com.jetbrains.cidr.lang.psi.OCGotoStatement
import com.jetbrains.cidr.lang.psi.OCIfStatement
import com.jetbrains.cidr.lang.psi.OCImplementation
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCPostfixExpression
import com.jetbrains.cidr.lang.psi.OCPrefixExpression
import com.jetbrains.cidr.lang.psi.OCReturnStatement
import com.jetbrains.cidr.lang.psi.OCStatement
import com.jetbrains.cidr.lang.psi.OCSwitchStatement
import com.jetbrains.cidr.lang.psi.OCTryStatement
import com.jetbrains.cidr.lang.psi.OCWhileStatement
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.swift.symbols.SwiftCallableSymbol
import com.jetbrains.swift.symbols.swiftoc.translator.Attribute
import com.jetbrains.swift.symbols.swiftoc.translator.Attributes
import com.jetbrains.swift.symbols.swiftoc.translator.BreakStatement
import com.jetbrains.swift.symbols.swiftoc.translator.CaseItem
import com.jetbrains.swift.symbols.swiftoc.translator.CodeBlock
import com.jetbrains.swift.symbols.swiftoc.translator.CompositeNode
import com.jetbrains.swift.symbols.swiftoc.translator.ConditionClause
import com.jetbrains.swift.symbols.swiftoc.translator.ContinueStatement
import com.jetbrains.swift.symbols.swiftoc.translator.ControlTransferStatement
import com.jetbrains.swift.symbols.swiftoc.translator.DoCatchStatement
import com.jetbrains.swift.symbols.swiftoc.translator.ElseClause
import com.jetbrains.swift.symbols.swiftoc.translator.Expression
import com.jetbrains.swift.symbols.swiftoc.translator.ExpressionCondition
import com.jetbrains.swift.symbols.swiftoc.translator.FallthroughStatement
import com.jetbrains.swift.symbols.swiftoc.translator.ForInStatement
import com.jetbrains.swift.symbols.swiftoc.translator.Identifier
import com.jetbrains.swift.symbols.swiftoc.translator.IfStatement
import com.jetbrains.swift.symbols.swiftoc.translator.LiteralExpression
import com.jetbrains.swift.symbols.swiftoc.translator.RangeCollection
import com.jetbrains.swift.symbols.swiftoc.translator.RepeatWhileStatement
import com.jetbrains.swift.symbols.swiftoc.translator.ReturnStatement
import com.jetbrains.swift.symbols.swiftoc.translator.StatementWrapper
import com.jetbrains.swift.symbols.swiftoc.translator.SwitchCase
import com.jetbrains.swift.symbols.swiftoc.translator.SwitchLabel
import com.jetbrains.swift.symbols.swiftoc.translator.SwitchStatement
import com.jetbrains.swift.symbols.swiftoc.translator.ThrowStatement
import com.jetbrains.swift.symbols.swiftoc.translator.TryExpression
import com.jetbrains.swift.symbols.swiftoc.translator.VariableDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.WhileStatement

class StatementVisitor(primaryVisitor: PrimaryVisitor) : SecondaryVisitor(primaryVisitor) {
    /**
     * How visitReturnStatement renders a return: EMPTY has no operand, NORMAL and UNKNOWN keep the
     * operand, and THROW becomes a throw of the method's error value.
     */
    private enum class ReturnStatementType {
        NORMAL,
        THROW,
        EMPTY,
        UNKNOWN
    }

    /**
     * For loops translated as while loops, added by visitForStatement and looked up by
     * visitContinueStatement; entries are never removed, so the set only grows for the life of
     * this visitor.
     */
    private val forStatementsAsWhile = mutableSetOf<OCForStatement>()

    /**
     * The CodeBlock is attached before the children are visited, so each child statement is added
     * inside it in source order.
     */
    override fun visitBlockStatement(stmt: OCBlockStatement) {
        val swiftCodeBlock = CodeBlock(stmt)
        currentNode.addChild(swiftCodeBlock)
        executeOnStack(swiftCodeBlock) {
            stmt.acceptChildren(primaryVisitor)
        }
    }

    override fun visitExpressionStatement(stmt: OCExpressionStatement) {
        // A statement whose expression is judged throwing is wrapped in a TryExpression node that
        // holds the translated expression; an assignment is never wrapped, even when it throws.
        if (isThrows(stmt.expression, mapping) && stmt.expression !is OCAssignmentExpression) {
            val swiftTryExpression = TryExpression(stmt)
            currentNode.addChild(swiftTryExpression)
            executeOnStack(swiftTryExpression) {
                stmt.expression.accept(expressionVisitor)
            }
        } else {
            stmt.expression.accept(expressionVisitor)
        }
    }

    override fun visitBreakStatement(stmt: OCBreakStatement) {
        val swiftBreakStmt = BreakStatement("break", stmt)
        currentNode.addChild(swiftBreakStmt)
    }

    override fun visitContinueStatement(stmt: OCContinueStatement) {
        // Finds the nearest enclosing loop of any of the four kinds, so a continue inside a while
        // nested in a for refers to the while and gets no increment.
        val loop = PsiTreeUtil.getParentOfType(stmt, OCForStatement::class.java, OCWhileStatement::class.java,
            OCDoWhileStatement::class.java, OCForeachStatement::class.java)
        // When that loop is a for lowered to a while, the increment is emitted just before the
        // continue, because continue would otherwise skip the increment placed at the end of the
        // while body. This relies on visitForStatement adding the loop to the set before it visits
        // the body.
        if (loop is OCForStatement && loop in forStatementsAsWhile) {
            loop.increment?.accept(primaryVisitor)
        }
        val swiftContinueStmt = ContinueStatement("continue", stmt)
        currentNode.addChild(swiftContinueStmt)
    }

    /**
     * Goto has no dedicated translation and is kept as a generic control transfer tagged "goto".
     */
    override fun visitGotoStatement(stmt: OCGotoStatement) {
        currentNode.addChild(ControlTransferStatement("goto", stmt))
    }

    /**
     * Decides the kind from the method being translated: UNKNOWN when there is no method symbol or
     * no mapped SwiftCallableSymbol, EMPTY in constructors, NORMAL in non-throwing methods. In a
     * throwing method the operand text decides: text that converts to true becomes a bare return,
     * text that converts to nil or false becomes a throw, and anything else, including a missing
     * operand, stays NORMAL.
     */
    private fun distinguishReturnStatement(stmt: OCReturnStatement): ReturnStatementType {
        val symbol =
            typeDeclarationVisitor.currentMethod.symbol ?: return ReturnStatementType.UNKNOWN

        // The constructor check runs before the mapping lookup, so a constructor yields EMPTY even
        // without a mapped symbol.
        if (isConstructor(symbol)) {
            return ReturnStatementType.EMPTY
        }

        val swiftCallableSymbol =
            (mapping[symbol] as? SwiftCallableSymbol) ?: return ReturnStatementType.UNKNOWN

        if (!isThrows(swiftCallableSymbol)) {
            return ReturnStatementType.NORMAL
        }

        return when (stmt.expression?.textWithMacros?.tryConvertToNilOrBoolean) {
            BooleanLiteral.TRUE -> ReturnStatementType.EMPTY
            NilLiteral.NIL, BooleanLiteral.FALSE -> ReturnStatementType.THROW
            else -> ReturnStatementType.NORMAL
        }
    }

    /**
     * UNKNOWN is handled like NORMAL, so a return in a method that cannot be resolved still keeps
     * its operand.
     */
    override fun visitReturnStatement(stmt: OCReturnStatement) {
        when (distinguishReturnStatement(stmt)) {
            ReturnStatementType.EMPTY -> {
                val swiftReturnStmt = ReturnStatement(stmt)
                currentNode.addChild(swiftReturnStmt)
            }

            ReturnStatementType.NORMAL, ReturnStatementType.UNKNOWN -> {
                val swiftReturnStmt = ReturnStatement(stmt)
                currentNode.addChild(swiftReturnStmt)
                executeOnStack(swiftReturnStmt) {
                    stmt.expression?.accept(expressionVisitor)
                }
            }

            ReturnStatementType.THROW -> {
                val swiftThrowStatement = ThrowStatement(stmt)
                currentNode.addChild(swiftThrowStatement)
                // The thrown value is the current method's errorValue, not the return operand;
                // when that value is null the ThrowStatement gets no child.
                executeOnStack(swiftThrowStatement) {
                    typeDeclarationVisitor.currentMethod.errorValue?.accept(expressionVisitor)
                }
            }
        }
    }

    /**
     * Inside a constructor, an if that only guards self initialization is flattened: its then
     * branch is emitted directly and its else branch is not visited. A condition counts as
     * redundant when it is the text self, a binary expression with self on the left and a
     * nil-converting right operand, or an assignment that isSelfInitialization accepts.
     */
    override fun visitIfStatement(stmt: OCIfStatement) {
        // Matching is done on the text, so only the exact spelling self on the left is recognized;
        // the caller strips outer parentheses before calling this.
        fun isConditionRedundant(condition: OCExpression?): Boolean =
            when (condition) {
                is OCAssignmentExpression -> isSelfInitialization(condition)
                is OCBinaryExpression ->
                    condition.left?.text == "self" &&
                            condition.right?.textWithMacros?.tryConvertToNilOrBoolean ==
                            NilLiteral.NIL

                else -> condition?.text == "self"
            }

        val containingMethodSymbol = typeDeclarationVisitor.currentMethod.symbol

        if (containingMethodSymbol != null && isConstructor(containingMethodSymbol)) {
            val condition = unwrapParentheses(stmt.condition?.expression)
            if (isConditionRedundant(condition)) {
                stmt.thenBranch?.acceptChildren(primaryVisitor)
                return
            } else if (condition is OCAssignmentExpression) {
                // An assignment to self that is not a recognized self initialization keeps its
                // right-hand side as a separate statement before the flattened then branch, so the
                // if disappears but the call is still made.
                if (condition.receiverExpression.text == "self") {
                    condition.sourceExpression?.accept(primaryVisitor)
                    stmt.thenBranch?.acceptChildren(primaryVisitor)
                    return
                }
            }
        }

        val swiftIfStatement = IfStatement(stmt)
        currentNode.addChild(swiftIfStatement)
        createCondition(swiftIfStatement, stmt.condition, true)
        // Without a condition, the then branch is taken as the first child statement of the if.
        val thenBranch = if (stmt.condition == null) {
            PsiTreeUtil.getChildOfType(stmt, OCStatement::class.java)
        } else {
            stmt.thenBranch
        }
        createBody(swiftIfStatement, thenBranch)

        // An else-if chain is kept as an IfStatement nested directly in the ElseClause with no
        // extra code block; any other else branch gets its body through createBody.
        stmt.elseBranch?.let { elseBranch ->
            val swiftElseClause = ElseClause(elseBranch)
            swiftIfStatement.addChild(swiftElseClause)
            if (elseBranch is OCIfStatement) {
                executeOnStack(swiftElseClause) {
                    elseBranch.accept(primaryVisitor)
                }
            } else {
                createBody(swiftElseClause, elseBranch)
            }
        }
    }

    override fun visitWhileStatement(stmt: OCWhileStatement) {
        val swiftWhileStatement = WhileStatement(stmt)

        currentNode.addChild(swiftWhileStatement)
        // Passing true wraps the condition in a ConditionClause, the same as for if and for the
        // fallback for loop.
        createCondition(swiftWhileStatement, stmt.condition, true)
        createBody(swiftWhileStatement, stmt.body)
    }

    override fun visitDoWhileStatement(stmt: OCDoWhileStatement) {
        // A do-while whose while keyword comes from a macro expansion is dropped entirely, body
        // included.
        if (stmt.whileKeyword is OCMacroForeignLeafElement) return

        val swiftRepeatWhileStatement = RepeatWhileStatement(stmt)

        currentNode.addChild(swiftRepeatWhileStatement)
        // Unlike while, the repeat-while condition is attached without a ConditionClause.
        createCondition(swiftRepeatWhileStatement, stmt.condition)
        createBody(swiftRepeatWhileStatement, stmt.body)
    }

    /**
     * Result of recognizing a counting for loop: the loop variable's name and the range it runs
     * over.
     */
    data class ForLoopInfo(val iteratorName: String, val range: RangeCollection)

    /**
     * Recognizes a for loop that steps by one through a numeric range and returns null for
     * anything else, which sends the caller to the while fallback. For example, for (int i = 0; i
     * < n; i++) gives name i, start 0, end n, not inclusive and not reversed; a step of i += 2
     * returns null.
     */
    private fun tryDistinguishForLoop(
        initializer: OCStatement?,
        condition: OCExpression?,
        increment: OCStatement?
    ): ForLoopInfo? {
        data class InitializerInfo(val iteratorName: String, val start: OCExpression?)
        data class ConditionInfo(val end: OCExpression?, val isInclusive: Boolean)

        fun getInitializerInfo(initializer: OCStatement): InitializerInfo? {
            /**
             * NSInteger is accepted by its name, in addition to the integer and number checks on
             * the type.
             */
            fun OCType.isRangeCompatible(context: OCResolveContext): Boolean = isIntegerCompatible(context)
                    || isNumberCompatible(context) || name == "NSInteger"

            // get variable name and start value
            val resolveContext = OCResolveContext.forPsi(initializer)
            when (initializer) {
                is OCDeclarationStatement -> {
                    // Only the first declarator is read, so in int i = 0, j = 5 the loop variable
                    // is i and j is ignored.
                    val declaration = initializer.declaration
                    if (!declaration.type.isRangeCompatible(resolveContext)) return null
                    return InitializerInfo(
                        declaration.declarators[0].name,
                        declaration.declarators[0].initializer
                    )
                }

                is OCExpressionStatement -> {
                    val expression = initializer.expression as? OCAssignmentExpression ?: return null
                    // For an assignment such as i = 0, the type comes from the right-hand side; a
                    // missing source or an unresolved type rejects the loop.
                    if (expression.sourceExpression?.resolvedType?.isRangeCompatible(resolveContext) != true) {
                        return null
                    }
                    return InitializerInfo(expression.receiverExpression.text, expression.sourceExpression)
                }

                else -> return null
            }
        }

        fun getConditionInfo(condition: OCExpression): ConditionInfo? {
            // Only the sign and the right operand are read, and the left operand is not compared
            // with the loop variable. A sign whose name contains = but is not != counts as
            // inclusive, so i <= n gives a closed range and i < n an open one.
            if (condition !is OCBinaryExpression) return null
            // get end value and isInclusive
            return ConditionInfo(condition.right, "=" in condition.operationSign.name && condition.operationSign.name != "!=")
        }

        /**
         * Returns false for counting up, true for counting down and null for any other step. +=
         * and -= qualify only with the literal 1, so i += 1 is accepted and i += k is not.
         */
        fun isReversed(increment: OCStatement): Boolean? {
            // get isReversed
            val expression = (increment as? OCExpressionStatement)?.expression ?: return null
            when (expression) {
                is OCPostfixExpression ->
                    return when (expression.operationSign.name) {
                        "++" -> false
                        "--" -> true
                        else -> null
                    }

                is OCPrefixExpression ->
                    return when (expression.operationSign.name) {
                        "++" -> false
                        "--" -> true
                        else -> null
                    }

                is OCAssignmentExpression -> {
                    val source = expression.sourceExpression as? OCLiteralExpression ?: return null
                    if (source.text != "1") return null
                    return when (expression.operationSign.name) {
                        "+=" -> false
                        "-=" -> true
                        else -> null
                    }
                }

                else -> return null
            }
        }

        /**
         * All three parts are required, so for (;;) and loops without an increment always take the
         * while fallback.
         */
        if (initializer == null || condition == null || increment == null) return null

        /**
         * Each check stops at the first part that does not match. No node is built before the
         * range below, so a rejected loop leaves the tree unchanged.
         */
        val (iteratorName, start) = getInitializerInfo(initializer) ?: return null
        val (end, isInclusive) = getConditionInfo(condition) ?: return null
        val isReversed = isReversed(increment) ?: return null

        val swiftRangeCollection = RangeCollection(isInclusive, isReversed)
        /**
         * Start is added before end, so the range's children are ordered start, then end.
         */
        primaryVisitor.addExpressionOrStub(swiftRangeCollection, start)
        primaryVisitor.addExpressionOrStub(swiftRangeCollection, end)

        return ForLoopInfo(iteratorName, swiftRangeCollection)
    }

    /**
     * A recognized counting loop becomes a for-in loop. Any other for loop becomes its initializer
     * followed by a while loop.
     */
    override fun visitForStatement(stmt: OCForStatement) {
        // for statement body
        val body = stmt.body

        val tryDistinguishResult = tryDistinguishForLoop(stmt.initializer, stmt.condition?.expression, stmt.increment)
        if (tryDistinguishResult != null) {
            createForInLoop(tryDistinguishResult.iteratorName, tryDistinguishResult.range, body, stmt)
            return
        }

        // for statement initializer
        val wrapper = StatementWrapper(stmt)
        // The initializer is emitted once, in a StatementWrapper placed before the while loop at
        // the same level, so anything it declares precedes both the condition and the body.
        currentNode.addChild(wrapper)
        executeOnStack(wrapper) {
            stmt.initializer?.accept(primaryVisitor)
        }

        val swiftWhileStatement = WhileStatement()
        currentNode.addChild(swiftWhileStatement)

        // The body block is attached to the while node before the condition clause, so it comes
        // first among the while node's children.
        val swiftWhileBody = CodeBlock()
        swiftWhileStatement.addChild(swiftWhileBody)
        // for statement condition
        val condition = stmt.condition?.expression

        if (condition != null)
            createCondition(swiftWhileStatement, condition, true)
        else {
            val swiftConditionalClause = ConditionClause(stmt.condition)
            swiftWhileStatement.addChild(swiftConditionalClause)
            val swiftExpressionCond = ExpressionCondition(condition)
            swiftConditionalClause.addChild(swiftExpressionCond)
            swiftExpressionCond.addChild(LiteralExpression("true"))
        }

        // The increment runs after the body on every iteration; a continue in the body is
        // therefore preceded by its own copy of the increment in the translated loop.
        forStatementsAsWhile.add(stmt)
        executeOnStack(swiftWhileBody) {
            body?.acceptChildren(primaryVisitor)
            stmt.increment?.accept(primaryVisitor)
        }
    }

    /**
     * The for-in node holds, in order, the iterator identifier, the collection expression and the
     * body.
     */
    private fun createForInLoop(
        iteratorName: String,
        collection: Expression,
        body: OCStatement?,
        prototype: OCStatement? = null
    ) {
        val swiftForInStatement = ForInStatement(prototype)
        currentNode.addChild(swiftForInStatement)

        swiftForInStatement.addChild(Identifier(iteratorName))
        swiftForInStatement.addChild(collection)

        createBody(swiftForInStatement, body)
    }

    override fun visitForeachStatement(statement: OCForeachStatement) {
        // Returns without emitting anything when the loop has no declared iterator or no
        // collection expression.
        val iterator =
            (statement.variableDeclaration as? OCDeclaration)?.declarators?.firstOrNull() ?: return
        val ocCollection = statement.collectionExpression ?: return
        val body = statement.body

        // The collection is translated into a throwaway CodeBlock only to capture the node it
        // produces. If its first child is not an Expression, the whole loop is skipped.
        val stubParent = CodeBlock()
        executeOnStack(stubParent) {
            ocCollection.accept(primaryVisitor)
        }
        val collection = stubParent.children.firstOrNull() as? Expression ?: return
        val name = iterator.name

        createForInLoop(name, collection, body, statement)
    }

    /**
     * Builds Swift cases from the flat children of the switch body, collecting each label and the
     * statements after it into one SwitchCase until a break or the next label closes it. For
     * example, case 1: a(); case 2: b(); break; yields a first case that ends in fallthrough,
     * because no break came before case 2, and a second case closed by the break.
     */
    override fun visitSwitchStatement(stmt: OCSwitchStatement) {
        val swiftSwitchStatement = SwitchStatement(stmt)
        currentNode.addChild(swiftSwitchStatement)

        executeOnStack(swiftSwitchStatement) {
            stmt.expression?.expression?.accept(expressionVisitor)
        }
        // The case being filled is attached to the switch only when it is closed, which is why a
        // fresh SwitchCase is created after each addChild.
        var swiftCaseStatement = SwitchCase()
        var prevStatement: PsiElement? = null
        val body = stmt.body

        if (body != null) {
            for (statement in body.children) {
                // The first child is visited into the open case, whatever kind of statement it is.
                if (prevStatement == null) {
                    executeOnStack(swiftCaseStatement) {
                        statement.accept(this)
                    }
                } else if (statement is OCCaseStatement) {
                    // A label reached without a preceding break closes the open case with an
                    // explicit fallthrough, because Swift cases do not fall through on their own.
                    if (prevStatement !is OCBreakStatement && swiftCaseStatement.children.last() !is BreakStatement) {
                        swiftCaseStatement.addChild(FallthroughStatement("fallthrough"))
                        swiftSwitchStatement.addChild(swiftCaseStatement)
                        swiftCaseStatement = SwitchCase()
                    }

                    executeOnStack(swiftCaseStatement) {
                        statement.accept(this)
                    }

                    // A label whose nested statement was a break has already ended its case, so
                    // the case is closed here. That break then becomes the previous statement, so
                    // the next label adds no fallthrough.
                    if (swiftCaseStatement.children.last() is BreakStatement) {
                        swiftSwitchStatement.addChild(swiftCaseStatement)
                        swiftCaseStatement = SwitchCase()
                        // the case already ended with a break, so its nested statement counts as the previous one
                        prevStatement = statement.statement
                        continue
                    }
                } else if (statement is OCBreakStatement) {
                    // A break after a label plus at least one statement just closes the case
                    // without emitting break. A case holding only its label has size 1 and gets an
                    // explicit break, because a Swift case cannot be empty.
                    if (swiftCaseStatement.children.size >= 2) {
                        swiftSwitchStatement.addChild(swiftCaseStatement)
                        swiftCaseStatement = SwitchCase()
                    } else {
                        val swiftBreakStmt = BreakStatement("break")

                        swiftCaseStatement.addChild(swiftBreakStmt)
                        swiftSwitchStatement.addChild(swiftCaseStatement)

                        swiftCaseStatement = SwitchCase()
                    }
                } else {
                    executeOnStack(swiftCaseStatement) {
                        statement.accept(this)
                    }
                }

                prevStatement = statement
                assert(prevStatement != null)
            }
            // A trailing case is attached only when it holds something, so a switch ending in
            // break adds no empty case.
            if (swiftCaseStatement.children.isNotEmpty()) {
                swiftSwitchStatement.addChild(swiftCaseStatement)
            }
        }
    }

    /**
     * Emits one label per chain of directly nested cases: case 1: case 2: x(); gives one
     * SwitchLabel with items for 1 and 2. A default label adds no item for itself.
     */
    override fun visitCaseStatement(stmt: OCCaseStatement) {
        val swiftCaseLabel = SwitchLabel(stmt)
        currentNode.addChild(swiftCaseLabel)
        var swiftCaseItem = CaseItem()
        if (!stmt.isDefault) {
            swiftCaseLabel.addChild(swiftCaseItem)

            executeOnStack(swiftCaseItem) {
                stmt.expression?.accept(expressionVisitor)
            }
        }

        var statement = stmt.statement
        while (statement is OCCaseStatement) {
            swiftCaseItem = CaseItem()
            swiftCaseLabel.addChild(swiftCaseItem)
            executeOnStack(swiftCaseItem) {
                (statement as? OCCaseStatement)?.expression?.accept(expressionVisitor)
            }
            statement = statement.statement
        }

        // The statement under the last label in the chain is visited after all items, so it is
        // added to the current case right after the label.
        statement?.accept(this)
    }

    override fun visitDeclarationStatement(stmt: OCDeclarationStatement) {
        stmt.declaration.accept(this)
    }

    /**
     * A declaration whose type element is a struct type goes to typeDeclarationVisitor, and is
     * also converted as a typedef when it is one; no variable is produced. Otherwise a typedef is
     * converted, and anything else becomes a variable declaration.
     */
    override fun visitDeclaration(declaration: OCDeclaration) {
        val typeElement = declaration.typeElement
        val ocType = typeElement?.type

        if (typeElement != null && ocType is OCStructType) {
            // The type definition is taken as the first child of the type element; when there is
            // none, only the typedef, if any, is converted.
            val structOrEnumDeclaration = typeElement.children.getOrNull(0)
            if (structOrEnumDeclaration != null) {
                primaryVisitor.addHeadComment(declaration)
                structOrEnumDeclaration.accept(typeDeclarationVisitor)
            }

            if (declaration.isTypedef) {
                typeDeclarationVisitor.convertTypeDef(declaration)
            }
            return
        } else if (declaration.isTypedef) {
            typeDeclarationVisitor.convertTypeDef(declaration)
        } else {
            val swiftVariableDeclaration = VariableDeclaration(declaration.parent)
            currentNode.addChild(swiftVariableDeclaration)
            // The Attributes node is always attached, even when it stays empty.
            val attributes = Attributes()
            swiftVariableDeclaration.addChild(attributes)

            // The implementation check comes first, so a declaration whose grandparent is an
            // OCImplementation gets private even when it is also static.
            if (declaration.parent?.parent is OCImplementation) {
                attributes.addChild(Attribute("private"))
            } else if (declaration.isStatic) {
                attributes.addChild(Attribute("fileprivate"))
            }

            executeOnStack(swiftVariableDeclaration) {
                // Each declarator is translated by expressionVisitor under the same
                // VariableDeclaration.
                declaration.declarators.forEach { it.accept(expressionVisitor) }
            }
        }
    }

    /**
     * Produces a do-catch node with a single CodeBlock for the do part, followed by the catch
     * sections as further children of the do-catch node.
     */
    override fun visitTryStatement(stmt: OCTryStatement) {
        val swiftDoCatchStatement = DoCatchStatement()
        currentNode.addChild(swiftDoCatchStatement)

        val swiftCodeBlock = CodeBlock()
        swiftDoCatchStatement.addChild(swiftCodeBlock)

        // The finally section is visited first, so its statements come before the body's
        // statements in the same block.
        executeOnStack(swiftCodeBlock) {
            stmt.finallySection?.accept(primaryVisitor)
        }

        val ocBody = stmt.body
        // The body is translated statement by statement rather than as a block, so its statements
        // join the do block directly instead of nesting another CodeBlock. A body that is not a
        // block statement is skipped.
        if (ocBody is OCBlockStatement) {
            executeOnStack(swiftCodeBlock) {
                ocBody.statements.forEach { it.accept(this) }
            }
        }

        executeOnStack(swiftDoCatchStatement) {
            stmt.catchSections.forEach { it.accept(primaryVisitor) }
        }
    }

    /**
     * Picks the element to use as the condition, attaches an ExpressionCondition to parent,
     * optionally inside a ConditionClause, and has expressionVisitor fill it. An OCCondition
     * contributes its expression, or its declaration when it has no expression; a bare expression
     * is used as it is; anything else gives a null element.
     */
    private fun createCondition(parent: CompositeNode, condition: OCElement?, wrapToClause: Boolean = false) {
        val conditionElement =
            when (condition) {
                is OCCondition -> condition.expression ?: condition.declaration
                is OCExpression -> condition
                else -> null
            }
        val swiftExpressionCond =
            ExpressionCondition(conditionElement)

        if (wrapToClause) {
            // The clause records the enclosing OCCondition when the element's parent is one, and
            // null otherwise.
            val swiftConditionalClause = ConditionClause(conditionElement?.parent as? OCCondition)
            parent.addChild(swiftConditionalClause)
            swiftConditionalClause.addChild(swiftExpressionCond)
        } else {
            parent.addChild(swiftExpressionCond)
        }

        executeOnStack(swiftExpressionCond) {
            expressionVisitor.convertElementToCondition(conditionElement)
        }
    }

    /**
     * Gives parent a body in both cases. A block statement is visited by primaryVisitor with
     * parent on the stack, so the block's own translation lands under parent. A single statement
     * gets a new CodeBlock, so if (x) y(); still puts y() inside a block, and a missing body
     * produces an empty CodeBlock.
     */
    private fun createBody(parent: CompositeNode, statement: OCStatement?) {
        if (statement is OCBlockStatement) {
            executeOnStack(parent) {
                statement.accept(primaryVisitor)
            }
        } else {
            val swiftBody = CodeBlock()
            parent.addChild(swiftBody)

            executeOnStack(swiftBody) {
                statement?.accept(primaryVisitor)
            }
        }
    }
}
