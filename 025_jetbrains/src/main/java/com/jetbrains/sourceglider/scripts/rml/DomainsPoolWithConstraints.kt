/*
 * Assigns a concrete Domain to each domain name used by the relation assignments, print statements
 * and quantifiers of a script statement, and serves those choices back through getDomain.
 * arrangeDomains first runs a DomainConstraintCollector over the statement, then walks it again
 * with a visitor that picks each domain through computeBestDomain and records it in domainsMap. A
 * domain picked in a Start callback stays in a used set until the matching End callback, so it is
 * not picked again while held. getDomain works only for nodes that arrangeDomains has already
 * covered.
 */
package com.jetbrains.sourceglider.scripts.rml

import com.jetbrains.sourceglider.domains.Domain
import com.jetbrains.sourceglider.domains.DomainType
import com.jetbrains.sourceglider.scripts.rml.ast.QueryNode
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprQuantify
import com.jetbrains.sourceglider.scripts.rml.ast.Stmt
import com.jetbrains.sourceglider.scripts.rml.ast.StmtPrint
import com.jetbrains.sourceglider.scripts.rml.ast.StmtRelAssign
import com.jetbrains.sourceglider.scripts.rml.ast.StmtVisitor
import com.jetbrains.sourceglider.ui.Messages

class DomainsPoolWithConstraints : DomainsPool {
    /**
     * Keyed by AST node id and domain name, so the same name in different nodes gets separate
     * entries, while a repeated name within one node overwrites the earlier entry.
     */
    private val domainsMap: MutableMap<Pair<Int, String>, Domain> = mutableMapOf()

    override fun getDomain(node: QueryNode, name: String): Domain {
        // Throws NullPointerException if arrangeDomains has not stored this node and name.
        return domainsMap[Pair(node.astNodeId, name)]!!
    }

    fun arrangeDomains(stmt: Stmt, manager: RuntimeVariablesManager) {
        val domainConstraintCollector = DomainConstraintCollector(manager)
        // The constraint pass must finish first, because the visitor below reads its per-node
        // results.
        stmt.accept(domainConstraintCollector)

        stmt.accept(object : StmtVisitor {
            // Domains held by constructs whose End callback has not run yet; computeBestDomain
            // skips them.
            private val usedDomains = mutableSetOf<Domain>()

            fun pushDomain(domain: Domain) {
                usedDomains.add(domain)
            }

            fun popDomain(domain: Domain) {
                if (!usedDomains.contains(domain)) {
                    // Popping a domain that is not held means the Start and End callbacks got out
                    // of step.
                    throw RuntimeException(Messages.getString("${DomainsPool::class.java.name}-0"))
                }
                usedDomains.remove(domain)
            }

            fun assertEmpty() {
                if (usedDomains.isNotEmpty()) {
                    // Checked after each statement, so no domain may stay held once a statement is
                    // done.
                    throw RuntimeException(Messages.getString("${DomainsPool::class.java.name}-1"))
                }
            }

            override fun visitRelAssignStart(stmt: StmtRelAssign): Boolean {
                val relation = manager.getRelation(stmt.relName)
                for (i in stmt.domainNames.indices) {
                    // The constraint lists are indexed in parallel with domainNames and with the
                    // relation's domainTypes.
                    val constraints = domainConstraintCollector.getAssignConstraints(stmt)[i].toList()

                    val domain = computeBestDomain(
                        manager,
                        stmt.domainNames[i],
                        relation.domainTypes[i],
                        constraints,
                        usedDomains
                    )
                    domainsMap[Pair(stmt.astNodeId, stmt.domainNames[i])] = domain
                    // Pushed at once, so later names in the same statement cannot get this domain.
                    pushDomain(domain)
                }
                return true
            }

            override fun visitRelAssignEnd(stmt: StmtRelAssign) {
                for (domainName in stmt.domainNames) {
                    popDomain(domainsMap[Pair(stmt.astNodeId, domainName)]!!)
                }
                // Every domain pushed by visitRelAssignStart has been popped here, so the set
                // should be empty again.
                assertEmpty()
            }

            override fun visitPrintStart(stmt: StmtPrint): Boolean {
                // Only entries whose print type is 0 are handled, and they are cast to
                // RelationPrintBundle.
                for (i in stmt.printTypes.indices.filter { stmt.printTypes[it] == 0 }) {
                    val queryPrintBundle = stmt.printValues[i] as StmtPrint.RelationPrintBundle
                    for (j in queryPrintBundle.domainNames.indices) {
                        val constraints = domainConstraintCollector.getPrintConstraints(queryPrintBundle)[j].toList()
                        val domain = computeBestDomain(
                            manager,
                            queryPrintBundle.domainNames[j],
                            queryPrintBundle.domainTypes[j] as DomainType,
                            constraints,
                            usedDomains
                        )
                        domainsMap[Pair(stmt.astNodeId, queryPrintBundle.domainNames[j])] = domain
                        pushDomain(domain)
                    }
                }
                return true
            }

            override fun visitPrintEnd(stmt: StmtPrint) {
                for (i in stmt.printTypes.indices.filter { stmt.printTypes[it] == 0 }) {
                    val queryPrintBundle = stmt.printValues[i] as StmtPrint.RelationPrintBundle
                    for (domainName in queryPrintBundle.domainNames) {
                        popDomain(domainsMap[Pair(stmt.astNodeId, domainName)]!!)
                    }
                }
                // Mirrors visitPrintStart, filtering the same entries, so every push has a
                // matching pop.
                assertEmpty()
            }

            override fun visitQuantifyStart(expr: RelExprQuantify): Boolean {
                val domainType = expr.typeRef.resolve(manager)
                val constraints = domainConstraintCollector.getQuantifyConstraints(expr)
                val domain = computeBestDomain(
                    manager,
                    expr.quantifier,
                    domainType,
                    constraints,
                    usedDomains
                )
                // Stored under the quantify expression's own node id, not the enclosing
                // statement's.
                domainsMap[Pair(expr.astNodeId, expr.quantifier)] = domain
                pushDomain(domain)
                return true
            }

            override fun visitQuantifyEnd(expr: RelExprQuantify) {
                // No assertEmpty here, because the enclosing statement's domains are still held.
                popDomain(domainsMap[Pair(expr.astNodeId, expr.quantifier)]!!)
            }
        })
    }

