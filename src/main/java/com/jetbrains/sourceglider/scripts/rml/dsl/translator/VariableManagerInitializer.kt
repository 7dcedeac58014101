/*
 * Fills a `VariablesManager` from a parsed RML program, processing declarations and then options.
 * Input declarations introduce domain types: the first time a domain name appears, a generic type
 * is created from the symbol table. That type is registered with a reference to its relation and
 * column, and later uses of the name reuse it. Output and temp declarations may only use domain
 * types already introduced, so inputs are processed first. Any relation name the manager already
 * holds is rejected as a redeclaration.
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

class VariableManagerInitializer(private val manager: VariablesManager, private val symbolTable: SymbolTable) {
    fun initialize(program: RmlProgram) {
        processDeclarations(program)
        processOptions(program)
    }

    private fun processOptions(program: RmlProgram) {
        // Each option is registered with its name, its default value and a numeric type code.
        program.options.forEach { option ->
            // Option type codes: 1 for int, 2 for boolean
            val type = when (option.type) {
                RmlOption.Type.INT -> 1
                RmlOption.Type.BOOLEAN -> 2
            }
            manager.addOption(option.name, option.defaultValue, type)
        }
    }

    private fun processDeclarations(program: RmlProgram) {
        program.inputDeclarations.forEach { rmlDecl ->
            val domainTypes = mutableListOf<DomainType>()
            rmlDecl.domainNames.forEach {
                if (!manager.containsDomainType(it)) {
                    val type = DomainType.createGenericDomainType(it, symbolTable)
                    // `domainTypes.size` equals the current column index, since one entry is added
                    // per domain name. For input `R(A, B)` with both names new, `A` refers to `(R,
                    // 0)` and `B` to `(R, 1)`.
                    manager.addDomainType(it, type, DomainTypeReference(rmlDecl.relationName, domainTypes.size))
                    domainTypes.add(type)
                } else {
                    // The name was introduced by an earlier column or input relation, so its
                    // existing type is reused and not created again.
                    val domainType = manager.getDomainType(it)
                    domainTypes.add(domainType)
                }
            }

            manager.addDeclaration(rmlDecl, RmlDeclarationType.INPUT, domainTypes)
        }

        program.outputDeclarations.forEach { rmlDecl ->
            addDeclaration(rmlDecl, RmlDeclarationType.OUTPUT)
        }

        program.tempDeclarations.forEach { rmlDecl ->
            addDeclaration(rmlDecl, RmlDeclarationType.TEMP)
        }
    }

    /**
     * Output and temp relations cannot introduce new domains; each domain name must already have
     * been registered while the input declarations were processed.
     */
    private fun addDeclaration(tempDecl: RmlDeclaration, type: RmlDeclarationType) {
        val domainTypes = mutableListOf<DomainType>()
        tempDecl.domainNames.forEach {
            val domainType = manager.getDomainType(it) ?:
                    throw RmlParseException("Domain type $it must be present in the input relations")
            domainTypes.add(domainType)
        }
        manager.addDeclaration(tempDecl, type, domainTypes)
    }

    private fun VariablesManager.addDeclaration(decl: RmlDeclaration,
                                                type: RmlDeclarationType,
                                                domainTypes: List<DomainType>) {
        // The name check comes before any registration, so a repeated relation name throws and the
        // manager is left unchanged for that declaration.
        if (containsRelation(decl.relationName)) {
            throw RmlParseException("Redeclared $type relation ${decl.relationName}")
        }
        when (type) {
            RmlDeclarationType.INPUT -> addInputRelation(RelationSignature(decl.relationName, domainTypes.toTypedArray()))
            RmlDeclarationType.OUTPUT -> {
                // Output relations are registered with a property map whose only entry sets
                // `location` to `/Default`.
                val map = hashMapOf(
                        "location" to "/Default")
                addOutputRelation(RelationSignature(decl.relationName, domainTypes.toTypedArray()), map)
            }
            RmlDeclarationType.TEMP -> addTempRelation(RelationSignature(decl.relationName, domainTypes.toTypedArray()))
        }
    }
}
