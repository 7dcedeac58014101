/*
 * Converts the total durations of trace intervals into self durations, using a tree whose children
 * each hold one nesting level's interval list.
 */
package com.jetbrains.cidr.cpp.profiling.eventtrace.utils

import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineIntervalList

import javax.swing.tree.DefaultMutableTreeNode

fun durationAdd(tree: DefaultMutableTreeNode) {
    val list = tree.children().toList().map { (it as DefaultMutableTreeNode).userObject as TraceEventLineIntervalList }.map { it.list }.toMutableList()
    // Subtract the durations of nested intervals (level k) from their enclosing intervals (level k + 1)
    for (k in list.size - 2 downTo 0) {
        var i = 0
        var j = 0
        while (i < list[k + 1].size) {
            if (j >= list[k].size) {
                i++
                continue
            }
            // This is a two-pointer walk that relies on both lists being ordered by time. If
            // enclosing interval i ends before nested interval j starts, i advances. Otherwise j
            // is counted inside i and its duration is subtracted. For example, an enclosing
            // interval of 10 holding nested intervals of 3 and 2 is left with 5.
            if (list[k + 1][i].intervalEvent.end < list[k][j].intervalEvent.start) {
                i++
            } else {
                list[k + 1][i].intervalEvent.duration -= list[k][j].intervalEvent.duration
                j++
            }
        }
    }
}
