/*
 * Builds one relation signature for each relation in globalInputRelations, in that order, mapping
 * each domain name through the symbol table to its type.
 */
package com.jetbrains.sourceglider.contextSensitive

import com.jetbrains.sourceglider.contextSensitive.input.globalInputRelations
import com.jetbrains.sourceglider.relations.RelationSignature
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation
import com.jetbrains.sourceglider.symtable.SymbolTable

fun getRelationSignatures(symbolTable: SymbolTable): List<RelationSignature> {
    fun addSignature(relationSignatures : MutableList<RelationSignature>, relation: RmlRelation) {
        // The domain types keep the order of the relation's domain names.
        val domainTypes = relation.domainNames.map(symbolTable::getDomainType)
        relationSignatures.add(RelationSignature(relation.name, domainTypes.toTypedArray()))
    }

    val relationSignatures : MutableList<RelationSignature> = ArrayList()
    globalInputRelations.forEach { addSignature(relationSignatures, it) }
    return relationSignatures
}
