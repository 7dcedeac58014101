/*
 * Rewrites a stream of data-flow tuples so that each statement gets one or more numbered contexts,
 * letting a later analysis tell apart values that reach a statement along different paths.
 * processTuples builds a statement graph from the jump tuples and ranks statements with a
 * depth-first topological sort. It derives post-dominator sets and uses reads, writes and branches
 * to choose a SplitMode per statement. It then orders the jumps, handling each loop body first,
 * assigns contexts along them, and emits the rewritten jumps, every other known tuple once per
 * context of its statement, and ContextInfo pairs. Every emitted tuple is typed through the
 * signatures from getRelationSignatures before it goes to the tuples consumer.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDFATuple
import com.jetbrains.sourceglider.atttributes.Attribute
import com.jetbrains.sourceglider.domains.DomainType
import com.jetbrains.sourceglider.relations.RelationSignature
import com.jetbrains.sourceglider.symtable.KnownDomainTypes
import com.jetbrains.sourceglider.symtable.SymbolTable
import com.jetbrains.sourceglider.ui.ThreadCallback
import com.jetbrains.sourceglider.utils.PrettyName
import kotlin.math.max

/**
 * The context counter and the statement-to-context map are instance state, so a second
 * processTuples call on the same builder continues numbering and adds to contexts assigned
 * earlier.
 */
