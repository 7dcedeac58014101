/*
 * Translates Objective-C expression PSI into a tree of Swift syntax nodes. Each visit method
 * creates Swift nodes and attaches them to currentNode. It then converts sub-expressions inside
 * executeOnStack on the new node, so their nodes become its children in the order the calls add
 * them. Statements and block bodies are handed back to primaryVisitor. Message sends go to a
 * SendMessageExpressionVisitor that is built around this visitor and calls its internal create and
 * convert helpers. C constructs with no Swift expression form, such as an assignment or ++ used as
 * a value, become immediately called closures.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCArraySelectionExpression
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression
import com.jetbrains.cidr.lang.psi.OCBinaryExpression
import com.jetbrains.cidr.lang.psi.OCBlockExpression
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCastExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCConditionalExpression
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCExpressionStatement
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCMacroCall
import com.jetbrains.cidr.lang.psi.OCNSArrayLiteral
import com.jetbrains.cidr.lang.psi.OCNSDictionaryLiteral
import com.jetbrains.cidr.lang.psi.OCParenthesizedExpression
import com.jetbrains.cidr.lang.psi.OCPostfixExpression
import com.jetbrains.cidr.lang.psi.OCPrefixExpression
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression
import com.jetbrains.cidr.lang.psi.OCReferenceExpression
import com.jetbrains.cidr.lang.psi.OCSendMessageExpression
import com.jetbrains.cidr.lang.psi.OCSizeofExpression
import com.jetbrains.cidr.lang.psi.OCStatementExpression
import com.jetbrains.cidr.lang.psi.OCThrowExpression
import com.jetbrains.cidr.lang.psi.OCUnaryExpression
import com.jetbrains.cidr.lang.symbols.objc.OCInstanceVariableSymbol
import com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbol
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.swift.psi.types.SwiftType
import com.jetbrains.swift.symbols.SwiftCallableSymbol
import com.jetbrains.swift.symbols.swiftoc.translator.Argument
import com.jetbrains.swift.symbols.swiftoc.translator.ArrayLiteral
import com.jetbrains.swift.symbols.swiftoc.translator.AsExpression
import com.jetbrains.swift.symbols.swiftoc.translator.AssignmentClause
import com.jetbrains.swift.symbols.swiftoc.translator.BinaryExpression
import com.jetbrains.swift.symbols.swiftoc.translator.BinaryOperator
import com.jetbrains.swift.symbols.swiftoc.translator.ClosureExpression
import com.jetbrains.swift.symbols.swiftoc.translator.ClosureParameterClause
import com.jetbrains.swift.symbols.swiftoc.translator.ClosureSignature
import com.jetbrains.swift.symbols.swiftoc.translator.ConditionalExpression
import com.jetbrains.swift.symbols.swiftoc.translator.ConditionalExpressionNegative
import com.jetbrains.swift.symbols.swiftoc.translator.ConditionalExpressionPositive
import com.jetbrains.swift.symbols.swiftoc.translator.DictionaryLiteralElement
import com.jetbrains.swift.symbols.swiftoc.translator.Expression
import com.jetbrains.swift.symbols.swiftoc.translator.ExpressionCondition
import com.jetbrains.swift.symbols.swiftoc.translator.FunctionCallExpression
import com.jetbrains.swift.symbols.swiftoc.translator.FunctionResult
import com.jetbrains.swift.symbols.swiftoc.translator.GenericArgument
import com.jetbrains.swift.symbols.swiftoc.translator.Identifier
import com.jetbrains.swift.symbols.swiftoc.translator.Initializer
import com.jetbrains.swift.symbols.swiftoc.translator.IsExpression
import com.jetbrains.swift.symbols.swiftoc.translator.LiteralExpression
import com.jetbrains.swift.symbols.swiftoc.translator.MemberExpression
import com.jetbrains.swift.symbols.swiftoc.translator.MethodCallExpression
import com.jetbrains.swift.symbols.swiftoc.translator.Operator
import com.jetbrains.swift.symbols.swiftoc.translator.ParenthesizedArgumentList
import com.jetbrains.swift.symbols.swiftoc.translator.ParenthesizedExpression
import com.jetbrains.swift.symbols.swiftoc.translator.PatternInitializer
import com.jetbrains.swift.symbols.swiftoc.translator.PostfixExpression
import com.jetbrains.swift.symbols.swiftoc.translator.PrefixExpression
import com.jetbrains.swift.symbols.swiftoc.translator.ReferenceExpression
import com.jetbrains.swift.symbols.swiftoc.translator.ReturnStatement
import com.jetbrains.swift.symbols.swiftoc.translator.StubNode
import com.jetbrains.swift.symbols.swiftoc.translator.SubscriptExpression
import com.jetbrains.swift.symbols.swiftoc.translator.TryExpression
import com.jetbrains.swift.symbols.swiftoc.translator.TupleExpression
import com.jetbrains.swift.symbols.swiftoc.translator.TypeElement
import com.jetbrains.swift.symbols.swiftoc.translator.UnaryExpression
import com.jetbrains.swift.symbols.swiftoc.translator.visitors.SendMessageExpressionVisitor.ArgumentInfo

/**
 * Converts each Objective-C expression it visits into Swift nodes appended under currentNode. It
 * takes type conversion from typeConverter and symbol correspondences from mapping. Parts that are
 * statements rather than expressions go back to primaryVisitor.
 */
