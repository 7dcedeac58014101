/*
 * Runs the standalone data-flow inspection once for every ordering of five domain types and prints
 * timing and BDD node statistics for each run. traversePermutations fills one shared index array
 * with each permutation and passes it to a callback. getAllDomainTypes turns that array into the
 * full domain-type list, with the used types reordered. main stores that list in the options map
 * before each run.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.jetbrains.sourceglider.ManagerInstancesProvider
import com.jetbrains.sourceglider.bdd.BDDException
import com.jetbrains.sourceglider.scripts.ScriptManager
import com.jetbrains.sourceglider.symtable.KnownDomainTypes
import com.jetbrains.sourceglider.ui.ConsoleUI
import com.jetbrains.sourceglider.ui.Messages
import com.jetbrains.sourceglider.utils.ReflectionHelper

// Lists all known domain types, with the used ones reordered according to the permutation.
fun getAllDomainTypes(usedDomTypes: List<String>, perm: IntArray): Array<String> {
  val result = ReflectionHelper.getAllFieldValues(KnownDomainTypes::class.java, String::class.java, "DOM_").toList().map { it as String }

  var cnt = 0

  return result.map {
    // cnt counts the used types met so far, so the k-th used type found gets
    // usedDomTypes[perm[k]]. For perm [1,0,2,3,4], the first two used slots swap. All other types
    // keep their place.
    if (usedDomTypes.indexOf(it) != -1) {
      usedDomTypes[perm[cnt++]]
    } else it
  }.toTypedArray()
}

/**
 * Builds permutations in place by backtracking. Position index takes each value not in set, and
 * set holds the values used by earlier positions. For size 3 this yields 6 arrays, starting with
 * [0,1,2].
 */
fun traversePermutations(perm: IntArray, set: MutableSet<Int>, index: Int, consumer: (IntArray) -> Unit) {
  if (index < perm.size) {
    for (it in (perm.indices).filterNot { it in set }) {
      perm[index] = it
      set.add(it)
      traversePermutations(perm, set, index + 1, consumer)
      // Removing the value on return lets later branches reuse it at this position.
      set.remove(it)
    }
  }
  else {
    // The consumer always receives the same array, which later permutations overwrite, so it must
    // copy the array to keep it.
    consumer(perm)
  }
}

fun main() {
  val options = HashMap<Any, Any>()

  Messages.init(ManagerInstancesProvider::class.java.getResource("strings.properties"), ConsoleUI())

  val usedDomTypes = listOf(
    KnownDomainTypes.DOM_CONSTANTS,
    KnownDomainTypes.DOM_INTEGERS,
    KnownDomainTypes.DOM_BIG_INTEGERS,
    KnownDomainTypes.DOM_POINTERS,
    KnownDomainTypes.DOM_OBJECTS
  )

  // Five types give 120 inspection runs.
  traversePermutations(IntArray(usedDomTypes.size), mutableSetOf(), 0) { perm ->
    options[KnownDomainTypes::class.java] = getAllDomainTypes(usedDomTypes, perm)

    println(perm.joinToString { usedDomTypes[it] })

    try {
      OCDFAInspectionRunner.runStandalone(OCDFAInspectionRunner::class.java.getResource("profile-sample.txt").path, options, false, true)
      println(options[ScriptManager.KEY_SCRIPT_TIME])
      println((options["BDDStatistics"] as Array<String>).firstOrNull { "Alive nodes" in it })
    } catch (e: BDDException) {
      println(e.message)
    }

    println()
  }
}
