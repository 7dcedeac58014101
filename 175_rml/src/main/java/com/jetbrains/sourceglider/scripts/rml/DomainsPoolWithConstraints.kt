/*
 * Assigns a concrete domain to each domain variable of an RML statement and records it so later
 * code can look it up by AST node id and variable name. arrangeDomains first runs
 * DomainConstraintCollector over the statement. It then walks the statement again with a visitor
 * that calls computeBestDomain for relation assignments, relation prints and quantifiers. The
 * visitor keeps a set of domains in use: a scope's domains are added at its start and removed at
 * its end, so nested scopes never reuse an outer scope's domain. getDomain is only valid after
 * arrangeDomains has covered the node.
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
     * Entries are only ever added, never removed, so they persist across arrangeDomains calls.
     */
    private val domainsMap = mutableMapOf<Pair<Int, String>, Domain>()

    override fun getDomain(node: QueryNode, name: String): Domain {
        // Throws NullPointerException if arrangeDomains has not stored a domain for this node and
        // name.
        return domainsMap[Pair(node.astNodeId, name)]!!
    }

    /**
     * Collects the domain constraints of the statement, then walks it and picks a domain
     * for every relation, print and quantifier variable, keeping track of the domains in use.
     */
    fun arrangeDomains(stmt: Stmt, manager: RuntimeVariablesManager) {
        val variablesCollector = DomainConstraintCollector(manager)
        // Must run before the second walk, which reads the assignment, print and quantify
        // constraints gathered here.
        stmt.accept(variablesCollector)

        stmt.accept(object : StmtVisitor {
            private val usedDomains = mutableSetOf<Domain>()

            fun pushDomain(domain: Domain) {
                usedDomains.add(domain)
            }

            fun popDomain(domain: Domain) {
                // Popping a domain that is not in use means start and end calls got out of step,
                // so this fails with a localized message.
                if (!usedDomains.contains(domain)) {
                    throw RuntimeException(Messages.getString(DomainsPool::class.java.name + "-0"))
                }

                usedDomains.remove(domain)
            }

            fun assertEmpty() {
                // Called after each whole relation assignment or print, where every domain pushed
                // inside it must already have been popped.
                if (!usedDomains.isEmpty()) {
                    throw RuntimeException(Messages.getString(DomainsPool::class.java.name + "-1"))
                }
            }
            override fun visitRelAssignStart(stmt: StmtRelAssign): Boolean {
                val relation = manager.getRelation(stmt.relName)

                for (i in stmt.domainNames.indices) {
                    val relAssignConstraints = variablesCollector.getAssignConstraints(stmt)[i].toList()
                    val domainName = stmt.domainNames[i]
                    val domain = computeBestDomain(manager, domainName, relation.domainTypes[i], relAssignConstraints, usedDomains)

                    domainsMap[Pair(stmt.astNodeId, domainName)] = domain
                    // Pushed before later indices are resolved, so each column of one assignment
                    // gets a different domain, and quantifiers nested in the body avoid all of
                    // them.
                    pushDomain(domain)
                }

                return true
            }

            override fun visitRelAssignEnd(stmt: StmtRelAssign) {
                for (domainName in stmt.domainNames) {
                    val domain = domainsMap[Pair(stmt.astNodeId, domainName)]!!
                    popDomain(domain)
                }

                assertEmpty()
            }

            override fun visitPrintStart(stmt: StmtPrint): Boolean {
                for (i in stmt.printTypes.indices) {
                    // Only entries of print type 0 carry a relation bundle; other print values
                    // need no domains.
                    if (stmt.printTypes[i] != 0) {
                        continue
                    }

                    val printValue = stmt.printValues[i] as StmtPrint.RelationPrintBundle

                    for (j in printValue.domainNames.indices) {
                        val relAssignConstraints = variablesCollector.getPrintConstraints(printValue)[j].toList()
                        val domainName = printValue.domainNames[j]
                        val domain = computeBestDomain(manager, domainName, printValue.domainTypes[j] as DomainType, relAssignConstraints, usedDomains)

                        domainsMap[Pair(stmt.astNodeId, domainName)] = domain
                        pushDomain(domain)
                    }
                }

                return true
            }

            override fun visitPrintEnd(stmt: StmtPrint) {
                for (i in stmt.printTypes.indices) {
                    // Mirrors visitPrintStart, so exactly the domains pushed there are popped.
                    if (stmt.printTypes[i] != 0) {
                        continue
                    }

                    val printValue = stmt.printValues[i] as StmtPrint.RelationPrintBundle

                    for (domainName in printValue.domainNames) {
                        val domain = domainsMap[Pair(stmt.astNodeId, domainName)]!!
                        popDomain(domain)
                    }
                }

                assertEmpty()
            }

            override fun visitQuantifyStart(expr: RelExprQuantify): Boolean {
                val quantifyType = expr.typeRef.resolve(manager)
                // This domain stays in use until visitQuantifyEnd, so quantifiers nested inside
                // this one get other domains.
                val domain = computeBestDomain(manager, expr.quantifier, quantifyType, variablesCollector.getQuantifyConstraints(expr), usedDomains)
                domainsMap[Pair(expr.astNodeId, expr.quantifier)] = domain
                pushDomain(domain)

                return true
            }

            override fun visitQuantifyEnd(expr: RelExprQuantify) {
                val domain = domainsMap[Pair(expr.astNodeId, expr.quantifier)]!!
                popDomain(domain)
            }
        })
    }

    /**
     * Prefers a domain suggested by the constraints and otherwise takes the first free domain of
     * the given type.
     */
    fun computeBestDomain(
        variablesManager: RuntimeVariablesManager,
        domainName: String,
        domainType: DomainType,
        constraints: List<DomainConstraint>,
        usedDomains: Set<Domain>
    ): Domain {
        // compute candidates:
        val been = BooleanArray(constraints.size)
        var maxUsage = -1
        var result: Domain? = null
        // Each unvisited constraint proposes its domain, and all constraints resolving to that
        // domain are marked and counted. For name x with constraints x->D1, x->D1, x->D2, D1
        // scores 2 and D2 scores 1, so D1 wins. Adding y->D1 would reject D1 outright, leaving D2.
        for (i in constraints.indices) {
            if (been[i]) {
                continue
            }

            val myDomain = constraints[i].getDomain(variablesManager)
            // Domains held by an enclosing scope are never candidates.
            if (usedDomains.contains(myDomain)) {
                continue
            }

            var usage = 0
            var isReject = false
            for (j in constraints.indices) {
                if (constraints[j].getDomain(variablesManager) == myDomain) {
                    been[j] = true

                    if (constraints[j].domainName != domainName) {
                        isReject = true
                        break
                    }

                    usage++
                }
            }

            if (isReject) {
                continue
            }

            // The strict comparison keeps the earliest candidate when two domains tie.
            if (usage > maxUsage) {
                maxUsage = usage
                result = myDomain
            }
        }

        // maxUsage stays -1 only when there were no constraints, or when every proposed domain was
        // in use or shared with another name.
        if (maxUsage > -1) {
            return result!!
        }

        // fallback case:
        var index = 0
        // Tries the type's domains by increasing index and returns the first one that is neither
        // in use nor claimed by any constraint, even a constraint for this same name.
        while (true) {
            val domain = domainType.getDomain(index)

            if (usedDomains.contains(domain)) {
                index++
                continue
            }

            var isOk = true
            for (constraint in constraints) {
                if (constraint.getDomain(variablesManager) == domain) {
                    isOk = false
                    break
                }
            }

            if (isOk) {
                return domain
            }

            index++
        }
    }
}