class ExpressionVisitor(primaryVisitor: PrimaryVisitor) : SecondaryVisitor(primaryVisitor) {


    /**
     * Builds a closure whose first child is its signature. The signature has a parameter clause
     * only when the block declares parameters, then a function result node.
     */
    override fun visitBlockExpression(blockExpression: OCBlockExpression) {
        val swiftClosure = ClosureExpression().apply {
            currentNode.addChild(this)
        }
        val swiftClosureSignature = ClosureSignature().apply { swiftClosure.addChild(this) }
        val ocParameters = blockExpression.parameters
        if (ocParameters != null) {
            val swiftParameterClause = ClosureParameterClause().apply { swiftClosureSignature.addChild(this) }
            // Parameters are created through primaryVisitor while the clause is on the stack, so
            // each one lands in this clause in source order.
            swiftParameterClause.executeOnStack {
                for (it in ocParameters) {
                    primaryVisitor.createParameter(it.name, "", typeConverter.convertType(it.type).canonicalText)
                }
            }
        }
        val swiftFunctionResult = FunctionResult().apply { swiftClosureSignature.addChild(this) }
        val resultType = typeConverter.convertType(blockExpression.returnType)
        // A Void block still gets a FunctionResult node, but an empty one with no type element.
        if (resultType != SwiftType.VOID) {
            swiftFunctionResult.addChild(TypeElement(resultType.canonicalText))
        }
        // The body's children are visited by primaryVisitor, not this visitor, since they are
        // statements. They follow the signature inside the closure. A block without a body leaves
        // the closure holding only its signature.
        swiftClosure.executeOnStack {
            blockExpression.body?.children?.forEach { it.accept(primaryVisitor) }
        }
    }

    /**
     * Two cases emit nothing. One is an assignment to self inside a constructor. The other is an
     * assignment to a receiver of type "NSError *" in a method whose Swift counterpart throws; its
     * source expression is stored as the current method's errorValue instead. Otherwise a
     * statement-level assignment becomes an assignment clause, and one used as a value is wrapped
     * in a closure call.
     */
    override fun visitAssignmentExpression(expression: OCAssignmentExpression) {
        // Emits an AssignmentClause holding a binary expression of receiver, the original operator
        // token name and source, with the OC assignment as prototype, so compound operators keep
        // their sign.
        fun convertAssignment(assignment: OCAssignmentExpression) {
            val swiftAssignment = AssignmentClause().apply { currentNode.addChild(this) }
            swiftAssignment.executeOnStack {
                createBinaryExpression(assignment.receiverExpression, assignment.operationSign.name,
                        assignment.sourceExpression, assignment)
            }
        }

        // The checks below need the symbol of the method being translated; without one the
        // assignment goes straight to conversion.
        val containingMethodSymbol = typeDeclarationVisitor.currentMethod.symbol
        if (containingMethodSymbol != null) {
            val isConstructor = isConstructor(containingMethodSymbol)
            if (isConstructor && isSelfInitialization(expression)) {
                return
            }
            (mapping[containingMethodSymbol] as? SwiftCallableSymbol)?.apply {
                // The type is compared by its printed name, so only a receiver whose resolved type
                // name is exactly "NSError *" takes this path.
                if (isThrows(this) && expression.receiverExpression.resolvedType.name == "NSError *") {
                    typeDeclarationVisitor.currentMethod.errorValue = expression.sourceExpression
                    return
                }
            }
        }
        // Only a direct child of an expression statement can stand as a Swift assignment; any
        // other parent means the value is used.
        if (expression.parent is OCExpressionStatement) {
            convertAssignment(expression)
        } else {
            // An assignment used as a value becomes an immediately called closure returning the receiver
            val parenthesized = ParenthesizedExpression().apply { currentNode.addChild(this) }
            val swiftClosureCall = FunctionCallExpression().apply { parenthesized.addChild(this) }
            val swiftClosure = ClosureExpression().apply { swiftClosureCall.addChild(this) }
            swiftClosure.executeOnStack {
                convertAssignment(expression)
            }
            // The return of the receiver follows the assignment inside the closure, so `x = f()`
            // used as a value reads `({ x = f(); return x }())`. The empty argument list is
            // appended last, after the closure, giving the call node its closure-then-arguments
            // order.
            ReturnStatement().apply { swiftClosure.addChild(this) }.executeOnStack {
                expression.receiverExpression.accept(this@ExpressionVisitor)
            }
            swiftClosureCall.addChild(ParenthesizedArgumentList())
        }
    }