    // Prefers a free domain that all of its constraints bind to this name, picking the one most constraints share;
    // otherwise takes the first free domain of the type that no constraint refers to.
    fun computeBestDomain(
        variablesManager: RuntimeVariablesManager,
        domainName: String,
        domainType: DomainType,
        constraints: List<DomainConstraint>,
        usedDomains: Set<Domain>
    ): Domain {
        // Marks constraints whose domain has already been scored, so each distinct domain is
        // weighed once.
        val been = BooleanArray(constraints.size) { false }
        var bestDomain: Domain? = null
        var bestScore = -1

        for (i in constraints.indices) {
            if (been[i]) {
                continue
            }

            val d1 = constraints[i].getDomain(variablesManager)
            if (usedDomains.contains(d1)) {
                continue
            }

            var suited = true
            var score = 0
            for (j in constraints.indices) {
                val d2 = constraints[j].getDomain(variablesManager)
                if (d1 == d2) {
                    been[j] = true
                    // One constraint binding this domain to another name rules the domain out.
                    if (constraints[j].domainName != domainName) {
                        suited = false
                        break
                    }
                    score++
                }
            }
            // Example: for name "x" with constraints (D1,"x"), (D1,"x"), (D2,"y"), D1 scores 2 and
            // D2 is unsuited, so D1 wins.
            if (suited && score > bestScore) {
                bestScore = score
                bestDomain = d1
            }
        }
        // A score above -1 means at least one suitable free domain was found.
        if (bestScore > -1) {
            return bestDomain!!
        }

        var index = 0
        // Walks the type's domains in index order, and the loop's only exit is the return.
        while (true) {
            val domain = domainType.getDomain(index++)
            if (usedDomains.contains(domain)) {
                continue
            }

            var suited = true
            for (constraint in constraints) {
                if (constraint.getDomain(variablesManager) == domain) {
                    suited = false
                    break
                }
            }
            if (suited) {
                return domain
            }
        }
    }
}