class OCContextSensitiveBuilder(
  symbolTable: SymbolTable,
  private val tuplesConsumer: OCDFAUtils.TuplesConsumer,
  private val contextSensitivity: Boolean,
  private val threadCallback: ThreadCallback
) {
  /**
   * A statement's mode decides what a first-seen incoming jump does. Split allocates a fresh
   * context per source context. Keep allocates only when the statement has no contexts yet, and
   * later edges reuse them. Shrink gives a context-less statement one shared context and otherwise
   * maps source contexts onto existing ones.
   */
  enum class SplitMode {
    // split before writes
    Split,
    // don't split, reuse one context for all incoming edges
    Keep,
    // Split only if have not split before
    Shrink
  }

  /**
   * Once allocation reaches this count, processTuples throws a DFAException.
   */
  private val MAX_CONTEXTS_CNT = 1_000_000
  /**
   * Next unused context id; start nodes take the first ones, then jumps allocate in the order
   * BuildJumpsOrder returns.
   */
  private var curContext = 0
  /**
   * Positions in each list matter: a jump maps source context i to target position i * targetCount
   * / sourceCount.
   */
  private val statementContexts = MultiMap<Int, Int>()

  /**
   * For a conditional jump the input layout is source, target, branch flag, condition object, then
   * extra attributes. A flag of "0" or "1" also emits a then or else tuple for the target context.
   * Example: attributes 5, 7, "0", c, x sent from context 2 to context 9 give
   * ConditionThenBranch(9, c) and the same relation with (2, 9, x).
   */
  private fun addJump(tuple: ClangDFATuple, fromContext: Int, toContext: Int) {
    val newAttrs = mutableListOf(fromContext.toString(), toContext.toString())
    if (isConditionalBranch(tuple)) {
      newAttrs.addAll(tuple.attributes.subList(4, tuple.attributes.size))
      val newRelation = when (tuple.attributes[2]) {
        "0" -> "ConditionThenBranch"
        "1" -> "ConditionElseBranch"
        else -> null
      }
      if (newRelation != null) {
        addTuple(ClangDFATuple(newRelation, listOf(toContext.toString(), tuple.attributes[3])))
      }
    }
    addTuple(ClangDFATuple(tuple.relation, newAttrs))
  }

  private fun jumpSrc(tuple: ClangDFATuple) = tuple.attributes[0].toInt()
  private fun jumpDst(tuple: ClangDFATuple) = tuple.attributes[1].toInt()
  /**
   * Any jump with three or more attributes counts as conditional; source and target statement ids
   * are always the first two.
   */
  private fun isConditionalBranch(tuple: ClangDFATuple) = tuple.attributes.size >= 3

  /**
   * addTuple requires a relation to be in this map, while processTuples drops non-jump tuples
   * whose relation is missing from it.
   */
  private val relationSignatures = getRelationSignatures(symbolTable).map{ it.name to it }.toMap()

  /**
   * Checks for cancellation first, then types each attribute string with the domain the signature
   * gives for its position, so attribute order must match the signature; a relation without a
   * signature fails the non-null assertion.
   */
  private fun addTuple(tuple: ClangDFATuple) {
    threadCallback.checkCancelled()
    val signature = relationSignatures[tuple.relation]!!
    val attributes = Array((tuple.attributes.size), {
      val attribute = tuple.attributes[it]
      Attribute(attribute, signature.getType(it), null,
                0, 0,
                PrettyName(attribute))
    })
    tuplesConsumer.addTuple(signature, *attributes)
  }

  /**
   * Jumps must be rewritten before non-jump tuples, because only then does every statement have
   * its final set of contexts.
   */
  fun processTuples(input: List<ClangDFATuple>) {
    val stmtGraph = MultiMap<Int, Int>() // statement id to statement ids it can jump to
    val backwardStmtGraph = MultiMap<Int, Int>() // statement id to statement ids that can jump to it
    // The shared suffix covers both the conditional jump relations and UnconditionalJump.
    val jumps = input.filter { it.relation.endsWith("onditionalJump") }
    val nonJumps = input.filter { it.relation.endsWith("onditionalJump").not() }
    // Start and exit nodes take the statement id from the second attribute, return statements from
    // the first.
    val startNodes = input.filter { it.relation == "StartNode" }.map { it.attributes[1].toInt() }
    val exitNodes = input.filter { it.relation == "ExitNode" }.map { it.attributes[1].toInt() }
    val returnNodes = input.filter { it.relation == "ReturnStatement" }.map { it.attributes[0].toInt() }
    val reads = input.filter { it.relation == "Read" }.map { Pair(it.attributes[0].toInt(), it.attributes[1]) }
    val branches = input.filter { it.relation == "Branch" }.map { Pair(it.attributes[0].toInt(), it.attributes[1]) }
    val writes = input.filter { it.relation == "Write" }.map { Pair(it.attributes[0].toInt(), it.attributes[1]) }

    // statement id to variables it branches and read on
    val stmtToBranch = MultiMap<Int, String>()
    // Branch variables also count as reads, so a write that reaches a branch on the same variable
    // has that branch among its reads.
    val stmtToRead = MultiMap<Int, String>()
    (reads + branches).forEach { (stmt, variable) ->
      stmtToRead.putValue(stmt, variable)
    }

    branches.forEach { (stmt, variable) ->
      stmtToBranch.putValue(stmt, variable)
    }

    // build instruction graph
    jumps.sortedByDescending(::jumpSrc).forEach {
      stmtGraph.putValue(jumpSrc(it), jumpDst(it))
      backwardStmtGraph.putValue(jumpDst(it), jumpSrc(it))
    }


    // Ranks are indexed by statement id; ids not reached from any start node keep rank -1.
    val (topologicalOrder, backEdges) = topologicalSort(stmtGraph, startNodes)
    val nodesCnt = topologicalOrder.size // statements + one dummy
    // Targets of back edges act as loop headers.
    val loopEntryNodes = backEdges.map{ it.second }.toSet()
    // Targets of conditional jumps default to Keep; the read and branch passes below may override
    // this.
    val stmtSplitMode = Array(nodesCnt) { SplitMode.Shrink }
    jumps.filter(::isConditionalBranch).forEach {
      stmtSplitMode[jumpDst(it)] = SplitMode.Keep
    }

    // Statements are visited from the highest rank down, so every forward successor already has
    // its set, while successors across a back edge do not and are skipped by mapNotNull. Unreached
    // ids come last. An empty set marks a return, or a single-successor chain leading to one.
    val postDominators = mutableMapOf<Int, Set<Int>>()
    topologicalOrder.indices.sortedByDescending { topologicalOrder[it] }.forEach { node ->
      postDominators[node] =
        when {
          node in returnNodes -> setOf()
          stmtGraph.get(node).size == 1 && postDominators[stmtGraph.get(node).first()]?.isEmpty() == true -> setOf()
          // A statement whose only successor is across a back edge gets just itself and its loop
          // header.
          stmtGraph.get(node).size == 1 && Pair(node, stmtGraph.get(node).first()) in backEdges -> setOf(node, stmtGraph.get(node).first())
          else -> {
            val doms = stmtGraph.get(node).mapNotNull { postDominators[it] }
            // Only sets that contain an exit are intersected when any exist, so return-only paths
            // do not empty the result. Example: for statement 3 with successor sets {4,6,9} and
            // {5,6,9} and exit 9, the intersection is {6,9}, giving {3,6,9}.
            val domWithExit = intersect(doms.filter { it.intersect(exitNodes).isNotEmpty() })
            if (domWithExit.isNotEmpty()) {
              domWithExit + node
            } else {
              // otherwise intersect all non-empty post-dominator sets
              intersect(doms.filter { it.isNotEmpty() }) + node
            }
          }
        }
    }

    // statements controlled by stmt: everything reachable from it up to its nearest post-dominator,
    // for loop entries only the statements leading back to the entry
    fun getControlStatement(stmt: Int): Set<Int> {
      // The statement's own post-dominators stop the walk: they are added but not expanded. A
      // statement with no entry is unbounded and collects everything reachable.
      val bound = postDominators[stmt].orEmpty() - stmt
      val controlled = mutableSetOf(stmt)
      val stack = mutableListOf(stmt)
      while (stack.isNotEmpty()) {
        val node = stack.removeAt(stack.size - 1)
        if (node in bound) continue
        stmtGraph.get(node).forEach {
          if (controlled.add(it)) stack.add(it)
        }
      }
      if (stmt !in loopEntryNodes) return controlled
      // For a loop header, only controlled statements that lead back to it are kept, found by
      // walking predecessors.
      val loopBody = mutableSetOf(stmt)
      val backStack = mutableListOf(stmt)
      while (backStack.isNotEmpty()) {
        val node = backStack.removeAt(backStack.size - 1)
        backwardStmtGraph.get(node).forEach {
          if (it in controlled && loopBody.add(it)) backStack.add(it)
        }
      }
      return loopBody
    }

    // statements reachable from stmt that read the variable; they get the given split mode
    fun searchReads(stmt: Int, variable: String, processed: MutableMap<Int, Boolean>,
                    stmtToVariables: MultiMap<Int, String>, splitMode: SplitMode): List<Int> {
      // processed is both the visited set and a way to stop the walk at pre-seeded statements. The
      // walk starts at the successors, so stmt itself is reached only through a cycle. It
      // continues past reads and past other writes of the variable.
      val reachedReads = mutableListOf<Int>()
      val stack = stmtGraph.get(stmt).toMutableList()
      while (stack.isNotEmpty()) {
        val node = stack.removeAt(stack.size - 1)
        if (processed.containsKey(node)) continue
        val isRead = stmtToVariables.get(node).contains(variable)
        processed[node] = isRead
        if (isRead) {
          reachedReads.add(node)
          stmtSplitMode[node] = splitMode
        }
        stack.addAll(stmtGraph.get(node))
      }
      return reachedReads
    }

    // Every reachable read of each write is set to Keep. This runs before the branch pass, so
    // Split marks set later for branches on the same variable, within the branch's post-dominator
    // bound, override it.
    val writeToReads = writes.map{
      it to searchReads(it.first, it.second, mutableMapOf(), stmtToRead, SplitMode.Keep)
    }.toMap()

    // split some branches to control leaking writes
    branches.forEach { (stmt, variable) ->
      // if read is not search from stmt, there are several reads from stmt (variable in var decl,
      // a = a + 1)
      searchReads(stmt, variable, postDominators[stmt]!!.filter { it != stmt }.map { it to false }.toMap().toMutableMap(),
                  stmtToBranch, SplitMode.Split)

      // postDominators has an entry for each id up to the largest jump endpoint, so each branch
      // statement must lie in that range.
      val controlStmt = getControlStatement(stmt)
      // if a variable is written under the control statement and read outside of it, split
      // the exits of this branch
      // branch=split leads to propagation of aux variables everywhere under branches. However,
      // if a variable  is not leaking, i.e. not written and then read under the same control
      // statements, this propagation is not necessary
      val hasEscapedWrite = writes.any {
        controlStmt.contains(it.first) &&
        writeToReads[it]!!.any {
          !controlStmt.contains(it)
        }
      }
      if (hasEscapedWrite) {
        // Example: a branch at 3 with post-dominators {3,6,9} and region {3,4,5,6} gives {3,6}, so
        // only 6 is split. The branch itself is split only when it is the sole common statement.
        controlStmt.intersect(postDominators[stmt]!!).let {
          if (it.size == 1) it else it - stmt
        }.forEach {
          stmtSplitMode[it] = SplitMode.Split
        }
      }
    }

    // loops whose jumps are not ordered yet
    val notTakenLoops = loopEntryNodes.toMutableSet()

    // Repeatedly takes the remaining forward jump whose target ranks earliest. At an unexpanded
    // loop header it orders the loop's inner jumps recursively, then the jumps back into the
    // header, then the header's jumps into the body again, so contexts brought in by back edges
    // reach the body. Those repeated edges are already in processedEdges and use Shrink. The loop
    // stops once only back edges remain.
    class BuildJumpsOrder {
      // we process loop and only that loop, and only its body etc.
      operator fun invoke(jumps: List<ClangDFATuple>): List<ClangDFATuple> {
        val jumpsOrder = mutableListOf<ClangDFATuple>()
        val notTakenJumps = jumps.toMutableList()
        while (notTakenJumps.isNotEmpty()) {
          threadCallback.checkCancelled()
          val tuple = notTakenJumps.filter {
            backEdges.contains(Pair(jumpSrc(it), jumpDst(it))).not()
          }.minByOrNull { topologicalOrder[jumpDst(it)] } ?: break
          // process the jump
          val nextJump = tuple
          val srcNode = jumpSrc(nextJump)
          // notTakenLoops is shared by all recursion levels, so each header is expanded once.
          if (notTakenLoops.contains(srcNode)) {
            notTakenLoops.remove(srcNode)
            val loopNodes = getControlStatement(srcNode)
            val loopJumps = notTakenJumps.filter {
              loopNodes.contains(jumpSrc(it)) && loopNodes.contains(jumpDst(it))
            }
            val loopConditionEdges = loopJumps.filter { jumpSrc(it) == srcNode }
            val loopBackEdges = loopJumps.filter { jumpDst(it) == srcNode }
            // Jumps leaving the loop are not in loopJumps and stay for the enclosing iteration.
            jumpsOrder.addAll(invoke(loopJumps - loopBackEdges) + loopBackEdges + loopConditionEdges)
            notTakenJumps.removeAll(loopJumps)
          } else {
            jumpsOrder.add(nextJump)
            notTakenJumps.remove(nextJump)
          }
        }
        return jumpsOrder
      }
    }

    // assign back contexts and build instruction graph
    val buildJumpsOrder = BuildJumpsOrder()
    val processedEdges = mutableSetOf<Pair<Int, Int>>()
    // Each start node gets its own context, numbered in input order.
    startNodes.forEach {
      statementContexts.putValue(it, curContext)
      curContext++
    }
    buildJumpsOrder(jumps).forEach {
      val fromNode = jumpSrc(it)
      val toNode = jumpDst(it)
      // A repeated edge, or any edge when context sensitivity is off, uses Shrink; with it off, no
      // jump ever gives a statement a second context.
      val splitMode =
        if (contextSensitivity && !processedEdges.contains(Pair(fromNode, toNode))) {
          stmtSplitMode[toNode]
        } else {
          SplitMode.Shrink
        }

      // don't create new contexts for nodes without sources (unreachable). Maybe we should split by hand?
      processedEdges.add(Pair(fromNode, toNode))
      // A source with no contexts, such as an unreachable statement, produces no jumps.
      val fromContexts = statementContexts.get(fromNode) as List<Int>
      var toContexts = statementContexts.get(toNode) as List<Int>
      val toContextsEmpty = toContexts.isEmpty()
      // Shrink into a statement with no contexts creates a single shared context.
      if (splitMode == SplitMode.Shrink && fromContexts.isNotEmpty() && toContextsEmpty) {
        statementContexts.putValue(toNode, curContext)
        toContexts = listOf(curContext)
        curContext++
      }
      // When a Split edge or a Keep target's first edge is processed, each source context gets a
      // new target context; self-loops never allocate.
      fromContexts.indices.forEach { i ->
        val fromContext = fromContexts[i]
        // the first predecessor of the node has to create the context
        val toContext = if ((splitMode == SplitMode.Split || (splitMode == SplitMode.Keep && toContextsEmpty))
          && fromNode != toNode) {
          curContext++
          statementContexts.putValue(toNode, curContext - 1)
          if (curContext >= MAX_CONTEXTS_CNT) {
            throw OCDFAUtils.DFAException("Too many DFA contexts used: ${curContext}")
          } else {
            curContext - 1
          }
        } else {
          // Example: 4 source contexts onto 2 target contexts map positions 0 and 1 to the first
          // target and 2 and 3 to the second. An empty target list lands here and throws.
          val index = i * toContexts.size / fromContexts.size
          if (index < 0 || index >= toContexts.size) {
            throw OCDFAUtils.DFAException("Too many DFA contexts used: ${curContext}")
          }
          toContexts[index]
        }
        addJump(it, fromContext, toContext)
      }
    }
    // non jumps (def uses, cfg tuples, etc)
    for (nonJump in nonJumps) {
      // Relations without a signature, such as ReturnStatement, are not emitted.
      val signature = relationSignatures[nonJump.relation]
      if (signature != null) {
        // The big-integer slot holds a statement id on input and a context id on output. The tuple
        // is repeated once per context of that statement, and statements without contexts emit
        // nothing.
        val contextAttrIndex =
          signature.types.indexOfFirst { it.name == KnownDomainTypes.DOM_BIG_INTEGERS }
        if (contextAttrIndex != -1) {
          assert(signature.types.count { it.name == KnownDomainTypes.DOM_BIG_INTEGERS } <= 1) {
            "Several context attributes for relation ${nonJump.relation}"
          }
          val node = nonJump.attributes[contextAttrIndex].toInt()
          val newTuple = nonJump.attributes.toMutableList()
          statementContexts.get(node).forEach {
            newTuple[contextAttrIndex] = it.toString()
            addTuple(ClangDFATuple(signature.name, newTuple))
          }
        } else {
          // Relations with no big-integer slot, such as StartNode or NodeJump, pass through
          // unchanged.
          addTuple(nonJump)
        }
      }
    }
    // contexts of every statement
    for ((node, contexts) in statementContexts.entrySet()) {
      contexts.forEach {
        addTuple(ClangDFATuple("ContextInfo", listOf(node.toString(), it.toString())))
      }
    }
  }

  /**
   * Depth-first from each start node; an edge to a node still on the current path is a back edge.
   * Ranks count down from the array size as nodes finish, giving reverse postorder: for 0→1→2 with
   * maxId 2, nodes 2, 1 and 0 get 2, 1 and 0. Recursion depth follows path length.
   */
  private fun topologicalSort(graph: MultiMap<Int, Int>, startNodes: List<Int>): Pair<IntArray, Set<Pair<Int, Int>>> {
    if (graph.isEmpty()) {
      return Pair(intArrayOf(), setOf())
    }
    // The array covers every id that appears as a jump source or target, so start node ids must
    // lie within that range.
    val maxId = max(graph.keySet().maxOrNull() ?: 0, graph.values().maxOrNull() ?: 0)
    val topologicalOrder = IntArray(maxId + 1) { -1 }
    val visited = mutableMapOf<Any, Any>()
    var curOrder = topologicalOrder.size
    val backEdges = mutableSetOf<Pair<Int, Int>>()
    // depth-first traversal: 1 - on the current path, 2 - finished
    fun traverse(node: Int) {
      if (visited.containsKey(node)) return
      visited[node] = 1
      graph[node].forEach {
        // Edges to finished nodes are cross or forward edges and simply return at the visited
        // check.
        if (visited[it] == 1) {
          backEdges.add(Pair(node, it))
        } else {
          traverse(it)
        }
      }
      visited[node] = 2
      curOrder--
      topologicalOrder[node] = curOrder
    }
    startNodes.forEach { traverse(it) }
    return Pair(topologicalOrder, backEdges)
  }


  /**
   * The first set seeds the fold; an empty input gives an empty set.
   */
  private fun <T> intersect(sets: Iterable<Set<T>>): Set<T> =
    sets.fold(null as Set<T>?) { acc, set ->
      acc?.intersect(set) ?: set
    } ?: emptySet()

}