    /**
     * When the whole parenthesized text converts to a nil or boolean literal, that literal
     * replaces the parentheses and the operand is not visited. Otherwise the parentheses are kept
     * and the operand, if present, is converted inside them.
     */
    override fun visitParenthesizedExpression(expression: OCParenthesizedExpression) {
        val literal = expression.textWithMacros.tryConvertToNilOrBoolean
        if (literal != null) {
            currentNode.addChild(LiteralExpression(literal.text))
        } else {
            val swiftExpr = ParenthesizedExpression().apply { currentNode.addChild(this) }
            swiftExpr.executeOnStack {
                expression.operand?.accept(this@ExpressionVisitor)
            }
        }
    }

    /**
     * Equality on pointers becomes identity: `a == b` turns into `a === b` and `!=` into `!==`.
     * The pointer test uses the left operand's resolved type when known and falls back to the
     * right one. With neither known, or for other operators, the sign is kept unchanged.
     */
    override fun visitBinaryExpression(expression: OCBinaryExpression) {
        val (left, right) = expression.left to expression.right
        val isOperandPointer = left?.resolvedType?.isPointer() ?: right?.resolvedType?.isPointer() ?: false
        val ocSign = expression.operationSign.name
        val swiftSign = if (!isOperandPointer) ocSign else when (ocSign) {
            "==" -> "==="
            "!=" -> "!=="
            else -> ocSign
        }
        createBinaryExpression(left, swiftSign, right, expression)
    }

    /**
     * Dispatch by operator: `!` sends the whole expression through condition conversion, and `*p`
     * becomes the member access `p.pointee`. `&x` emits only `x`. Any other operator stays a unary
     * expression, with the operator child before the operand. A missing operand emits nothing.
     */
    override fun visitUnaryExpression(expression: OCUnaryExpression) {
        val opSign = expression.operationSign.name
        val operand = expression.operand ?: return
        when (opSign) {
            "!" -> convertElementToCondition(expression)
            "*" -> createMemberExpression(operand, "pointee", expression)
            "&" -> operand.accept(this)
            else -> {
                val swiftUnaryExpression = UnaryExpression(expression).apply { currentNode.addChild(this) }
                swiftUnaryExpression.executeOnStack {
                    swiftUnaryExpression.addChild(Operator(opSign))
                    operand.accept(this@ExpressionVisitor)
                }
            }
        }
    }

    /**
     * Picks the identifier text in this order. A class (interface) symbol becomes its converted
     * Swift type name, and a symbol with a Swift counterpart in mapping takes that counterpart's
     * name. Otherwise the reference name is used, or nil or boolean literal text if the name
     * converts to one. With no reference at all the identifier is empty.
     */
    override fun visitReferenceExpression(expression: OCReferenceExpression) {
        val reference = expression.referenceElement
        // An instance variable symbol already attached to the reference is used as it is; anything
        // else is resolved.
        val ocSymbol = reference?.symbol as? OCInstanceVariableSymbol ?: reference?.resolveToSymbol()
        val ocSymbolMapping = if (ocSymbol != null) mapping[ocSymbol] else null
        val canonicalText = when (ocSymbol) {
            is OCInterfaceSymbol -> primaryVisitor.myTypeConverter.convertType(ocSymbol.type).canonicalText
            else -> when (ocSymbolMapping) {
                null -> {
                    val nilOrBoolean = reference?.name?.tryConvertToNilOrBoolean
                    nilOrBoolean?.text ?: reference?.name ?: ""
                }
                else -> ocSymbolMapping.name
            }
        }
        ReferenceExpression().apply { currentNode.addChild(this) }.addChild(Identifier(canonicalText))
    }

    /**
     * Objective-C array and dictionary literals are dispatched to their own visit methods. Any
     * other literal is converted to a Swift literal. One recognised as a macro name is emitted as
     * an identifier, so it reads as a name; the rest become literal expressions with the converted
     * text.
     */
    override fun visitLiteralExpression(expression: OCLiteralExpression) {
        val element = expression.firstChild
        if (element is OCNSArrayLiteral || element is OCNSDictionaryLiteral) {
            element.accept(this)
        } else {
            val swiftLiteral = expression.convertToSwiftLiteral()
            val swiftLiteralExpression = if (swiftLiteral is MacroNameSwiftLiteral) {
                Identifier(swiftLiteral.text)
            } else {
                LiteralExpression(swiftLiteral.text)
            }
            currentNode.addChild(swiftLiteralExpression)
        }
    }

    /**
     * `q.name` becomes a Swift member expression with the qualifier converted as owner; a missing
     * name identifier gives an empty member name.
     */
    override fun visitQualifiedExpression(expression: OCQualifiedExpression) {
        val qualifier = expression.qualifier
        val text = expression.nameIdentifier?.text ?: ""
        createMemberExpression(qualifier, text, expression)
    }

    /**
     * Message sends are delegated to the SendMessageExpressionVisitor, which holds this visitor
     * and can call back into its helpers.
     */
    override fun visitSendMessageExpression(expression: OCSendMessageExpression) {
        expression.accept(mySendMessageExpressionVisitor)
    }

    /**
     * Carries what the prefix/postfix conversion needs. parent is the PSI parent of the original
     * expression and selects statement, declaration or in-expression output.
     */
    data class UnaryExpressionData(val operand: OCExpression,
                                   val opSign: String,
                                   val position: UnaryPosition,
                                   val parent: PsiElement)

