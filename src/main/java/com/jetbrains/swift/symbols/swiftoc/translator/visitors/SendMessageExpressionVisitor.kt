/*
 * Translates Objective-C message sends into Swift syntax-tree nodes. visitSendMessageExpression
 * drops or rewrites well-known selectors (memory management, equality, class checks, dictionary
 * and string-format helpers) through the expression visitor. Any other send goes through
 * getCallData, which takes the Swift name and argument labels from the resolved responder.
 * Property accessors become member reads or assignments, and other calls are built by
 * createMethodCallExpression. Each new node is added to currentNode, and executeOnStack makes a
 * node the target while its children are visited, so the order of addChild calls fixes the order
 * of the emitted Swift.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCExpressionStatement
import com.jetbrains.cidr.lang.psi.OCSendMessageExpression
import com.jetbrains.cidr.lang.types.OCObjectType
import com.jetbrains.swift.psi.types.SwiftClassType
import com.jetbrains.swift.psi.types.SwiftInoutType
import com.jetbrains.swift.psi.types.SwiftOptionalType
import com.jetbrains.swift.psi.types.SwiftType
import com.jetbrains.swift.symbols.SwiftFunctionSymbol
import com.jetbrains.swift.symbols.swiftoc.translator.Argument
import com.jetbrains.swift.symbols.swiftoc.translator.AssignmentClause
import com.jetbrains.swift.symbols.swiftoc.translator.BinaryExpression
import com.jetbrains.swift.symbols.swiftoc.translator.BinaryOperator
import com.jetbrains.swift.symbols.swiftoc.translator.FunctionCallExpression
import com.jetbrains.swift.symbols.swiftoc.translator.Identifier
import com.jetbrains.swift.symbols.swiftoc.translator.MethodCallExpression
import com.jetbrains.swift.symbols.swiftoc.translator.ParenthesizedArgumentList

class SendMessageExpressionVisitor(primaryVisitor: PrimaryVisitor,
                                   expressionVisitor: ExpressionVisitor
) : SecondaryVisitor(primaryVisitor) {
    /**
     * Holds the label for one argument and whether its value is passed as mutable (inout or
     * UnsafeMutablePointer). The defaults describe an unlabeled, immutable argument.
     */
    data class ArgumentInfo(val name: String = "", val mutability: Boolean = false)
    /**
     * ignoreLastArgument comes from isThrows for mapped Swift functions, and isPropertyMethod
     * sends the call down the member-access path.
     */
    data class CallData(val swiftMethodName: String,
                        val arguments: List<ArgumentInfo>,
                        val ignoreLastArgument: Boolean,
                        val isPropertyMethod: Boolean = false)

    /**
     * These sends produce no node at all, so [obj release] vanishes from the output.
     */
    private val ignoredMessages = setOf("release", "dealloc")
    /**
     * These are dropped only as whole statements, so [[Foo alloc] init] still translates its
     * nested alloc.
     */
    private val ignoredInExpressionStatementMessages = setOf("alloc", "retain", "autorelease")
    private val equalityMethods = setOf("isEqual:", "isEqualTo:", "isEqualToString:")

    /**
     * Tries four sources in order: the property that generated the responder, a
     * SwiftFunctionSymbol found in mapping, the converted selector name, and finally the raw
     * selector. For example, "setValue:forKey:" with no responder gives "setValue" with two
     * unlabeled arguments.
     */
    private fun getCallData(messageSelector: String, expression: OCSendMessageExpression): CallData {
        /**
         * There is one default entry per Objective-C argument, so the later zip keeps every
         * argument on the fallback paths.
         */
        val defaultArguments = (0 until expression.arguments.size).map { ArgumentInfo() }
        /**
         * Prefers the known responder and otherwise takes the first candidate. It is null when
         * there are none, which leads straight to the raw-selector fallback.
         */
        val selector = expression.probableResponders.knownResponder
                           ?: expression.probableResponders.allResponders.getOrNull(0)
        /**
         * An optional is unwrapped one level, so both UnsafeMutablePointer and
         * UnsafeMutablePointer? count as mutable.
         */
        fun isUnsafeMutablePointer(type: SwiftType) =
            when (val resolvedType = type.resolveType()) {
                is SwiftOptionalType -> (resolvedType.component as? SwiftClassType)?.resolveToSymbol()?.qualifiedName == "Swift.UnsafeMutablePointer"
                is SwiftClassType -> resolvedType.resolveToSymbol()?.qualifiedName == "Swift.UnsafeMutablePointer"
                else -> false
            }
        fun isMutable(type: SwiftType) = type is SwiftInoutType || isUnsafeMutablePointer(type)
        if (selector != null) {
            // An accessor generated from a property is translated as a property, whatever its
            // arity.
            selector.getGeneratedFromProperty()?.let { property ->
                val name = convertSymbolName(property).name
                return CallData(replaceUnnamedBy(name, property.name), defaultArguments, ignoreLastArgument = false, isPropertyMethod = true)
            }

            (mapping[selector] as? SwiftFunctionSymbol)?.let { swiftMethodSymbol ->
                return CallData(swiftMethodSymbol.name,
                                swiftMethodSymbol.swiftDeclaredType.domain.items.map { ArgumentInfo(it.externalName ?: "", isMutable(it.swiftType)) },
                                isThrows(swiftMethodSymbol))
            }

            val methodName = convertSymbolName(selector)
            // "<unnamed>" means the conversion failed, so control falls through to the
            // raw-selector fallback.
            if (methodName.name != "<unnamed>") {
                return CallData(methodName.name, methodName.argNames.map { ArgumentInfo(replaceUnnamedBy(it, ""), false) },
                                ignoreLastArgument = false)
            }
        }

        /**
         * Keeps the text before the first colon, so "objectAtIndex:" becomes "objectAtIndex".
         */
        return CallData(messageSelector.substringBefore(":"), defaultArguments, ignoreLastArgument = false)
    }

    override fun visitSendMessageExpression(expression: OCSendMessageExpression) {
        val messageSelector = expression.messageSelector
        // Returning before anything is added leaves the parent node without a child for this send.
        if (messageSelector in ignoredMessages) {
            return
        }

        when {
            messageSelector in ignoredInExpressionStatementMessages -> {
                // Outside statement position the case falls through to the general call path
                // below.
                if (expression.parent is OCExpressionStatement) {
                    return
                }
            }
            messageSelector in equalityMethods -> {
                // [a isEqual:b] becomes a == b. With no argument, null is passed as the right
                // side.
                expressionVisitor.createBinaryExpression(expression.receiverExpression, "==", expression.argumentExpressions.firstOrNull())
                return
            }
            messageSelector == "isKindOfClass:" -> {
                // The argument must itself be a send such as [X class], and its receiver's type
                // becomes the target of the is-check. Any other shape returns without emitting
                // anything.
                val resolvedType = (expression.argumentExpressions.first() as? OCSendMessageExpression)?.receiverExpression?.resolvedType ?: return
                expressionVisitor.createIsExpression(expression.receiverExpression, resolvedType)
                return
            }
            messageSelector == "class" -> {
                // A receiver with an object type becomes a member access named "self". Other
                // receivers become a type-of call.
                if (expression.receiverExpression?.resolvedType is OCObjectType) {
                    expressionVisitor.createMemberExpression(expression.receiverExpression, "self", expression)
                } else {
                    expressionVisitor.createTypeOfCall(expression.receiverExpression, expression)
                }
                return
            }
            messageSelector == "objectForKey:" -> {
                // The type is matched by its name text, so any other spelling falls through to the
                // general call path.
                if (expression.receiverExpression?.resolvedType?.name == "NSDictionary *") {
                    expressionVisitor.createSubscriptExpression(expression.receiverExpression, expression.argumentExpressions.firstOrNull())
                    return
                }
            }
            messageSelector == "initWithObjectsAndKeys:" -> {
                if (expression.receiverExpression?.resolvedType?.name == "NSDictionary *") {
                    expressionVisitor.createDictionaryLiteral(expression.argumentExpressions)
                    return
                }
            }
            messageSelector == "dictionaryWithObjectsAndKeys:" -> {
                // Here the receiver is the class itself, so the expected name has no pointer star.
                if (expression.receiverExpression?.resolvedType?.name == "NSDictionary") {
                    expressionVisitor.createDictionaryLiteral(expression.argumentExpressions)
                    return
                }
            }
            messageSelector == "stringWithFormat:" -> {
                if (expression.receiverExpression?.resolvedType?.name == "NSString") {
                    // Builds Swift.String(format: fmt, a, b). The first argument is labeled format
                    // and each remaining one gets an empty identifier.
                    val swiftStringFormat = FunctionCallExpression().also {
                        currentNode.addChild(it)
                    }
                    swiftStringFormat.addChild(Identifier("Swift.String"))

                    val arguments = ParenthesizedArgumentList()
                    swiftStringFormat.addChild(arguments)

                    Argument().also { swiftArgument ->
                        arguments.addChild(swiftArgument)
                        swiftArgument.addChild(Identifier("format"))
                        executeOnStack(swiftArgument) {
                            expression.argumentExpressions.getOrNull(0)?.accept(expressionVisitor)
                        }
                    }

                    // The variadic format values follow in their source order.
                    expression.argumentExpressions.drop(1).forEach { argumentExpression ->
                        Argument().also { swiftArgument ->
                            arguments.addChild(swiftArgument)
                            swiftArgument.addChild(Identifier(""))
                            executeOnStack(swiftArgument) {
                                argumentExpression.accept(expressionVisitor)
                            }
                        }
                    }

                    return
                }
            }
        }

        val callData = getCallData(messageSelector, expression)
        // The destructuring follows the property order of CallData.
        val (swiftMethodName, swiftArguments, ignoreLastArgument, isPropertyMethod) = callData
        if (isPropertyMethod) {
            // With no arguments this is a getter, emitted as receiver.name. Otherwise it is a
            // setter, emitted as receiver.name = value.
            if (expression.argumentExpressions.isEmpty()) {
                expressionVisitor.createMemberExpression(expression.receiverExpression, swiftMethodName, expression)
            } else {
                AssignmentClause().also { swiftAssignment ->
                    currentNode.addChild(swiftAssignment)
                    val swiftBinaryExpression = BinaryExpression().also {
                        swiftAssignment.addChild(it)
                    }
                    // The member expression, the operator and the value all become children of the
                    // binary expression in that order, which yields lhs = rhs.
                    executeOnStack(swiftBinaryExpression) {
                        expressionVisitor.createMemberExpression(expression.receiverExpression, swiftMethodName, expression)
                        swiftBinaryExpression.addChild(BinaryOperator("="))
                        // The value is visited with the same binary expression as its target, so
                        // it lands after the "=" operator.
                        executeOnStack(swiftBinaryExpression) {
                            expression.argumentExpressions.firstOrNull()?.accept(expressionVisitor)
                        }
                    }
                }
            }
        } else {
            // for throwing Swift methods the last Objective-C argument is not passed
            val ocArguments = when {
                // For example, three Objective-C arguments ending in an error pointer pass only
                // the first two.
                ignoreLastArgument -> expression.argumentExpressions.subList(0, expression.argumentExpressions.size - 1)
                else -> expression.argumentExpressions
            }
            // zip stops at the shorter list, so the number of emitted arguments is the smaller of
            // the two counts.
            createMethodCallExpression(expression.receiverExpression, swiftMethodName, swiftArguments.zip(ocArguments))
        }
    }

    /**
     * Emits receiver.name(label: value, ...). A null receiver adds no receiver child, and the
     * default empty list yields empty parentheses.
     */
    fun createMethodCallExpression(receiver: OCExpression?, name: String, argumentsWithValues: List<Pair<ArgumentInfo, OCExpression>> = listOf()) {
        MethodCallExpression().also { swiftFunctionCall ->
            currentNode.addChild(swiftFunctionCall)
            // The receiver is visited with the call node as target, so it becomes the call's first
            // child, before the name.
            executeOnStack(swiftFunctionCall) {
                receiver?.accept(expressionVisitor)
            }
            swiftFunctionCall.addChild(Identifier(name))

            ParenthesizedArgumentList().also { swiftArgumentList ->
                swiftFunctionCall.addChild(swiftArgumentList)
                for ((argInfo, argValue) in argumentsWithValues) {
                    Argument().also { swiftArgument ->
                        swiftArgumentList.addChild(swiftArgument)
                        // The label comes from ArgumentInfo, whose default is an empty name.
                        swiftArgument.addChild(Identifier(argInfo.name))
                        executeOnStack(swiftArgument) {
                            // The mutability flag lets convertArgument choose the inout or pointer
                            // form for that value.
                            expressionVisitor.convertArgument(argValue, argInfo.mutability)
                        }
                    }
                }
            }
        }
    }
}
