/*
 * Translates Objective-C PSI into a tree of Swift syntax nodes rooted at the CompositeNode passed
 * in. A stack of CompositeNodes decides where output goes: each visit appends to the node on top,
 * and executeOnStack pushes a node while its children are converted. Visits that read currentNode
 * need a node on the stack, which buildTree supplies by pushing the root first. Function
 * definitions, comments, catch and finally sections, imports, #define constants and five macros
 * are built here; statements and declarations go to StatementVisitor, expressions to
 * ExpressionVisitor, and interfaces, implementations, protocols, methods and properties to
 * TypeDeclarationVisitor, each built with this instance so they share the stack.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.ProjectScope
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCCatchSection
import com.jetbrains.cidr.lang.psi.OCDeclaration
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCExpressionStatement
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFinallySection
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition
import com.jetbrains.cidr.lang.psi.OCImplementation
import com.jetbrains.cidr.lang.psi.OCIncludeDirective
import com.jetbrains.cidr.lang.psi.OCInterface
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCMacroCall
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument
import com.jetbrains.cidr.lang.psi.OCMethod
import com.jetbrains.cidr.lang.psi.OCProperty
import com.jetbrains.cidr.lang.psi.OCProtocol
import com.jetbrains.cidr.lang.psi.OCStatement
import com.jetbrains.cidr.lang.psi.impl.OCDefineDirectiveImpl
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol
import com.jetbrains.swift.codeinsight.resolve.SwiftObjcSymbolMapping
import com.jetbrains.swift.psi.types.SwiftType
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcNameConverter
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcTypeConverter
import com.jetbrains.swift.symbols.swiftoc.translator.Argument
import com.jetbrains.swift.symbols.swiftoc.translator.Attribute
import com.jetbrains.swift.symbols.swiftoc.translator.Attributes
import com.jetbrains.swift.symbols.swiftoc.translator.BlockComment
import com.jetbrains.swift.symbols.swiftoc.translator.CatchClause
import com.jetbrains.swift.symbols.swiftoc.translator.CompositeNode
import com.jetbrains.swift.symbols.swiftoc.translator.ConstantDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.DeclarationSpecifier
import com.jetbrains.swift.symbols.swiftoc.translator.DeferStatement
import com.jetbrains.swift.symbols.swiftoc.translator.EolComment
import com.jetbrains.swift.symbols.swiftoc.translator.FunctionCallExpression
import com.jetbrains.swift.symbols.swiftoc.translator.FunctionDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.FunctionResult
import com.jetbrains.swift.symbols.swiftoc.translator.Identifier
import com.jetbrains.swift.symbols.swiftoc.translator.ImportDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.Initializer
import com.jetbrains.swift.symbols.swiftoc.translator.LiteralExpression
import com.jetbrains.swift.symbols.swiftoc.translator.ParenthesizedArgumentList
import com.jetbrains.swift.symbols.swiftoc.translator.Parameter
import com.jetbrains.swift.symbols.swiftoc.translator.ParameterClause
import com.jetbrains.swift.symbols.swiftoc.translator.PatternInitializer
import com.jetbrains.swift.symbols.swiftoc.translator.ProtocolDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.TypeDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.TypeElement

import java.util.ArrayDeque
import java.util.Deque
import java.util.HashMap

import kotlin.collections.first
import kotlin.collections.firstOrNull

/**
 * myTree is the root both buildTree overloads push; the type converter supplies parameter, result
 * and catch types, and myProject is used to test whether an imported file lies in library scope.
 */