    enum class UnaryPosition {
        PREFIX, POSTFIX
    }

    /**
     * For ++ and -- the Swift form is the compound assignment `operand += 1` or `operand -= 1`,
     * built before it is attached anywhere. Where it goes depends on data.parent. Other operators
     * become prefix or postfix expressions, with operator and operand in source order.
     */
    private fun convertPrefixOrPostfix(data: UnaryExpressionData) {
        when (data.opSign) {
            "++", "--" -> {

                val swiftAssignment = AssignmentClause()
                val swiftSign = if (data.opSign == "++") "+=" else "-="
                // The operand is converted into the assignment right away, so the clause is
                // complete whichever branch below attaches it.
                swiftAssignment.executeOnStack {
                    createBinaryExpression(data.operand, swiftSign, LiteralExpression("1"))
                }
                // In an expression statement, `i++;` and `++i;` both simply become `i += 1`.
                when (data.parent) {
                    is OCExpressionStatement -> {
                        currentNode.addChild(swiftAssignment)
                        return
                    }
                    is OCDeclarator -> {
                        // In a declaration such as `int y = ++i;` the update is inserted as a
                        // separate statement above and the initializer becomes plain `i`. For `int
                        // y = i++;` it goes below, so y receives the value before the update.
                        when (data.position) {
                            UnaryPosition.PREFIX -> {
                                currentNode.insertStatementAbove(swiftAssignment)
                            }
                            UnaryPosition.POSTFIX -> {
                                currentNode.insertStatementBelow(swiftAssignment)
                            }
                        }
                        data.operand.accept(this)
                        return
                    }
                }
                // Inside an expression: an immediately called closure that updates the operand and returns its value
                val parenthesized = ParenthesizedExpression().apply {
                    currentNode.addChild(this)
                }
                val swiftClosureCall = FunctionCallExpression().apply {
                    parenthesized.addChild(this)
                }
                val swiftClosure = ClosureExpression().apply {
                    swiftClosureCall.addChild(this)
                }
                // The update is added to the closure before the return, so it runs first. `++i` in
                // an expression gives `({ i += 1; return i }())`. `i++` gives `({ i += 1; return i
                // - 1 }())`, subtracting the step again to yield the old value. For `i--` the
                // return is `i + 1`.
                swiftClosure.addChild(swiftAssignment)
                ReturnStatement().apply { swiftClosure.addChild(this) }.executeOnStack {
                    when (data.position) {
                        UnaryPosition.PREFIX -> data.operand.accept(this@ExpressionVisitor)
                        UnaryPosition.POSTFIX -> {
                            val swiftSign2 = if (data.opSign == "++") "-" else "+"
                            createBinaryExpression(data.operand, swiftSign2, LiteralExpression("1"))
                        }
                    }
                }
                swiftClosureCall.addChild(ParenthesizedArgumentList())
            }
            else -> {
                when (data.position) {
                    UnaryPosition.PREFIX -> {
                        val swiftPrefixExpr = PrefixExpression().apply { currentNode.addChild(this) }
                        swiftPrefixExpr.executeOnStack {
                            swiftPrefixExpr.addChild(Operator(data.opSign))
                            data.operand.accept(this@ExpressionVisitor)
                        }
                    }
                    UnaryPosition.POSTFIX -> {
                        val swiftPostfixExpr = PostfixExpression().apply { currentNode.addChild(this) }
                        swiftPostfixExpr.executeOnStack {
                            data.operand.accept(this@ExpressionVisitor)
                            swiftPostfixExpr.addChild(Operator(data.opSign))
                        }
                    }
                }
            }
        }
    }

    /**
     * A prefix expression without an operand emits nothing; otherwise its sign, PREFIX position
     * and parent drive the shared conversion.
     */
    override fun visitPrefixExpression(expression: OCPrefixExpression) {
        val operand = expression.operand ?: return
        val info = UnaryExpressionData(operand,
                expression.operationSign.name,
                UnaryPosition.PREFIX, expression.parent)
        convertPrefixOrPostfix(info)
    }

    /**
     * Same path as the prefix case, with POSTFIX position.
     */
    override fun visitPostfixExpression(expression: OCPostfixExpression) {
        val operand = expression.operand
        convertPrefixOrPostfix(UnaryExpressionData(operand,
                expression.operationSign.name,
                UnaryPosition.POSTFIX, expression.parent))
    }

