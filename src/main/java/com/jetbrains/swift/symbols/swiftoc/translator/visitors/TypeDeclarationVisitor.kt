/*
 * Translates Objective-C type declarations (classes, categories, class extensions, protocols,
 * implementations, methods, properties, enums, structs and typedefs) into a tree of Swift
 * declaration nodes. Each visit creates a node, attaches it to currentNode, and then uses
 * executeOnStack to make a child node current while nested elements are visited, either by this
 * visitor, by primaryVisitor or by expressionVisitor. Class, extension and protocol declarations
 * are registered by name in primaryVisitor's myClassMap, myProtocolMap and myMethodMap.
 * Implementations, class extensions and accessor bodies later look up those entries to fill them
 * in, so an implementation first forces its interface to be visited. The visited sets stop a class
 * interface or implementation from being translated twice when it is reached both directly and
 * through such a forced visit.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.jetbrains.cidr.lang.psi.OCClassDeclarationBase
import com.jetbrains.cidr.lang.psi.OCDeclaration
import com.jetbrains.cidr.lang.psi.OCEnum
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCImplementation
import com.jetbrains.cidr.lang.psi.OCInterface
import com.jetbrains.cidr.lang.psi.OCMethod
import com.jetbrains.cidr.lang.psi.OCProperty
import com.jetbrains.cidr.lang.psi.OCProtocol
import com.jetbrains.cidr.lang.psi.OCStruct
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol
import com.jetbrains.swift.psi.SwiftDeclarationKind
import com.jetbrains.swift.psi.types.SwiftType
import com.jetbrains.swift.symbols.SwiftCallableSymbol
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcCallableSymbol
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcProtocolSymbol
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcTypeSymbol
import com.jetbrains.swift.symbols.swiftoc.translator.Attribute
import com.jetbrains.swift.symbols.swiftoc.translator.Attributes
import com.jetbrains.swift.symbols.swiftoc.translator.ClassDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.CodeBlock
import com.jetbrains.swift.symbols.swiftoc.translator.DeclarationSpecifier
import com.jetbrains.swift.symbols.swiftoc.translator.EnumDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.EnumMember
import com.jetbrains.swift.symbols.swiftoc.translator.ExtensionDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.FunctionDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.FunctionResult
import com.jetbrains.swift.symbols.swiftoc.translator.Identifier
import com.jetbrains.swift.symbols.swiftoc.translator.ParameterClause
import com.jetbrains.swift.symbols.swiftoc.translator.ProtocolDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.StructDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.TypeAliasDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.TypeDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.TypeElement
import com.jetbrains.swift.symbols.swiftoc.translator.TypeInheritanceClause
import com.jetbrains.swift.symbols.swiftoc.translator.VariableDeclaration
import com.jetbrains.swift.symbols.swiftoc.translator.VariableGetter
import com.jetbrains.swift.symbols.swiftoc.translator.VariableSetter

internal class TypeDeclarationVisitor(
        primaryVisitor: PrimaryVisitor
) : SecondaryVisitor(primaryVisitor) {

    /**
     * Holds the ObjC method symbol for the method now being translated, plus a mutable errorValue.
     * visitMethod and processImplementation replace it for each method and reset it to the empty
     * default afterwards, so no method's data outlives its own translation.
     */
    internal data class CurrentMethodData(
            val symbol: OCMethodSymbol? = null,
            var errorValue: OCExpression? = null
    )

    /**
     * Set only while an interface, protocol or implementation is being processed, and set back to
     * null when that visit returns.
     */
    private var currentClass: OCClassDeclarationBase? = null
    /**
     * Internal so that other visitors working on the same translation can read the data for the
     * current method.
     */
    internal var currentMethod = CurrentMethodData()

    /**
     * processImplementation and the class-extension branch call
     * locateDefinition(...).accept(this), which can reach an interface or implementation a second
     * time; these sets make such repeat visits return at once.
     */
    private val visitedInterfaces = mutableSetOf<OCInterface>()
    private val visitedImplementations = mutableSetOf<OCImplementation>()

    override fun visitInterface(anInterface: OCInterface) {
        // The interface is added to the set only after processing finishes, so the check blocks
        // later visits, not ones made while it is still being processed.
        if (visitedInterfaces.contains(anInterface)) return
        primaryVisitor.addHeadComment(anInterface)

        currentClass = anInterface
        processInterface(anInterface)
        currentClass = null
        visitedInterfaces.add(anInterface)
    }

    override fun visitProtocol(protocol: OCProtocol) {
        primaryVisitor.addHeadComment(protocol)

        currentClass = protocol
        processProtocol(protocol)
        currentClass = null
    }

    override fun visitImplementation(implementation: OCImplementation) {
        if (visitedImplementations.contains(implementation)) return
        primaryVisitor.addHeadComment(implementation)

        currentClass = implementation
        processImplementation(implementation)
        currentClass = null
        visitedImplementations.add(implementation)
    }

    override fun visitMethod(method: OCMethod) {
        primaryVisitor.addHeadComment(method)

        // A method without a symbol still gets fresh CurrentMethodData, with a null symbol.
        currentMethod = CurrentMethodData(method.symbol as OCMethodSymbol?)
        processMethod(method)
        currentMethod = CurrentMethodData()
    }

    /**
     * Only two ObjC property attributes carry over: readonly becomes private(set) and weak stays
     * weak. For example, (nonatomic, readonly) produces a single private(set) attribute. Any other
     * attribute maps to the empty string and is skipped, so an Attributes node may end up with no
     * children.
     */
    override fun visitProperty(property: OCProperty) {
        val declaration = VariableDeclaration()
        currentNode.addChild(declaration)

        val attributes = property.propertyAttributesList?.attributes
        if (attributes != null) {
            val swiftAttributes = Attributes()
            declaration.addChild(swiftAttributes)
            for (attribute in attributes) {
                val attributeText = when (attribute.text) {
                    "readonly" -> "private(set)"
                    "weak" -> "weak"
                    else -> ""
                }
                if (attributeText != "") {
                    swiftAttributes.addChild(Attribute(attributeText))
                }
            }
        }

        // The declarators are visited with the VariableDeclaration on the stack, so whatever
        // expressionVisitor builds for them becomes children of this declaration.
        executeOnStack(declaration) {
            property.declaration?.declarators?.forEach {
                it.accept(expressionVisitor)
            }
        }
    }

    /**
     * The EnumDeclaration is attached before the symbol checks, so an enum with no symbol or no
     * Swift mapping still leaves an empty declaration in the tree.
     */
    override fun visitEnum(e: OCEnum) {
        val declaration = EnumDeclaration()
        currentNode.addChild(declaration)

        // Enum name
        val ocSymbol = e.symbol ?: return
        val swiftSymbol = mapping[ocSymbol] ?: return
        val enumName = Identifier(swiftSymbol.name)
        declaration.addChild(enumName)

        // Enum base type
        val swiftTypeInheritanceClause = TypeInheritanceClause()
        declaration.addChild(swiftTypeInheritanceClause)
        // The raw type is always Swift.Int, whatever underlying integer type the ObjC enum
        // declares.
        swiftTypeInheritanceClause.addChild(TypeElement("Swift.Int"))

        // Enum body
        val swiftBody = CodeBlock()
        declaration.addChild(swiftBody)
        for (field in e.fields) {
            // Each field becomes one EnumMember named after its first declarator, or "<undefined>"
            // if it has none. Only an explicit initializer is translated, with the member on the
            // stack, so a field without one gets just its identifier.
            val swiftMember = EnumMember(field)
            swiftBody.addChild(swiftMember)

            val fieldDeclarator = field.declarators.firstOrNull()
            val memberName = fieldDeclarator?.name ?: "<undefined>"
            val swiftIdentifier = Identifier(memberName)
            swiftMember.addChild(swiftIdentifier)

            executeOnStack(swiftMember) {
                fieldDeclarator?.initializer?.accept(expressionVisitor)
            }
        }
    }

    override fun visitStruct(struct: OCStruct) {
        val declaration = StructDeclaration()
        currentNode.addChild(declaration)
        // As with enums, the empty StructDeclaration stays in the tree if the symbol or its Swift
        // mapping is missing.
        val ocSymbol = struct.symbol ?: return
        val swiftSymbol = mapping[ocSymbol] ?: return
        val structName = Identifier(swiftSymbol.name)
        declaration.addChild(structName)
        val swiftBody = CodeBlock()
        declaration.addChild(swiftBody)
        executeOnStack(swiftBody) {
            // Members go through primaryVisitor rather than this visitor, so each field is
            // dispatched by its own kind while the struct body is current.
            struct.members.forEach { it.accept(primaryVisitor) }
        }
    }

    /**
     * Used for typedef declaration and definition
     *
     * ```
     * typedef NS_ENUM (NSInteger, EnumName) {};
     * // declaration
     * typedef a b;
     * ```
     *
     * ocDeclaration always has flag isTypedef == true
     * */
    fun convertTypeDef(declaration: OCDeclaration) {
        // The assert takes effect only when JVM assertions are enabled; otherwise a non-typedef
        // declaration is converted in the same way.
        assert(declaration.isTypedef)
        // Each declarator becomes its own typealias with its own converted type. For example, a
        // typedef declaring both a and *b yields two aliases, one for the plain type and one for
        // the pointer type.
        declaration.declarators.forEach {
            val typeAlias = TypeAliasDeclaration(declaration)
            currentNode.addChild(typeAlias)
            val name = it.name
            val identifier = Identifier(name)
            typeAlias.addChild(identifier)
            val typeElement = TypeElement(
                    typeConverter.convertType(it.type).canonicalText
            )
            typeAlias.addChild(typeElement)
        }
    }

    private fun processInterface(anInterface: OCInterface) {
        val ocSymbol = anInterface.symbol
                ?: return
        // Nothing is produced unless the interface symbol maps to a SwiftObjcTypeSymbol.
        val swiftSymbol =
                mapping[ocSymbol] as? SwiftObjcTypeSymbol ?: return

        when (anInterface.categoryType()) {
            CategoryType.OBJC_EXTENSION -> {
                // The lookup key here is the qualified name, while the OBJC_CLASS branch registers
                // classes under swiftSymbol.name; the extension's members can only be merged when
                // these two strings are equal.
                val className = swiftSymbol.qualifiedName

                // Members of a class extension go into the body of the main
                // class declaration, so that declaration has to be translated
                // first
                if (!primaryVisitor.myClassMap.contains(className)) {
                    // Try to find the place where the base class declared
                    anInterface.type?.`interface`?.locateDefinition(
                            anInterface.project)?.accept(this)
                }
                // If the main class still cannot be found after trying its definition, or it has
                // no body, the extension's members are not emitted at all.
                val extension =
                        primaryVisitor.myClassMap[className]
                        ?: return
                val body = extension.body ?: return

                executeOnStack(body) {
                    anInterface.methods.forEach { it.accept(this) }
                    // A property that is redeclared in a class extension replaces the earlier
                    // property of the same name. For example, a property that is readonly in the
                    // header and readwrite in the extension loses its private(set) declaration,
                    // and the new one is appended at the end of the class body.
                    anInterface.properties.forEach {
                        // Remove previous declarations if the name matches
                        val name = it.declaration
                                ?.declarators?.get(0)?.name ?: ""
                        val oldDeclaration =
                                body.statements.find { oldProperty ->
                                    oldProperty is VariableDeclaration &&
                                    oldProperty.declarators.size == 1 &&
                                    oldProperty.declarators[0].name?.text == name
                                }
                        if (oldDeclaration != null) {
                            body.removeChild(oldDeclaration)
                        }
                        it.accept(this)
                    }
                }
                return
            }
            // A category becomes a Swift extension. It is registered under the ObjC presentable
            // name, which includes the category, while its identifier is the converted Swift type
            // name; processImplementation and createDummyClassDeclaration use the same
            // presentable-name key to find it.
            CategoryType.OBJC_CATEGORY -> {
                val className = primaryVisitor.myTypeConverter.convertType(
                        swiftSymbol.type).canonicalText
                val objcName = swiftSymbol.presentableName
                val declaration = ExtensionDeclaration()
                currentNode.addChild(declaration)
                // Any method map already registered under the same name is replaced by an empty
                // one. The map must exist before the methods are visited, because processMethod
                // adds each FunctionDeclaration into it.
                primaryVisitor.myMethodMap[objcName] = HashMap()
                primaryVisitor.myClassMap[objcName] = declaration

                // class name
                val identifier = Identifier(className)
                declaration.addChild(identifier)
                // super class
                val swiftTypeInheritanceClause = TypeInheritanceClause()
                declaration.addChild(swiftTypeInheritanceClause)
                swiftSymbol.superTypes.forEach {
                    val superCName = it.canonicalText
                    val swiftSuperType = TypeElement(superCName)
                    swiftTypeInheritanceClause.addChild(swiftSuperType)
                }

                // class body
                val body = CodeBlock()
                declaration.addChild(body)
                // Body order is instance variables (through primaryVisitor), then methods, then
                // properties (through this visitor).
                executeOnStack(body) {
                    for (variable in anInterface.instanceVariablesList.declarations) {
                        variable.accept(primaryVisitor)
                    }

                    for (method in anInterface.methods) {
                        method.accept(this)
                    }

                    for (property in anInterface.properties) {
                        property.accept(this)
                    }
                }
            }
            CategoryType.OBJC_CLASS -> {
                val name = swiftSymbol.name

                val declaration = ClassDeclaration()
                currentNode.addChild(declaration)
                // Registered before the body is built, so processMethod, called from inside the
                // body, finds myMethodMap[name] for this class.
                primaryVisitor.myClassMap[name] = declaration
                primaryVisitor.myMethodMap[name] = HashMap()

                // class name
                val identifier = Identifier(name)
                declaration.addChild(identifier)

                // super class
                val swiftTypeInheritanceClause =
                        TypeInheritanceClause()
                declaration.addChild(swiftTypeInheritanceClause)
                swiftSymbol.superTypes.forEach {
                    val superCName = it.canonicalText
                    val swiftSuperType = TypeElement(superCName)
                    swiftTypeInheritanceClause.addChild(swiftSuperType)
                }

                // class body
                val body = CodeBlock()
                declaration.addChild(body)
                executeOnStack(body) {
                    for (variable in anInterface.instanceVariablesList.declarations) {
                        variable.accept(primaryVisitor)
                    }

                    for (method in anInterface.methods) {
                        method.accept(this)
                    }

                    for (property in anInterface.properties) {
                        property.accept(this)
                    }
                }
            }
        }
    }

    private fun processProtocol(protocol: OCProtocol) {
        val ocSymbol = protocol.symbol
                ?: return
        val swiftSymbol =
                mapping[ocSymbol] as? SwiftObjcProtocolSymbol ?: return

        // Protocol declaration
        val declaration = ProtocolDeclaration()
        currentNode.addChild(declaration)
        // Protocol methods are recorded in the shared myMethodMap under the protocol's Swift name.
        primaryVisitor.myProtocolMap[swiftSymbol.name] = declaration
        primaryVisitor.myMethodMap[swiftSymbol.name] = HashMap()

        // Protocol attributes
        val swiftAttributes =
                Attributes()
        declaration.addChild(swiftAttributes)

        // Attribute strings from the Swift symbol are copied verbatim.
        for (attrString in swiftSymbol.attributes) {
            swiftAttributes.addChild(Attribute(attrString))
        }

        // Protocol name
        val identifier = Identifier(swiftSymbol.name)
        declaration.addChild(identifier)

        // Protocol types clause
        val swiftTypeInheritanceClause =
                TypeInheritanceClause()
        declaration.addChild(swiftTypeInheritanceClause)
        swiftSymbol.superTypes.forEach {
            val superCName = it.canonicalText
            val swiftSuperType = TypeElement(superCName)
            swiftTypeInheritanceClause.addChild(swiftSuperType)
        }

        // Protocol body
        val body = CodeBlock()
        declaration.addChild(body)
        executeOnStack(body) {
            for (method in protocol.methods) {
                // Methods visited here have an OCProtocol parent, so processMethod leaves them
                // without a body.
                method.accept(this)
            }

            for (property in protocol.properties) {
                property.accept(this)
            }
        }
    }

    private fun processImplementation(implementation: OCImplementation) {
        // We need declarations from interface that corresponds to the implementation
        val symbol = implementation.symbol ?: return
        val className = symbol.presentableName
        val project = implementation.project
        val interfaceSymbol = symbol.getInterface(true, symbol.categoryName,
                                                  project)
        // Visiting the matching interface first fills myClassMap and myMethodMap, so the
        // implementation's methods below can attach to declarations that already exist.
        interfaceSymbol?.locateDefinition(project)?.accept(this)
        when (implementation.categoryType()) {
            CategoryType.OBJC_EXTENSION -> {
                // Main class implementation
                symbol.getMainImplementation(project)?.locateDefinition(
                        project)?.accept(this)
            }
            CategoryType.OBJC_CLASS,
            CategoryType.OBJC_CATEGORY -> {
                // When no interface produced a declaration under this name, an empty placeholder
                // is created so that methods and instance variables still have a body to go into.
                if (primaryVisitor.myClassMap[className] == null) {
                    createDummyClassDeclaration(implementation)
                }
            }
        }

        for (method in implementation.methods) {
            // Find the corresponding interface method symbol
            val associatedSymbol =
                    (method.symbol as OCMethodSymbol?)
                            ?.getAssociatedSymbol(implementation.project)
            // Unlike visitMethod, the current method data here holds the interface's method
            // symbol, not the implementation's own symbol.
            currentMethod = CurrentMethodData(associatedSymbol)
            processMethodImplementation(method, className)
            currentMethod = CurrentMethodData()
        }

        // Instance variables declared in the implementation are appended after everything already
        // in the class body.
        val body = primaryVisitor.myClassMap[className]?.body ?: return

        executeOnStack(body) {
            implementation.instanceVariablesList.declarations.forEach {
                it.accept(primaryVisitor)
            }
        }
    }

    private fun processMethodImplementation(method: OCMethod, className: String) {

        val context = OCResolveContext.forPsi(method)

        // Derives a property name from an accessor selector by dropping a leading get or set,
        // lowercasing the next character and removing colons. For example, setTitle: gives 't'
        // plus "itle:", which becomes "title". A selector with neither prefix, such as isHidden,
        // is kept as it is, minus any colons.
        fun extractNameFromAccessor(ocSymbol: OCMethodSymbol,
                                    ocMethodName: String): String {
            assert(ocSymbol.isGetter(context) || ocSymbol.isSetter(context))

            val getIndex = ocMethodName.indexOf("get")
            val setIndex = ocMethodName.indexOf("set")

            return when {
                getIndex == 0 -> {
                    val index = "get".length
                    ocMethodName[index].lowercaseChar() + ocMethodName.substring(
                            4)
                }
                setIndex == 0 -> {
                    val index = "set".length
                    ocMethodName[index].lowercaseChar() + ocMethodName.substring(
                            4)
                }
                else -> {
                    ocMethodName
                }
            }.replace(":", "")
        }

        val ocSymbol = method.symbol as OCMethodSymbol?
        val ocMethodName = method.name

        // An accessor whose derived name matches a declaration in the class body becomes a getter
        // or setter of that variable instead of a separate function, and then the method returns.
        if (ocSymbol != null && ocMethodName != null &&
            (ocSymbol.isGetter(context) || ocSymbol.isSetter(context))) {
            // Try to find the target type variable
            // Find the class where getter/setter implemented
            val declaration =
                    primaryVisitor.myClassMap[className]
                    // If the variable found, add the implementation to it
                    ?.findDeclaration(extractNameFromAccessor(ocSymbol,
                                                              ocMethodName))
            if (declaration != null) {
                if (ocSymbol.isGetter(context)) {
                    val getter =
                            VariableGetter(method)
                    declaration.addChild(getter)
                    executeOnStack(getter) {
                        // If we have a getter, we expect an implementation
                        method.body?.accept(primaryVisitor)
                    }
                } else if (ocSymbol.isSetter(context)) {
                    val setter =
                            VariableSetter(method)
                    declaration.addChild(setter)
                    // Setter parameter name
                    val paramName = ocSymbol.parameterSymbols.firstOrNull()
                            ?.name ?: "<undefined>"
                    setter.addChild(Identifier(paramName))
                    executeOnStack(setter) {
                        // If we have a setter, we expect an implementation
                        method.body?.accept(primaryVisitor)
                    }
                }
                return
            }
        }

        // Otherwise update the body of the associated interface method, if any
        val function =
                (primaryVisitor.myMethodMap[className] as Map<String,
                        FunctionDeclaration>?)
                        ?.get(method.name)
        if (function != null) {
            // The placeholder body from the interface declaration is removed first, so that the
            // function does not end up with two bodies. If the implementation has no body, an
            // empty CodeBlock takes its place.
            function.body?.run {
                function.removeChild(this)
            }
            val body = method.body
            if (body != null) {
                executeOnStack(function) {
                    body.accept(primaryVisitor)
                }
            }
            else {
                function.addChild(CodeBlock())
            }
        }
        else {
            // A method with no interface counterpart, for example one declared only in the
            // implementation, is translated as a new function at the end of the class body; if the
            // class is not registered, the method is skipped.
            val body = primaryVisitor.myClassMap[className]?.body ?: return
            executeOnStack(body) {
                method.accept(this)
            }
        }
    }

    private fun processMethod(method: OCMethod) {
        // Method declaration
        val ocSymbol = method.symbol ?: return
        // For a method inside an implementation that has an interface counterpart, the
        // counterpart's Swift mapping is used, so the name, parameters and result match the public
        // declaration.
        val associatedSymbol = ocSymbol.getAssociatedSymbol(method.project)
        val swiftSymbol = if (ocSymbol.parent is OCImplementationSymbol &&
                              associatedSymbol != null)
            mapping[associatedSymbol]
        else mapping[ocSymbol]
        // A method without a name returns before any node is created; after this point a
        // FunctionDeclaration is always added.
        val ocMethodName = method.name ?: return

        val declaration = FunctionDeclaration()
        currentNode.addChild(declaration)

        // ObjC class methods (+) get the "class" specifier; instance methods get none.
        if (!method.isInstanceMethod) {
            declaration.addChild(DeclarationSpecifier("class"))
        }

        val hasResult: SwiftType
        if (swiftSymbol is SwiftObjcCallableSymbol) {
            // Function specifiers
            val cSwiftThrowKind = swiftSymbol.throwKind
            declaration.throwKind = cSwiftThrowKind

            // Register the declaration in the method map of the containing type
            val containingType =
                    swiftSymbol.containingTypeSymbol
            // Extension members are keyed by the presentable name, which matches the key used for
            // categories; other members use the plain type name. If no map is registered under the
            // resulting key, the put call does nothing.
            val containingTypeName = if (containingType != null &&
                                         containingType.declarationKind == SwiftDeclarationKind.extensionDeclaration) {
                containingType.presentableName
            }
            else {
                containingType?.name ?: "<undefined>"
            }
            primaryVisitor.myMethodMap[containingTypeName]?.put(
                    ocMethodName, declaration)

            // Function attributes
            val attributes = Attributes()
            declaration.addChild(attributes)
            swiftSymbol.attributes.forEach {
                attributes.addChild(Attribute(it))
            }

            // Function name
            val name = swiftSymbol.name
            val identifier = Identifier(name)
            declaration.addChild(identifier)

            // Function parameters
            val parameterClause =
                    ParameterClause()
            declaration.addChild(parameterClause)
            executeOnStack(parameterClause) {
                swiftSymbol.swiftDeclaredType.domain.items.forEach {
                    // A parameter without an external name becomes unlabeled (_), and one without
                    // an internal name is called "<undefined>".
                    val externalName = it.externalName ?: "_"
                    val internalName = it.internalName ?: "<undefined>"
                    val typeName = it.swiftType.canonicalText

                    primaryVisitor.createParameter(externalName, internalName,
                                                   typeName)
                }
            }

            hasResult = swiftSymbol.swiftDeclaredType.image
        }
        else {
            // No Swift callable symbol: convert the ObjC name directly
            val convertedName = convertSymbolName(ocSymbol)
            val throwKind = if (convertedName.errorImportInfo != null)
                SwiftCallableSymbol.ThrowKind.THROWS
            else SwiftCallableSymbol.ThrowKind.NONE

            // Private specifier
            declaration.addChild(DeclarationSpecifier("private"))

            // Function name
            val identifier = Identifier(convertedName.name)
            declaration.addChild(identifier)

            // Function specifier (throw method?)
            declaration.throwKind = throwKind

            // Function parameters
            val parameterClause =
                    ParameterClause()
            declaration.addChild(parameterClause)
            executeOnStack(parameterClause) {
                // Parameters are filtered before indexing, so index i matches the i-th entry of
                // argNames; a missing label falls back to "_".
                method.parameters.filter { it.parameter != null }.forEachIndexed { i, it ->
                    val externalName =
                            (convertedName.argNames.getOrNull(i) ?: "_")
                                    .replaceUnnamedBy("_")
                    val internalName = it.name ?: "<undefined>"
                    val typeName = typeConverter.convertType(
                            it.type).canonicalText

                    primaryVisitor.createParameter(externalName, internalName,
                                                   typeName)
                }
            }

            hasResult = typeConverter.convertType(method.returnType)
        }

        // Result
        val functionResult = FunctionResult()
        declaration.addChild(functionResult)
        // A Void result leaves the FunctionResult empty, so no return type is written.
        if (hasResult != SwiftType.VOID) {
            val typeElement = TypeElement(hasResult.canonicalText)
            functionResult.addChild(typeElement)
        }

        // Function body
        val body = method.body
        // A method with a body is translated with the declaration on the stack. A method without a
        // body, outside a protocol, gets an empty CodeBlock, which processMethodImplementation
        // later replaces with the implementation body. Protocol requirements stay without a body.
        if (body != null) {
            executeOnStack(declaration) { body.accept(primaryVisitor) }
        }
        else if (method.parent !is OCProtocol) {
            declaration.addChild(CodeBlock())
        }
    }

    /**
     * Builds a placeholder class or extension with an empty inheritance clause and an empty body,
     * and registers it together with a new method map. Unlike the other builders, it is attached
     * to currentNode only after it is complete.
     */
    private fun createDummyClassDeclaration(implementation: OCImplementation) {
        val symbol = implementation.symbol ?: return

        var declaration: TypeDeclaration
        // objcName is needed for finding the declaration, when the
        // implementation is found, ObjC class name is known. The name
        // may differ from the class name:
        //
        // @interface A (CategoryName)
        // @end
        //
        // @implementation A (CategoryName)
        // @end
        //
        // will be translated to
        //
        // extension A {
        // }
        var objcName: String
        var name: String
        if (implementation.categoryType() == CategoryType.OBJC_CATEGORY) {
            declaration = ExtensionDeclaration()
            name = symbol.name
            objcName = symbol.presentableName
        }
        else {
            declaration = ClassDeclaration()
            name = symbol.name
            objcName = name
        }

        primaryVisitor.myClassMap[objcName] = declaration
        primaryVisitor.myMethodMap[objcName] = HashMap()

        // class name
        val identifier = Identifier(name)
        declaration.addChild(identifier)

        // super class
        val swiftTypeInheritanceClause =
                TypeInheritanceClause()
        declaration.addChild(swiftTypeInheritanceClause)

        // class body
        val body = CodeBlock()
        declaration.addChild(body)

        currentNode.addChild(declaration)
    }
}
