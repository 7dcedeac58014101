/*
 * Turns a flat list of dataflow tuples into context-annotated tuples. Jump tuples become a
 * statement graph, which is ordered topologically and used to compute post-dominators. From these,
 * each statement gets a split mode that decides whether incoming edges split, keep or shrink
 * contexts. Integer context ids are then propagated along the jumps, and every other tuple is
 * rewritten with the contexts of its statement. processTuples reads and extends statementContexts
 * and curContext, which stay on the instance between calls, and all output goes through addTuple.
 */
package com.jetbrains.sourceglider.contextSensitive

import com.intellij.util.containers.MultiMap
import com.jetbrains.sourceglider.atttributes.Attribute
import com.jetbrains.sourceglider.symtable.SymbolTable
import com.jetbrains.sourceglider.ui.ThreadCallback
import com.jetbrains.sourceglider.utils.PrettyName
import java.util.Stack

class OCContextSensitiveBuilder(
  symbolTable: SymbolTable,
  private val tuplesConsumer: DFATuplesConsumer,
  private val contextSensitivity: Boolean,
  val threadCallback: ThreadCallback
) {

  /**
   * Upper bound for context ids; allocating a fresh context in Split or Keep mode throws
   * DFAException once curContext reaches it.
   */
  private val MAX_CONTEXTS_CNT = 1000000

  /**
   * Next context id to hand out, incremented on every allocation.
   */
  private var curContext = 0
  /**
   * Statement id to its context ids in allocation order; positions matter for the proportional
   * mapping in the main loop and for the ternary filtering.
   */
  private val statementContexts = MultiMap<Int, Int>()

  /**
   * Relation name to signature; addTuple fails on any relation missing here, and non-jump tuples
   * with no signature are silently dropped.
   */
  private val relationSignatures = getRelationSignatures(symbolTable).map { it.name to it }.toMap()

  /**
   * Split gives each source context a fresh destination context. Keep allocates fresh ones only
   * while the destination has none, and otherwise maps onto existing ones. Shrink makes sure one
   * destination context exists and maps every source onto existing ones.
   */
  enum class SplitMode {
    Split, Keep, Shrink
  }

  fun processTuples(input: List<DFATuple>) {
    val stmtGraph = MultiMap<Int, Int>()
    val backwardStmtGraph = MultiMap<Int, Int>()
    // The suffix match selects every relation whose name ends this way, whatever letter precedes
    // it.
    val jumps = input.filter { it.relation.endsWith("onditionalJump") }
    val nonJumps = input.filter { !it.relation.endsWith("onditionalJump") }
    val functionPointerUses = input.filter { it.relation == "FunctionPointerUse" }.map { it.attributes[0] as String }.toSet()
    // Functions used through a function pointer are removed, so they get an external call below
    // just like non-private ones.
    val privateFunctions =
      input.filter { it.relation == "PrivateFunction" }.map { it.attributes[0] as String }.toSet().subtract(functionPointerUses)
    val calls = MultiMap<String, String>()
    input.filter { it.relation == "CallExpression" }.forEach { calls.putValue(it.attributes[1], it.attributes[2]) }
    // Function entry statements plus global statements seed the traversal, and each gets an
    // initial context.
    val startNodes = input.filter { it.relation == "StartNode" }.map { it.attributes[1].toInt() } +
                     input.filter { it.relation == "GlobalStmt" }.map { it.attributes[0].toInt() }

    val methodsWithCfg = input.filter { it.relation == "StartNode" }.map { it.attributes[0] as String }

    val implicitCatches = input.filter { it.relation == "ImplicitCatch" }.map { it.attributes[1].toInt() }

    val functions = input.filter { it.relation == "StartNode" }.map { it.attributes[0] as String }
    val exitNodes = input.filter { it.relation == "ExitNode" }.map { it.attributes[1].toInt() }
    val returnNodes = input.filter { it.relation == "ReturnStatement" }.map { it.attributes[0].toInt() }
    val reads = input.filter { it.relation == "Read" }.map { it.attributes[0].toInt() to it.attributes[1] }
    val branches = input.filter { it.relation == "Branch" }.map { it.attributes[0].toInt() to it.attributes[1] }
    val deletes = input.filter { it.relation == "DeleteExpression" }.map { it.attributes[0].toInt() to it.attributes[1] }
    val writes = input.filter { it.relation == "Write" }.map { it.attributes[0].toInt() to it.attributes[1] }
    val loopConditions = input.filter { it.relation == "LoopConditionVar" }.map { it.attributes[0].toInt() }
    val ternaryBranches = input.filter { it.relation == "TernaryBranch" }
      .map { it.attributes[0].toInt() to it.attributes[1].toInt() }
      .toMap()
    val splitNodes = input.filter { it.relation == "SplitNode" }.map { it.attributes[0].toInt() }.toSet()
    val stmtToBranch = MultiMap<Int, String>()
    val stmtToRead = MultiMap<Int, String>()

    (reads + branches + deletes).forEach { stmtToRead.putValue(it.first, it.second) }
    branches.forEach { stmtToBranch.putValue(it.first, it.second) }

    // Inserting by descending destination lists successors highest-first, so the DFS stack pops
    // the lowest destination first.
    jumps.sortedByDescending { jumpDst(it) }.forEach {
      stmtGraph.putValue(jumpSrc(it), jumpDst(it))
      backwardStmtGraph.putValue(jumpDst(it), jumpSrc(it))
    }

    // The third component (parents) is discarded.
    val (topologicalOrder, backEdgesList) = topologicalSort(stmtGraph, startNodes)
    // This is the largest statement id plus one, not a node count; arrays below are indexed by
    // statement id.
    val nodesCnt = topologicalOrder.size
    val backEdges = backEdgesList
    val loopEntryNodes = backEdges.map { it.second }.toSet()

    val stmtSplitMode = Array(nodesCnt) { SplitMode.Shrink }
    // Destinations of jumps carrying a third attribute keep contexts; all others default to
    // Shrink.
    jumps.filter { it.attributes.size >= 3 }.forEach { stmtSplitMode[jumpDst(it)] = SplitMode.Keep }

    methodsWithCfg.forEach { addTuple(DFATuple("MethodWithCFG", listOf(it))) }
    functions.subtract(privateFunctions).forEach {
      val call = "$it: external call"
      calls.putValue(it, call)
      addTuple(DFATuple("ExternalCall", listOf(call)))
    }
    val postDominators = mutableMapOf<Int, Set<Int>>()
    // Unreached statements have order -1, so they come last.
    topologicalOrder.indices.sortedByDescending { topologicalOrder[it] }.forEach { stmt ->
      // Statements are processed in reverse topological order, so post-dominators of successors are already computed
      postDominators[stmt] = when {
        // A return gets an empty set; a statement whose single successor is a back edge gets only
        // itself and that loop head.
        returnNodes.contains(stmt) -> emptySet()
        (stmtGraph[stmt].size == 1 && backEdges.contains(stmt to stmtGraph[stmt].first())) -> setOf(stmt, stmtGraph[stmt].first())
        else -> {
          threadCallback.checkCancelled()
          // Only successor sets that reach an exit are intersected, so dead-end paths do not
          // shrink the result. Example: successor sets {5,9} and {7,9} with exit 9 give {9} plus
          // stmt. With no such sets, the non-empty ones are used, and with none at all the result
          // is {stmt}.
          val domWithExit =
            intersect(stmtGraph[stmt].mapNotNull { postDominators[it] }.filter { it.intersect(exitNodes).isNotEmpty() })
          if (domWithExit.isNotEmpty()) domWithExit + stmt
          else intersect(stmtGraph[stmt].mapNotNull { postDominators[it] }.filter { it.isNotEmpty() }) + stmt
        }
      }
    }

    // Called on a statement, it returns the set treated below as the region that statement
    // controls.
    val getControlStatement =
      ControlStatementFinder(postDominators, stmtGraph, topologicalOrder, loopEntryNodes, backwardStmtGraph)

    // For a write, the result is used as the set of statements reading that variable.
    val searchReads = ReadSearcher(this, stmtGraph, stmtSplitMode)

    // Statements marked with SplitNode always get new contexts
    splitNodes.forEach { stmtSplitMode[it] = SplitMode.Split }
    // Computed with Keep mode before the branch pass changes split modes.
    val writeToReads = writes.map {
      it to searchReads(it.first, it.second, mutableMapOf(), stmtToRead, SplitMode.Keep)
    }.toMap()

    // Now we search all branch condition variable redefinitions and split nodes there
    branches.forEach { b ->
      val p = postDominators[b.first]!!
        .filter { it != b.first }.map { it to false }.toMap().toMutableMap()
      // The branch's strict post-dominators are passed in, each mapped to false.
      searchReads(b.first, b.second, p, stmtToBranch, SplitMode.Split)
    }

    // For branching statements, split the exit statements if a write inside the controlled region
    // reaches a read outside of it or at one of the exit statements
    stmtGraph.keySet().filter { stmtGraph[it].size > 1 }.forEach { stmt ->
      val p1 = getControlStatement(stmt)
      // The part of the controlled region that post-dominates stmt, i.e. its exit statements.
      val p2 = p1.intersect(postDominators[stmt]!!)
      // stmt is dropped unless it is the only element: p2={4,10} for stmt 4 gives {10}.
      val p = if (p2.size == 1) p2 else p2 - stmt
      // True when a write inside the region has a read outside it or at an exit.
      val nodeContinuation = writes.any { w ->
        p1.contains(w.first) &&
        writeToReads[w]!!.any { !p1.contains(it) || p.contains(it) }
      }
      if (nodeContinuation) {
        p.forEach { stmtSplitMode[it] = SplitMode.Split }
      }
    }

    // A separate mutable set, so loopEntryNodes used at the end is a different object.
    val notTakenLoops = loopEntryNodes.toMutableSet()
    val buildJumpsOrder = JumpsOrderBuilder(this, backEdges, topologicalOrder, notTakenLoops, getControlStatement)

    val processedEdges = mutableSetOf<Pair<Int, Int>>()
    (startNodes + implicitCatches).forEach { statementContexts.putValue(it, curContext++) }

    // Main loop: propagate contexts along the jumps in the order built above
    buildJumpsOrder(jumps).forEach { tuple ->
      val src = jumpSrc(tuple)
      // A repeated edge is forced to Shrink, so it reuses the destination contexts it created the
      // first time.
      val dst = jumpDst(tuple)
      val splitMode = when {
        !contextSensitivity -> SplitMode.Shrink
        // An edge that was already processed reuses the existing contexts
        processedEdges.contains(src to dst) -> SplitMode.Shrink
        else -> stmtSplitMode[dst]
      }
      processedEdges.add(src to dst)
      // Both lists reflect contexts assigned by earlier edges; dstContexts is a local copy.
      val sourceContexts = statementContexts.get(src) as List<Int>
      val dstContexts = (statementContexts.get(dst) as List<Int>).toMutableList()
      // Shrink only allocates when the destination has no context yet but the source has some.
      if (splitMode == SplitMode.Shrink && sourceContexts.isNotEmpty() && dstContexts.isEmpty()) {
        statementContexts.putValue(dst, curContext)
        dstContexts.add(curContext)
        curContext++
      }
      for (sourceContextIndex in sourceContexts.indices) {
        val sourceContext = sourceContexts[sourceContextIndex]
        // dstContexts is not updated here, so in Keep mode a destination without contexts gets one
        // fresh context per source context. Self-loops never allocate.
        val dstContext = if ((splitMode == SplitMode.Split || splitMode == SplitMode.Keep && dstContexts.isEmpty()) && src != dst) {
          curContext++.also { statementContexts.putValue(dst, it) }
            .also { if (curContext >= MAX_CONTEXTS_CNT) throw DFAException("Too many DFA contexts used: $curContext") }
        } else {
          // Proportional mapping: 4 source and 2 destination contexts map indices 0,1,2,3 to
          // 0,0,1,1.
          val index = sourceContextIndex * dstContexts.size / sourceContexts.size
          if(index < 0 || index >= dstContexts.size)
            throw DFAException("Too many DFA contexts used: $curContext")
          dstContexts[index]
        }
        addJump(tuple, sourceContext, dstContext)
      }
    }

    nonJumps.forEach { tuple ->
      relationSignatures[tuple.relation]?.let { signature ->
        val contextAttrIndex = signature.types.indexOfFirst { it.name == "BigInteger" }
        // StartStmt emits one tuple per call of the function with the node's first context and the
        // call's index; first() throws if the node got no context.
        if (tuple.relation == "StartStmt") {
          val function = tuple.attributes[0] as String
          val node = tuple.attributes[1] as String
          val curCalls = calls[function].toList()
          val context = statementContexts[node.toInt()].first()
          curCalls.forEachIndexed { i, call ->
            addTuple(DFATuple(tuple.relation, listOf(function, call, context.toString(), i.toString())))
          }
        } else if (contextAttrIndex != -1) {
          assert(signature.types.count{it.name == "BigInteger"} <= 1) {"Several context attributes for relation ${tuple.relation}"}
          val node = tuple.attributes[contextAttrIndex].toInt()
          val attributes = tuple.attributes.toMutableList()
          val contexts = statementContexts[node]
          // A call in a statement that no context reached is also reported as unreachable.
          if (contexts.isEmpty() && tuple.relation == "CallExpression") {
            addTuple(DFATuple("UnreachableCallExpression", attributes))
          }
          contexts.forEachIndexed { i, ctx ->
            val trueIfPart = ternaryBranches[node]
            // Splits the contexts into halves: with 4 contexts, i=0,1 give 0 and i=2,3 give 1. A
            // ternary node keeps only the half matching its recorded branch value.
            val cmpVal = 2 * i / contexts.size
            if (ternaryBranches.containsKey(node) && (trueIfPart == null || trueIfPart != cmpVal)) {
              return@forEachIndexed
            }
            attributes[contextAttrIndex] = ctx.toString()
            addTuple(DFATuple(signature.name, attributes))
          }
        } else {
          // Tuples without a context attribute pass through unchanged.
          addTuple(tuple)
        }
      }
    }
    // Emits one ContextInfo pair for every statement and each of its contexts.
    statementContexts.entrySet().forEach { (node, contexts) ->
      contexts.forEach { context -> addTuple(DFATuple("ContextInfo", listOf(node.toString(),context.toString()))) }
    }
    // Each step moves to a predecessor with a smaller, valid topological number; the walk stops
    // with null when none exists, and then nothing is emitted.
    loopConditions.forEach { node ->
      var entry: Int? = node
      // Walk backwards through the CFG until one of the loop entry nodes is reached
      while (entry != null && !loopEntryNodes.contains(entry)) { entry = backwardStmtGraph[entry].firstOrNull { topologicalOrder[it] < topologicalOrder[entry!!] && topologicalOrder[it] != -1 }}
      if (entry != null)
        addTuple(DFATuple("LoopConditionEntryNode", listOf(entry.toString(), node.toString())))
    }
    // Every statement in each loop head's controlled region is reported as a LoopNode.
    loopEntryNodes.forEach { entryNode ->
      getControlStatement(entryNode).forEach { node ->
        addTuple(DFATuple("LoopNode", listOf(entryNode.toString(), node.toString())))
      }
    }
  }

  /**
   * The first two attributes, the source and destination statement ids, are replaced by the two
   * context ids.
   */
  private fun addJump(tuple: DFATuple, sourceContext: Int, dstContext: Int) {
    val relation = tuple.relation
    val attributes = tuple.attributes.toMutableList()
    attributes[0] = sourceContext.toString()
    attributes[1] = dstContext.toString()
    addTuple(DFATuple(relation, attributes))
  }

  fun jumpSrc(tuple: DFATuple): Int = tuple.attributes[0].toInt()
  fun jumpDst(tuple: DFATuple): Int = tuple.attributes[1].toInt()

  private fun addTuple(tuple: DFATuple) {
    threadCallback.checkCancelled()

    // Throws if the relation has no signature, so emitted names such as ExternalCall or
    // ContextInfo must be in the symbol table.
    val signature = relationSignatures[tuple.relation]!!
    val attributes = Array(tuple.attributes.size){
      Attribute(tuple.attributes[it], signature.getType(it), null, 0, 0, PrettyName(tuple.attributes[it]))
    }
    tuplesConsumer.addTuple(signature, *attributes)
  }


  /**
   * Iterative DFS. A node is re-pushed beneath its successors so it finishes after them. Colour 0
   * marks opened but unfinished nodes, which are exactly the current path, so an edge into one is
   * a back edge. parents maps each node to the start node of the last traversal that reached it.
   */
  private fun topologicalSort(graph: MultiMap<Int, Int>, startNodes: List<Int>): Triple<IntArray, Set<Pair<Int, Int>>, Map<Int, Int>> {
    val parents = mutableMapOf<Int, Int>()
    // Capacity covers the largest id among edge endpoints and start nodes.
    val capacity = if (graph.isEmpty) return Triple(intArrayOf(), setOf(), mapOf()) else {
      maxOf(graph.keySet().maxOrNull() ?: 0, graph.values().maxOrNull() ?: 0, startNodes.maxOrNull() ?: 0) + 1
    }
    val topologicalOrder = IntArray(capacity) { -1 }
    val color = mutableMapOf<Int, Int>()
    val stack = Stack<Int>()
    val order = topologicalOrder.size
    var curOrder = order
    val backEdges = mutableSetOf<Pair<Int, Int>>()
    startNodes.forEach { stack.push(it); parents[it] = it }
    while (!stack.isEmpty()) {
      val stmt = stack.pop()
      val c = color[stmt]
      if (c == null) {
        color[stmt] = 0
        stack.push(stmt)
        graph[stmt].forEach { parents[it] = parents[stmt]!!
          val c2 = color[it]
          if (c2 == null)
            stack.push(it)
          else if (c2 == 0)
            backEdges.add(stmt to it)
        }
      } else if (c == 0) {
        color[stmt] = 1
        // Numbers count down from capacity: with capacity 10, the first finished node gets 9, then
        // 8, so a node numbers below everything it reaches except through back edges.
        topologicalOrder[stmt] = --curOrder
      }
    }
    return Triple(topologicalOrder, backEdges, parents)
  }

  /**
   * Intersection of all sets; an empty input gives an empty set rather than everything.
   */
  private fun <T> intersect(sets: Iterable<Set<T>>): Set<T> {
    var i: Set<T>? = null
    sets.forEach { if (i == null) i = it else i = i!!.intersect(it) }
    return i ?: setOf()
  }
}