    /**
     * Core Graphics helpers are rewritten into Swift forms; any other call becomes `name(args)`
     * with unlabelled arguments. For example, `CGPointMake(1, 2)` becomes `CGPoint(x: 1, y: 2)`:
     * the name loses its `Make` suffix and the arguments get the labels chosen below.
     */
    override fun visitCallExpression(expression: OCCallExpression) {
        val functionReferenceExpression = expression.functionReferenceExpression
        val funcName = functionReferenceExpression.text
        val swiftFuncName = when (funcName) {
            "CGPointMake", "CGSizeMake", "CGRectMake", "CGVectorMake" -> funcName.substringBefore("Make")
            "CGRectGetWidth", "CGRectGetHeight", "CGRectGetMinX", "CGRectGetMidX", "CGRectGetMaxX",
            "CGRectGetMinY", "CGRectGetMidY", "CGRectGetMaxY" -> {
                // The CGRectGet functions become a member access on the rectangle argument, such as
                // rect.width. Only the first argument is emitted.
                createMemberExpression(expression.arguments.firstOrNull(), funcName.substringAfter("CGRectGet").decapitalize(), expression.parent)
                // The member expression replaces the call entirely, so no call node is built;
                // `CGRectGetMinX(r)` gives `r.minX`, with the prefix dropped and the first letter
                // lowered.
                return
            }
            "CGSizeCreateDictionaryRepresentation", "CGPointCreateDictionaryRepresentation", "CGRectCreateDictionaryRepresentation" -> {
                // `CGRectCreateDictionaryRepresentation(r)` and the size and point variants become
                // a method call named dictionaryRepresentation on the first argument, built by the
                // message-send visitor. The original call is not emitted.
                mySendMessageExpressionVisitor.createMethodCallExpression(expression.arguments.firstOrNull(), "dictionaryRepresentation")
                return
            }

            "CGRectDivide" -> {
                // With any argument count other than five, CGRectDivide falls through and is
                // emitted as an ordinary call under its own name.
                if (expression.arguments.size != 5) {
                    funcName

                } else {
                    // (slice, remainder) = rect.divided(atDistance:from:)
                    val tuple = TupleExpression().apply {
                        // The tuple takes the slice and remainder arguments. An argument written
                        // `&s` becomes plain `s`, because visitUnaryExpression drops address-of.
                        // The tuple is never added to currentNode and is only passed on as a ready
                        // Swift expression.
                        executeOnStack {
                            expression.arguments[1].accept(this@ExpressionVisitor)
                            expression.arguments[2].accept(this@ExpressionVisitor)
                        }
                    }
                    val argNames = listOf(ArgumentInfo("atDistance"), ArgumentInfo("from"))
                    val argValues = listOf(expression.arguments[3], expression.arguments[4])
                    // The stub is a scratch parent: the method call is built in it with the
                    // distance and edge arguments, and its first Expression child is then taken
                    // out as the right side. So `CGRectDivide(r, &s, &rem, 10, e)` becomes `(s,
                    // rem) = r.divided(atDistance: 10, from: e)`.
                    val stub = StubNode().apply {
                        executeOnStack {
                            mySendMessageExpressionVisitor.createMethodCallExpression(expression.arguments[0],
                                    "divided", argNames.zip(argValues))
                        }
                    }
                    createBinaryExpression(tuple, "=", stub.firstChild(Expression::class), null)
                    return
                }
            }

            else -> {
                funcName
            }
        }
        // Labels are matched to arguments by position. For calls other than the four Make helpers,
        // the list holds one empty label per argument, so indexing by argument index stays within
        // it.
        val swiftArguments: List<String> = when (funcName) {
            "CGPointMake" -> listOf("x", "y")
            "CGVectorMake" -> listOf("dx", "dy")
            "CGRectMake" -> listOf("x", "y", "width", "height")
            "CGSizeMake" -> listOf("width", "height")
            else -> List(expression.arguments.size) { "" }
        }

        val swiftFunctionCall = FunctionCallExpression().apply { currentNode.addChild(this) }
        swiftFunctionCall.addChild(Identifier(swiftFuncName))
        val swiftArgumentList = ParenthesizedArgumentList().apply { swiftFunctionCall.addChild(this) }
        // Each argument node gets its label identifier first, then its converted value.
        for ((i, argument) in expression.arguments.withIndex()) {
            val swiftArgument = Argument().apply { swiftArgumentList.addChild(this) }
            swiftArgument.addChild(Identifier(swiftArguments[i]))
            swiftArgument.executeOnStack {
                argument.accept(this@ExpressionVisitor)
            }
        }
    }


    override fun visitThrowExpression(expression: OCThrowExpression) {
        val swiftMethodCall = MethodCallExpression().apply { currentNode.addChild(this) }
        swiftMethodCall.executeOnStack {
            expression.exceptionExpression?.accept(primaryVisitor)
        }
        swiftMethodCall.addChild(Identifier("raise"))
        swiftMethodCall.addChild(ParenthesizedArgumentList())

    }

    /**
     * `c ? a : b` becomes a conditional with three parts in order. The condition goes through the
     * condition rules, so negations and logic operators are handled there. The positive and
     * negative branches follow, and a missing branch leaves its part empty.
     */
    override fun visitConditionalExpression(expression: OCConditionalExpression) {
        val swiftConditionalExpr = ConditionalExpression().apply { currentNode.addChild(this) }
        val swiftExpressionCond = ExpressionCondition().apply { swiftConditionalExpr.addChild(this) }
        val conditionExpression = expression.condition
        swiftExpressionCond.executeOnStack {
            convertElementToCondition(conditionExpression)
        }
        ConditionalExpressionPositive().apply { swiftConditionalExpr.addChild(this) }.executeOnStack {
            expression.getPositiveExpression(true)?.accept(this@ExpressionVisitor)
        }
        ConditionalExpressionNegative().apply { swiftConditionalExpr.addChild(this) }.executeOnStack {
            expression.negativeExpression?.accept(this@ExpressionVisitor)
        }
    }