/**
 * Declares each relation's attribute domains by position. addTuple types attributes from these
 * positions, and processTuples treats the DOM_BIG_INTEGERS position as the statement or context
 * slot, so reordering a signature changes both.
 */
fun getRelationSignatures(symbolTable: SymbolTable): List<RelationSignature> {
    val DOM_OBJECTS = symbolTable.getDomainType(KnownDomainTypes.DOM_OBJECTS)
    val DOM_CONSTANTS = symbolTable.getDomainType(KnownDomainTypes.DOM_CONSTANTS)
    val DOM_POINTERS = symbolTable.getDomainType(KnownDomainTypes.DOM_POINTERS)
    val DOM_BIG_INTEGERS = symbolTable.getDomainType(KnownDomainTypes.DOM_BIG_INTEGERS)
    val DOM_METHODS = symbolTable.getDomainType(KnownDomainTypes.DOM_METHODS)
    val DOM_TYPES = symbolTable.getDomainType(KnownDomainTypes.DOM_TYPES)
    val DOM_INTEGERS = symbolTable.getDomainType(KnownDomainTypes.DOM_INTEGERS)
    symbolTable.getDomainType(KnownDomainTypes.DOM_INTEGERS)
    val result = mutableListOf<RelationSignature>()

    fun addSignature(relationName: String, vararg parts: DomainType) {
        result += RelationSignature(relationName, parts)
    }


    addSignature("AssignmentFromVar", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_POINTERS)
    addSignature("AssignmentFromConstant", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_CONSTANTS)
    addSignature("AssignmentFromExpression", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("AssignmentFromLocalReference", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("GlobalAssignmentFromVar", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("GlobalAssignmentFromLocalRef", DOM_BIG_INTEGERS, DOM_OBJECTS)
    addSignature("Declarator", DOM_BIG_INTEGERS, DOM_POINTERS)
    addSignature("NonInitializedDeclarator", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    // Conditional jumps are emitted as two contexts followed by the input attributes from index 4
    // on, so those input attributes must fit the last two slots here.
    addSignature("EqualityToConstConditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS, DOM_POINTERS, DOM_CONSTANTS)
    addSignature("NonEqualityToConstConditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS, DOM_POINTERS, DOM_CONSTANTS)
    addSignature("EqualityToVarConditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS, DOM_POINTERS, DOM_POINTERS)
    addSignature("NonEqualityToVarConditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS, DOM_POINTERS, DOM_POINTERS)
    // Jump relations have source and target context slots but are rewritten by addJump, not by the
    // per-context copy applied to other tuples.
    addSignature("UnconditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS)
    addSignature("NodeJump", DOM_INTEGERS, DOM_INTEGERS)
    addSignature("StartNode", DOM_METHODS, DOM_INTEGERS)
    addSignature("StartStmt", DOM_METHODS, DOM_BIG_INTEGERS)
    addSignature("ExitNode", DOM_METHODS, DOM_INTEGERS)
    addSignature("ExitStmt", DOM_METHODS, DOM_BIG_INTEGERS)
    addSignature("NoReturnFunction", DOM_METHODS)
    addSignature("ConditionThenBranch", DOM_BIG_INTEGERS, DOM_OBJECTS)
    addSignature("ConditionElseBranch", DOM_BIG_INTEGERS, DOM_OBJECTS)
    addSignature("ShortCuttedBranch", DOM_OBJECTS)
    addSignature("SwitchCondition", DOM_OBJECTS)
    // Pairs a statement id, as a plain integer, with one of its context ids.
    addSignature("ContextInfo", DOM_INTEGERS, DOM_BIG_INTEGERS)
    addSignature("CallExpression", DOM_BIG_INTEGERS, DOM_OBJECTS, DOM_METHODS)
    addSignature("FunctionDefinition", DOM_METHODS, DOM_METHODS)
    addSignature("GetReferenceExpression", DOM_BIG_INTEGERS, DOM_POINTERS)
    addSignature("DereferenceExpression", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("ArrayTypeVariable", DOM_POINTERS)
    addSignature("ComplexTypeVariable", DOM_POINTERS)
    addSignature("StatementRange", DOM_METHODS, DOM_INTEGERS, DOM_OBJECTS)
    addSignature("GlobalConstant", DOM_POINTERS, DOM_CONSTANTS)
    addSignature("ConstantExpr", DOM_CONSTANTS, DOM_OBJECTS)
    addSignature("Read", DOM_BIG_INTEGERS, DOM_POINTERS)
    addSignature("ImplicitRead", DOM_POINTERS)
    addSignature("Write", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("Branch", DOM_BIG_INTEGERS, DOM_POINTERS)
    addSignature("ReturnVar", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("LambdaDefaultCaptureByRef", DOM_BIG_INTEGERS)
    addSignature("OuterScopeVarUse", DOM_POINTERS)
    addSignature("BindingDecl", DOM_POINTERS, DOM_OBJECTS)
    return result
}
