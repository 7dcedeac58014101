/*
 * Orders test classes by ascending rank, keeping all tests with the same project path together at
 * the lowest rank any of them holds. Within each rank, classes are ordered by project path, then
 * by superclass name.
 */
package com.jetbrains.cidr

import com.intellij.testFramework.LightPlatformTestCase
import com.intellij.testFramework.TestSorter
import java.util.function.ToIntFunction

class CidrTestSorter: TestSorter {
    override fun sorted(tests: MutableList<Class<*>>, ranker: ToIntFunction<in Class<*>>): MutableList<Class<*>> {
        val result = ArrayList<Class<*>>(tests.size)

        // partition by rank
        val groupedByRank = tests.groupBy { getRank(ranker, it) }

        // group by project path
        val groupedByProject = tests.groupBy { CidrTestCase.getProjectPath(it) }.toMutableMap()

        val ranks = groupedByRank.keys.sorted()
        for (rank in ranks) {
            val list = groupedByRank[rank] ?: continue
            val extendedRank = ArrayList<Class<*>>(list.size)
            for (test in list) {
                val projectPath = CidrTestCase.getProjectPath(test)
                if (projectPath == null) {
                    extendedRank.add(test)
                }
                else {
                    // Removal hands the whole project group to the first rank that reaches it, so
                    // later members find nothing and add nothing.
                    val withSameProject = groupedByProject.remove(projectPath)
                    if (withSameProject != null) extendedRank.addAll(withSameProject)
                }
            }

            // The second sort is stable, so superclass name breaks ties within a path, and null
            // paths come first.
            result.addAll(extendedRank.sortedBy { it.superclass.name }.sortedBy { CidrTestCase.getProjectPath(it) })
        }

        return result
    }

    /**
     * Any class descending from LightPlatformTestCase gets rank -1 instead of the ranker's value.
     */
    private fun getRank(ranker: ToIntFunction<in Class<*>>, clazz: Class<*>): Int {
        var curClass: Class<*>? = clazz
        while (curClass != null) {
            // Rank should be the same for all test methods from inheritors of LightPlatformTestCase
            // to ensure they are executed before other tests.
            if ((LightPlatformTestCase::class.java.name == curClass.name)) return -1
            curClass = curClass.superclass
        }
        return ranker.applyAsInt(clazz)
    }
}