    /**
     * Declarations whose type name is "NSError *" emit nothing. Others become a pattern
     * initializer `name: Type`, followed by an initializer when one exists. An initializer that
     * throws according to mapping is wrapped in an optional try, giving `name: Type = try? value`.
     */
    override fun visitDeclarator(declarator: OCDeclarator) {
        val declaratorType = declarator.type
        if (declaratorType.name == "NSError *") {
            return
        }
        val swiftPatternInitializer = PatternInitializer().apply { currentNode.addChild(this) }
        swiftPatternInitializer.addChild(Identifier(declarator.name))
        swiftPatternInitializer.addChild(TypeElement(typeConverter.convertType(declaratorType).canonicalText))
        val declaratorInitializer = declarator.initializer
        if (declaratorInitializer != null) {
            val swiftInitializer = Initializer().apply { swiftPatternInitializer.addChild(this) }
            if (isThrows(declarator.initializer, mapping)) {
                val swiftTryExpression = TryExpression().apply { isOptional = true }.apply { swiftInitializer.addChild(this) }
                swiftTryExpression.executeOnStack {
                    declaratorInitializer.accept(this@ExpressionVisitor)
                }
            } else
                swiftInitializer.executeOnStack {
                    declaratorInitializer.accept(this@ExpressionVisitor)
                }
        }
    }

    /**
     * Casts to pointer types become `operand as T`. Casts to other types become a conversion call
     * `T(operand)` with one unlabelled argument. T is the cast type converted to Swift in both
     * forms.
     */
    override fun visitCastExpression(expression: OCCastExpression) {
        val castType = typeConverter.convertType(expression.castType)
        val operand = expression.operand
        if (expression.castType.isPointer()) {
            val swiftAsExpression = AsExpression().apply { currentNode.addChild(this) }
            swiftAsExpression.executeOnStack {
                operand?.accept(this@ExpressionVisitor)
            }
            swiftAsExpression.addChild(TypeElement(castType.canonicalText))
        } else {
            val swiftFunctionCall = FunctionCallExpression().apply { currentNode.addChild(this) }
            swiftFunctionCall.addChild(Identifier(castType.canonicalText))
            val swiftArgumentList = ParenthesizedArgumentList().apply { swiftFunctionCall.addChild(this) }
            Argument().apply { swiftArgumentList.addChild(this) }.apply {
                addChild(Identifier(""))
                // The empty label identifier is added before the value, matching the child order
                // of other argument nodes. The operand is handed to
                // primaryVisitor.addExpressionOrStub with the argument as target.
                primaryVisitor.addExpressionOrStub(this, operand)
            }
        }
    }

    /**
     * `a[i]` keeps its shape as a Swift subscript.
     */
    override fun visitArraySelectionExpression(expression: OCArraySelectionExpression) {
        createSubscriptExpression(expression.arrayExpression, expression.indexExpression)
    }

    /**
     * A C brace initializer such as `{1, 2, 3}` becomes the array literal `[1, 2, 3]`, each
     * element converted in order.
     */
    override fun visitCompoundInitializer(initializer: OCCompoundInitializer) {
        val swiftArrayLiteral = ArrayLiteral().apply { currentNode.addChild(this) }
        swiftArrayLiteral.executeOnStack {
            initializer.initializerExpressions.forEach { element -> element.accept(this@ExpressionVisitor) }
        }
    }

    /**
     * `@[a, b]` becomes `[a, b]`, each element converted in order.
     */
    override fun visitArrayLiteral(literal: OCNSArrayLiteral) {
        val swiftArrayLiteral = ArrayLiteral().apply { currentNode.addChild(this) }
        swiftArrayLiteral.executeOnStack {
            literal.elements.forEach { element -> element.accept(this@ExpressionVisitor) }
        }
    }

    /**
     * The elements are passed as one flat list, which createDictionaryLiteral reads as alternating
     * keys and values.
     */
    override fun visitDictionaryLiteral(literal: OCNSDictionaryLiteral) {
        createDictionaryLiteral(literal.getElements())
    }

    /**
     * A statement expression that sits inside a macro is replaced by visiting the macro call
     * itself. Otherwise its body is visited by primaryVisitor as statements.
     */
    override fun visitStatementExpression(statementExpression: OCStatementExpression) {
        if (statementExpression.isInsideMacro()) {
            convertMacroFromExpression(statementExpression)
            return
        } else {
            statementExpression.body?.accept(primaryVisitor)
        }
    }