class PrimaryVisitor(
    val myProject: Project, val myMapping: SwiftObjcSymbolMapping,
    val myTypeConverter: SwiftObjcTypeConverter,
    val myNameConverter: SwiftObjcNameConverter,
    private val myTree: CompositeNode
) : OCVisitor() {
    /**
     * The top of this deque is where new nodes are appended, so nesting in the Swift tree follows
     * the nesting of executeOnStack calls.
     */
    internal val myCurrentStack: Deque<CompositeNode> = ArrayDeque()

    /**
     * peek returns null on an empty deque, so reading this before buildTree or executeOnStack has
     * pushed a node leaves nothing to add children to.
     */
    val currentNode: CompositeNode
        get() = myCurrentStack.peek()

    /**
     * Name-keyed lookups for translated classes and protocols; the method map nests a second
     * name-keyed map of FunctionDeclarations under each outer key.
     */
    internal val myClassMap: MutableMap<String, TypeDeclaration> = HashMap()
    internal val myProtocolMap: MutableMap<String, ProtocolDeclaration> = HashMap()
    internal val myMethodMap: MutableMap<String, MutableMap<String, FunctionDeclaration>> = HashMap()

    /**
     * Property initializers run in declaration order, so the stack and maps already exist when
     * each helper receives this; moving these lines above them would hand over a partly built
     * instance.
     */
    internal val myStatementVisitor: StatementVisitor = StatementVisitor(this)
    internal val myExpressionVisitor: ExpressionVisitor = ExpressionVisitor(this)
    internal val myTypeDeclarationVisitor: TypeDeclarationVisitor = TypeDeclarationVisitor(this)

    /**
     * Visits the file's children rather than the file itself, so top-level elements become direct
     * children of myTree.
     */
    fun buildTree(ocFile: OCFile) {
        myTree.executeOnStack { ocFile.acceptChildren(this) }
    }

    /**
     * Each element is dispatched to its own visit method with the root as the current node.
     */
    fun buildTree(elements: List<PsiElement>) {
        myTree.executeOnStack { for (element in elements) element.accept(this) }
    }

    /**
     * Only a comment that is the element's very first child is carried over, and it goes through
     * visitComment so its EOL or block kind is kept.
     */
    internal fun addHeadComment(element: OCElement) {
        val psiComment = element.firstChild as? PsiComment
        psiComment?.let { visitComment(it) }
    }

    // Runs the execution with this node as the current node, restoring the stack afterwards.
    fun CompositeNode.executeOnStack(execution: () -> Unit) {
        myCurrentStack.push(this)
        execution()
        // Kotlin evaluates the argument of assert even when assertions are disabled, so the pop
        // always happens; the check only flags a push inside execution that was never popped.
        assert(myCurrentStack.pop() == this)
    }

    /**
     * A null expression still yields one child, an empty LiteralExpression, so the parent gets a
     * placeholder in that position; otherwise ExpressionVisitor converts the expression with the
     * parent pushed.
     */
    fun addExpressionOrStub(parent: CompositeNode, expression: OCExpression?) {
        if (expression != null) {
            parent.executeOnStack { expression.accept(myExpressionVisitor) }
        } else {
            parent.addChild(LiteralExpression(""))
        }
    }

    /**
     * Appends to the current node, e.g. ("_", "x", "Int") gives Parameter[Identifier _, Identifier
     * x, TypeElement Int]; an empty internal name leaves only the external name and type.
     */
    fun createParameter(externalName: String, internalName: String, type: String) {
        val parameter = Parameter()
        currentNode.addChild(parameter)
        parameter.addChild(Identifier(externalName))
        if (internalName.isNotEmpty())
            parameter.addChild(Identifier(internalName))
        parameter.addChild(TypeElement(type))
    }


    override fun visitFile(file: PsiFile) {
        file.acceptChildren(this)
    }

    override fun visitFunctionDefinition(functionDefinition: OCFunctionDefinition) {
        val swiftFunctionDeclaration = FunctionDeclaration()
        currentNode.addChild(swiftFunctionDeclaration)
        // A static C function is limited to its file, which maps to the fileprivate specifier.
        if (functionDefinition.isStatic) {
            swiftFunctionDeclaration.addChild(DeclarationSpecifier("fileprivate"))
        }
        // Keeps the text before the first colon, e.g. "foo:bar" becomes "foo"; a name without a
        // colon is kept whole and a null name becomes "".
        swiftFunctionDeclaration.addChild(Identifier(functionDefinition.name?.substringBefore(":") ?: ""))

        val swiftParameterClause = ParameterClause()
        swiftFunctionDeclaration.addChild(swiftParameterClause)
        // The clause is pushed because createParameter appends to currentNode; every parameter
        // gets external name _, so Swift call sites use no argument labels.
        functionDefinition.parameters?.let {
            swiftParameterClause.executeOnStack {
                for (declarator in it) {
                    val type = myTypeConverter.convertType(declarator.type)
                    createParameter("_", declarator.name, type.canonicalText)
                }
            }
        }

        // The FunctionResult node is always added but stays empty for a void return type.
        val swiftFunctionResult = FunctionResult()
        swiftFunctionDeclaration.addChild(swiftFunctionResult)
        val resultType = myTypeConverter.convertType(functionDefinition.returnType)
        if (resultType != SwiftType.VOID) {
            swiftFunctionResult.addChild(TypeElement(resultType.canonicalText))
        }

        // The body is converted with the declaration on the stack, so its statements become
        // children of the function node.
        swiftFunctionDeclaration.executeOnStack {
            functionDefinition.body?.accept(myStatementVisitor)
        }
    }

    // Declarations without a body produce no output.
    override fun visitFunctionDeclaration(declaration: OCFunctionDeclaration) {}

    /**
     * Comment token types other than EOL and block comments produce no node.
     */
    override fun visitComment(comment: PsiComment) {
        val tokenType = comment.tokenType
        if (tokenType == OCTokenTypes.EOL_COMMENT) {
            currentNode.addChild(EolComment(comment.text, comment))
        } else if (tokenType == OCTokenTypes.BLOCK_COMMENT) {
            currentNode.addChild(BlockComment(comment.text, comment))
        }
    }

    override fun visitFinallySection(finallySection: OCFinallySection) {
        val currentNode = myCurrentStack.peek()
        // A finally section becomes a defer statement; its body is accepted by this visitor, so
        // the body's PSI type picks which override handles it.
        val swiftDeferStatement = DeferStatement()
        currentNode.addChild(swiftDeferStatement)
        swiftDeferStatement.executeOnStack { finallySection.body?.accept(this) }
    }

    override fun visitCatchSection(catchSection: OCCatchSection) {
        val swiftCatchClause = CatchClause()
        currentNode.addChild(swiftCatchClause)

        // The type of the first catch parameter is converted; when there is no parameter list, no
        // parameter or no type, an empty TypeElement is added instead.
        catchSection.parameters?.parameters?.firstOrNull()?.type?.let { ocExceptionType ->
            val swiftExceptionType = myTypeConverter.convertType(ocExceptionType)
            swiftCatchClause.addChild(TypeElement(swiftExceptionType.canonicalText))
        } ?: swiftCatchClause.addChild(TypeElement(""))


        swiftCatchClause.executeOnStack { catchSection.body?.accept(this) }
    }

    override fun visitImportDirective(directive: OCIncludeDirective) {
        val includedFile = directive.includedFile
        val virtualFile = includedFile?.virtualFile
        // A resolved include outside library scope produces no import; an unresolved one, with no
        // virtual file, still does.
        virtualFile?.let { if (!ProjectScope.getLibrariesScope(myProject).contains(it)) return }

        val swiftImport = ImportDeclaration()
        currentNode.addChild(swiftImport)
        val referenceText = directive.referenceText
        // Keeps the text before the first dot and then before the first slash, e.g.
        // "Foundation/Foundation.h" gives "Foundation/Foundation" and then "Foundation".
        val swiftImportPath = Identifier(referenceText.substringBefore(".").substringBefore("/"))
        swiftImport.addChild(swiftImportPath)
    }

    override fun visitDefineDirective(directive: OCDefineDirectiveImpl) {
        val text = directive.text
        // A define with empty text produces no constant.
        if (text.isEmpty()) return

        val swiftConstantDeclaration = ConstantDeclaration()
        currentNode.addChild(swiftConstantDeclaration)

        val containingOCFile = directive.containingOCFile
        // Defines in a non-header file get the private attribute.
        if (!containingOCFile.isHeader) {
            val attributes = Attributes()
            val attribute = Attribute("private")
            attributes.addChild(attribute)
            swiftConstantDeclaration.addChild(attributes)
        }

        val swiftPatternInitializer = PatternInitializer()
        swiftConstantDeclaration.addChild(swiftPatternInitializer)

        val name = directive.name
        swiftPatternInitializer.addChild(Identifier(name))


        val swiftInitializer = Initializer()
        swiftPatternInitializer.addChild(swiftInitializer)

        val symbol: OCMacroSymbol? = directive.symbol
        // A define whose symbol does not resolve gets the substitution text <undefined>.
        val objcSubstitution = symbol?.substitution ?: "<undefined>"
        // Only the first @ is removed, so an Objective-C string like @"abc" becomes "abc"; other
        // substitutions are copied as written.
        val swiftSubstitution = if (objcSubstitution.isOCStringLiteral()) objcSubstitution.replaceFirst("@", "")
            else objcSubstitution

        swiftInitializer.addChild(LiteralExpression(swiftSubstitution))

    }

    override fun visitMacroCall(macroCall: OCMacroCall) {
        // Builds name(arguments) as a FunctionCallExpression under the current node, converting
        // each macro argument into an unlabeled Argument.
        fun createFunctionCallFromMacro(name: String,
                                        arguments: List<OCMacroCallArgument>,
                                        additionalArgument: Argument? = null) {

            val swiftAssertCall = FunctionCallExpression()
            currentNode.addChild(swiftAssertCall)
            val swiftIdentifier = Identifier(name)
            swiftAssertCall.addChild(swiftIdentifier)

            val swiftArgumentList = ParenthesizedArgumentList()
            swiftAssertCall.addChild(swiftArgumentList)

            for (argument in arguments) {
                val swiftArgument = Argument()
                swiftArgumentList.addChild(swiftArgument)
                // An empty identifier serves as the argument label, so each argument is written
                // without one.
                swiftArgument.addChild(Identifier(""))
                val argumentExpression = (argument.firstChild as? OCExpressionStatement)?.firstChild as? OCExpression
                swiftArgument.executeOnStack {
                    // For assert, a non-literal argument is converted as a condition; for other
                    // names, or a literal, ExpressionVisitor converts it as a plain expression.
                    if (name == "assert" && argumentExpression !is OCLiteralExpression) {
                        myExpressionVisitor.convertElementToCondition(argumentExpression)
                    } else
                        swiftArgument.executeOnStack { argumentExpression?.accept(myExpressionVisitor) }
                }
                // The extra argument is appended after each converted argument, e.g.
                // NSParameterAssert(x) gives assert(x, "Invalid parameter not satisfying: x").
                if (additionalArgument != null) {
                    swiftArgumentList.addChild(additionalArgument)
                }
            }
        }

        // Unresolved macros and macro calls with empty text produce nothing.
        val symbol = macroCall.resolveToSymbol() ?: return
        if (macroCall.text.isEmpty()) return
        myMapping.get(symbol)
        // Only these five macro names are translated; any other resolved macro adds no node.
        when (symbol.name) {
            "ABS" -> createFunctionCallFromMacro("abs", macroCall.arguments)
            "MAX" -> createFunctionCallFromMacro("max", macroCall.arguments)
            "MIN" -> createFunctionCallFromMacro("min", macroCall.arguments)
            "NSAssert" -> createFunctionCallFromMacro("assert", macroCall.arguments)
            "NSParameterAssert" -> {
                val swiftArgument = Argument()
                swiftArgument.addChild(Identifier(""))
                // The message is built from the raw text of the first argument, or from "" when
                // there is none.
                swiftArgument.addChild(LiteralExpression("\"Invalid parameter not satisfying: "
                        + (macroCall.arguments.firstOrNull()?.text ?: "")
                        + "\""))
                createFunctionCallFromMacro("assert", macroCall.arguments, swiftArgument)
            }
        }
    }

    /**
     * Applies the same rule as the assert branch above, appending to the current node; a null
     * expression is still passed to convertElementToCondition.
     */
    override fun visitMacroCallArgument(argument: OCMacroCallArgument) {
        val argumentExpression = (argument.firstChild as? OCExpressionStatement)?.firstChild as? OCExpression
        if (argumentExpression is OCLiteralExpression) {
            argumentExpression.accept(myExpressionVisitor)
        } else {
            myExpressionVisitor.convertElementToCondition(argumentExpression)
        }
    }

    /**
     * Statements and expressions are re-dispatched to the helper visitors, which share this
     * instance's stack and so append to the same current node.
     */
    override fun visitStatement(stmt: OCStatement) {
        stmt.accept(myStatementVisitor)
    }

    override fun visitExpression(expr: OCExpression) {

        expr.accept(myExpressionVisitor)
    }

    /**
     * Type-level constructs, together with methods and properties, are all translated by
     * TypeDeclarationVisitor.
     */
    override fun visitInterface(anInterface: OCInterface) {
        anInterface.accept(myTypeDeclarationVisitor)
    }

    override fun visitImplementation(implementation: OCImplementation) {
        implementation.accept(myTypeDeclarationVisitor)
    }

    override fun visitProtocol(protocol: OCProtocol) {
        protocol.accept(myTypeDeclarationVisitor)
    }

    override fun visitMethod(method: OCMethod) {
        method.accept(myTypeDeclarationVisitor)
    }

    override fun visitProperty(property: OCProperty) {

        property.accept(myTypeDeclarationVisitor)
    }

    /**
     * Declarations not handled by a more specific override are converted by StatementVisitor.
     */
    override fun visitDeclaration(declaration: OCDeclaration) {

        declaration.accept(myStatementVisitor)
    }
}
