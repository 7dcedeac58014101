/*
 * Fills a VariablesManager from a parsed RmlProgram, registering relation declarations first and
 * options second. Input declarations are handled first because they are the only ones that may
 * introduce new domain types. Output and temp declarations must reuse types already registered by
 * inputs. A relation name may be declared only once across all three kinds. Options are registered
 * with a numeric type code alongside their name and default value.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.translator

import com.jetbrains.sourceglider.domains.DomainType
import com.jetbrains.sourceglider.relations.RelationSignature
import com.jetbrains.sourceglider.scripts.rml.DomainTypeReference
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlDeclaration
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlDeclarationType
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlOption
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlProgram
import com.jetbrains.sourceglider.scripts.rml.parser.VariablesManager
import com.jetbrains.sourceglider.symtable.SymbolTable

/**
 * Class for [VariablesManager] initialization
 * via [com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlProgram]
 * */
class VariableManagerInitializer(
    private val manager: VariablesManager,
    private val symbolTable: SymbolTable
) {
    fun initialize(program: RmlProgram) {
        processDeclarations(program)
        processOptions(program)
    }

    private fun processOptions(program: RmlProgram) {
        for (option in program.options) {
            // INT maps to type code 1 and BOOLEAN to 2.
            val type = when (option.type) {
                RmlOption.Type.INT -> 1
                RmlOption.Type.BOOLEAN -> 2
            }
            manager.addOption(option.name, option.defaultValue, type)
        }
    }

    private fun processDeclarations(program: RmlProgram) {
        for (declaration in program.inputDeclarations) {
            val domainTypes = arrayListOf<DomainType>()

            for (typeName in declaration.domainNames) {
                // Known domain type names are reused, so two input relations that name the same
                // type share one DomainType.
                if (manager.containsDomainType(typeName)) {
                    domainTypes.add(manager.getDomainType(typeName))
                } else {
                    // An unknown name gets a generic domain type, recorded with a reference to the
                    // relation and the argument position where it first appears; domainTypes.size
                    // is that position, e.g. the third name of a declaration gets index 2.
                    val generatedType = DomainType.createGenericDomainType(typeName, symbolTable)
                    manager.addDomainType(
                        typeName,
                        generatedType,
                        DomainTypeReference(declaration.relationName, domainTypes.size)
                    )
                    domainTypes.add(generatedType)
                }
            }
            manager.addDeclaration(declaration, RmlDeclarationType.INPUT, domainTypes)
        }
        // Output and temp declarations are processed only after all inputs, since they can use
        // only the domain types the inputs introduced.
        for (declaration in program.outputDeclarations) {
            addDeclaration(declaration, RmlDeclarationType.OUTPUT)
        }
        for (declaration in program.tempDeclarations) {
            addDeclaration(declaration, RmlDeclarationType.TEMP)
        }
    }

    private fun addDeclaration(tempDecl: RmlDeclaration, type: RmlDeclarationType) {
        val domainTypes = arrayListOf<DomainType>()

        for (typeName in tempDecl.domainNames) {
            // A type name not introduced by an input declaration stops the whole initialization
            // with RmlParseException.
            val domainType = manager.getDomainType(typeName)
            if (domainType != null) {
                domainTypes.add(domainType)
            } else {
                throw RmlParseException("Domain type $typeName must be present in the input relations")
            }
        }
        manager.addDeclaration(tempDecl, type, domainTypes)
    }

    private fun VariablesManager.addDeclaration(
        decl: RmlDeclaration, type: RmlDeclarationType,
        domainTypes: List<DomainType>
    ) {
        // Relation names are unique regardless of kind, so an output or temp relation with the
        // same name as an input is rejected.
        if (containsRelation(decl.relationName)) {
            throw RmlParseException(
                "Redeclared $type relation ${decl.relationName}"
            )
        }
        when (type) {
            RmlDeclarationType.INPUT -> {
                addInputRelation(RelationSignature(decl.relationName, domainTypes.toTypedArray()))
            }
            RmlDeclarationType.OUTPUT -> {
                // Output relations are registered with a fixed location metadata entry.
                val metaInfo = hashMapOf("location" to "/Default")
                addOutputRelation(RelationSignature(decl.relationName, domainTypes.toTypedArray()), metaInfo)
            }
            RmlDeclarationType.TEMP -> {
                addTempRelation(RelationSignature(decl.relationName, domainTypes.toTypedArray()))
            }
        }
    }
}