    /**
     * `sizeof(T)` becomes `MemoryLayout<T>.size` with T converted to Swift, while `sizeof(expr)`
     * puts the converted expression itself in the generic argument. The generic reference is the
     * member expression's first child and the member name `size` its last.
     */
    override fun visitSizeofExpression(expression: OCSizeofExpression) {
        val swiftMemoryLayoutSize = MemberExpression().apply { currentNode.addChild(this) }
        val memoryLayoutGeneric = ReferenceExpression().apply { swiftMemoryLayoutSize.addChild(this) }
        memoryLayoutGeneric.addChild(Identifier("MemoryLayout"))
        val generic = GenericArgument().apply { memoryLayoutGeneric.addChild(this) }
        val ocType = expression.typeElement
        if (ocType != null)
            generic.addChild(TypeElement(primaryVisitor.myTypeConverter.convertType(ocType.getType()).getCanonicalText()))
        else
            generic.executeOnStack {
                expression.operand?.accept(this@ExpressionVisitor)
            }
        swiftMemoryLayoutSize.addChild(Identifier("size"))
    }


    /**
     * With isMutable the argument is prefixed with `&`, as a Swift inout argument; otherwise it is
     * converted as it is.
     */
    internal fun convertArgument(argument: OCExpression, isMutable: Boolean = false) {
        if (isMutable) {
            val swiftUnaryExpression = UnaryExpression(argument).apply { currentNode.addChild(this) }
            swiftUnaryExpression.addChild(Operator("&"))
            swiftUnaryExpression.executeOnStack {
                argument.accept(this@ExpressionVisitor)
            }
        } else {
            argument.accept(this)
        }
    }

    /**
     * Converts an expression used as a condition; a null element emits nothing. && and || recurse
     * into both sides, so nested negations get the same treatment, and parentheses are kept with
     * their content treated as a condition. A negation of a binary or unary operand gets explicit
     * parentheses, so `!` covers the whole operand. A parenthesized operand keeps its own
     * parentheses through recursion, and any other operand gives `!x`.
     */
    internal fun convertElementToCondition(element: OCElement?) {
        // Emits the element as an ordinary expression or, when invert is set, inside a `!` unary
        // expression with the operator added before the operand.
        fun convertElementToConditionBase(baseElement: OCElement?, invert: Boolean = false) {
            if (invert) {
                val swiftUnaryExpression = UnaryExpression().apply { currentNode.addChild(this) }
                swiftUnaryExpression.addChild(Operator("!"))
                swiftUnaryExpression.executeOnStack {
                    baseElement?.accept(this@ExpressionVisitor)
                }
            } else {
                baseElement?.accept(this@ExpressionVisitor)
            }
        }

        if (element == null) {
            return
        }
        when (element) {
            is OCBinaryExpression -> {
                // The token type is tested against OCTokenTypes.LOGIC_OPERATIONS; only those
                // operators split the expression, and the operator text is copied from the token
                // name. Comparisons and arithmetic are converted as plain expressions.
                when (element.operationSign) {
                    in OCTokenTypes.LOGIC_OPERATIONS -> {
                        val swiftBinaryExpression = BinaryExpression().apply { currentNode.addChild(this) }
                        swiftBinaryExpression.executeOnStack {
                            convertElementToCondition(element.left)
                        }
                        swiftBinaryExpression.addChild(BinaryOperator(element.operationSign.name))
                        swiftBinaryExpression.executeOnStack {
                            convertElementToCondition(element.right)
                        }
                    }
                    else -> convertElementToConditionBase(element)
                }
            }
            is OCUnaryExpression -> {
                when (element.getOperationName()) {
                    "!" -> {
                        when (element.operand) {
                            is OCBinaryExpression, is OCUnaryExpression -> {
                                val swiftUnaryExpression = UnaryExpression().apply { currentNode.addChild(this) }.apply {
                                    addChild(Operator("!"))
                                }
                                ParenthesizedExpression().apply { swiftUnaryExpression.addChild(this) }.executeOnStack {
                                    convertElementToCondition(element.operand)
                                }
                            }
                            is OCParenthesizedExpression -> {
                                val swiftUnaryExpression = UnaryExpression().apply { currentNode.addChild(this) }.apply {
                                    addChild(Operator("!"))
                                }
                                swiftUnaryExpression.executeOnStack {
                                    convertElementToCondition(element.operand)
                                }
                            }
                            else -> {
                                convertElementToConditionBase(element.operand, invert = true)
                            }
                        }
                    }
                    else -> convertElementToConditionBase(element)
                }
            }
            is OCParenthesizedExpression -> {
                val swiftExpr = ParenthesizedExpression().apply { currentNode.addChild(this) }
                swiftExpr.executeOnStack {
                    convertElementToCondition(element.operand)
                }
            }
            else -> convertElementToConditionBase(element)
        }
    }

    /**
     * Builds `owner.memberName`: the converted owner comes first, then the member identifier. A
     * null owner leaves only the member name. parent is passed to the Swift node.
     */
    internal fun createMemberExpression(owner: OCExpression?,
                                        memberName: String,
                                        parent: PsiElement? = null) {

        val swiftMemberExpression = MemberExpression(parent).apply { currentNode.addChild(this) }
        swiftMemberExpression.executeOnStack {
            owner?.accept(this@ExpressionVisitor)
        }
        swiftMemberExpression.addChild(Identifier(memberName))
    }

    /**
     * Same shape when the owner is already known by name, with both parts added as plain
     * identifiers.
     */
    private fun createMemberExpression(ownerName: String, memberName: String, parent: PsiElement? = null) {
        val swiftMemberExpression = MemberExpression(parent).apply { currentNode.addChild(this) }
        swiftMemberExpression.addChild(Identifier(ownerName))
        swiftMemberExpression.addChild(Identifier(memberName))
    }

    /**
     * Builds `type(of: expression)`, with the single argument labelled `of`.
     */
    internal fun createTypeOfCall(expression: OCExpression?, parent: PsiElement? = null) {
        val swiftFunctionCall = FunctionCallExpression(parent).apply { currentNode.addChild(this) }
        swiftFunctionCall.addChild(Identifier("type"))
        val swiftArgumentList = ParenthesizedArgumentList().apply { swiftFunctionCall.addChild(this) }
        val swiftArgument = Argument().apply { swiftArgumentList.addChild(this) }
        swiftArgument.addChild(Identifier("of"))
        swiftArgument.executeOnStack {
            expression?.accept(this@ExpressionVisitor)
        }
    }

    /**
     * Builds `expression is T`, with the OC type converted to Swift and placed after the converted
     * expression.
     */
    internal fun createIsExpression(expression: OCExpression?, ocType: OCType) {
        val swiftIsExpression = IsExpression().apply { currentNode.addChild(this) }
        swiftIsExpression.executeOnStack {
            expression?.accept(this@ExpressionVisitor)
        }
        swiftIsExpression.addChild(TypeElement(typeConverter.convertType(ocType).canonicalText))
    }

    /**
     * Builds `expression[index]`. The array side is converted inside the subscript node, then the
     * index is added through addExpressionOrStub.
     */
    internal fun createSubscriptExpression(expression: OCExpression?, index: OCExpression?) {
        val swiftSubscriptExpression = SubscriptExpression().apply { currentNode.addChild(this) }
        swiftSubscriptExpression.executeOnStack {
            expression?.accept(this@ExpressionVisitor)
        }
        primaryVisitor.addExpressionOrStub(swiftSubscriptExpression, index)
    }

    /**
     * Reads elements as alternating keys and values, so [k1, v1, k2, v2] yields two
     * DictionaryLiteralElement nodes. The loop runs only while a value follows the key: with five
     * elements only indices 0 to 3 are used and the fifth is not emitted. An empty list gives an
     * empty literal, since the bound is then -1.
     */
    internal fun createDictionaryLiteral(elements: List<OCExpression>) {
        val swiftArrayLiteral = ArrayLiteral().apply { currentNode.addChild(this) }
        var i = 0
        while (i < elements.size - 1) {
            val swiftElement = DictionaryLiteralElement().apply { swiftArrayLiteral.addChild(this) }
            swiftElement.executeOnStack {
                elements[i].accept(this@ExpressionVisitor)
                elements[i + 1].accept(this@ExpressionVisitor)
            }
            i += 2
        }
    }


    // Each operand may be an OC expression to convert or an already built Swift expression
    internal fun createBinaryExpression(left: Any?, sign: String, right: Any?, prototype: OCExpression? = null) {
        // Each side must be null, an OC expression or a ready Swift Expression; for any other type
        // nothing is emitted. A null side becomes an empty literal, and a Swift Expression is
        // attached as given. An OC expression is converted through
        // primaryVisitor.addExpressionOrStub. Children go left, operator, right, and prototype is
        // passed to the Swift node.
        if (left !is OCExpression? && left !is Expression?) return
        if (right !is OCExpression? && right !is Expression?) return
        val swiftBinaryExpression = BinaryExpression(prototype).apply { currentNode.addChild(this) }
        if (left == null || left is Expression)
            swiftBinaryExpression.addChild(left ?: LiteralExpression(""))
        else if (left == null || left is OCExpression)
            primaryVisitor.addExpressionOrStub(swiftBinaryExpression, left)
        swiftBinaryExpression.addChild(BinaryOperator(sign))
        if (right == null || right is Expression)
            swiftBinaryExpression.addChild(right ?: LiteralExpression(""))
        else if (right == null || right is OCExpression)
            primaryVisitor.addExpressionOrStub(swiftBinaryExpression, right)

    }

    /**
     * Precondition, checked by the assert: the expression lies inside a macro. The first
     * OCMacroCall found under the expression's parent is visited by primaryVisitor, and nothing is
     * emitted when none is found.
     */
    private fun convertMacroFromExpression(expression: OCExpression) {
        val insideMacro = expression.isInsideMacro()
        assert(insideMacro)
        val macro = PsiTreeUtil.findChildOfType(expression.parent, OCMacroCall::class.java)
        macro?.accept(primaryVisitor)
    }

    /**
     * Created with this visitor passed in, so message sends, the dictionary representation rewrite
     * and the CGRectDivide rewrite all build nodes through this visitor's helpers.
     */
    private val mySendMessageExpressionVisitor = SendMessageExpressionVisitor(primaryVisitor, this@ExpressionVisitor)

}
