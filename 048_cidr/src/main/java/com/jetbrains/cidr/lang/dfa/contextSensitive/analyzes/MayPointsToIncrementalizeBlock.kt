/*
 * Registers a looped set of update rules for the may-points-to analysis with an
 * IncrementalizeBuilder, each rule given as a lambda over four values s, i, h, c. Five rules write
 * incomingPTAll, two write OutgoingPTAll, and the last two feed CumulativePT from OutgoingPTAll
 * and IncomingPTAllCumulative from incomingPTAll. The analysis object passed in is the shared
 * state every rule reads.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

class MayPointsToIncrementalizeBlock(
    private val analysis: MayPointsToAnalysis
) : (IncrementalizeBuilder) -> Unit {

    override fun invoke(incrementalize: IncrementalizeBuilder) {
        // All nine rules sit in a single loop block, so they are repeated together rather than run
        // once each.
        incrementalize.loop {
            unite(incomingPTAll) { s, i, h, c ->
                incomingUniteFirst(s, i, h, c, analysis)
            }

            unite(incomingPTAll) { s, i, h, c ->
                incomingUniteSecond(s, i, h, c, analysis)
            }

            assign(incomingPTAll) { s, i, h, c ->
                incomingAssignThird(s, i, h, c, analysis)
            }

            assign(incomingPTAll) { s, i, h, c ->
                incomingAssignFourth(s, i, h, c, analysis)
            }


            assign(incomingPTAll) { s, i, h, c ->
                incomingAssignFifth(s, i, h, c, analysis)
            }

            // OutgoingPTAll is first assigned from outgoingAssign and then united with
            // outgoingUnite, while incomingPTAll gets two unite rules followed by three assign
            // rules.
            assign(analysis.OutgoingPTAll) { s, i, h, c ->
                outgoingAssign(s, i, h, c)
            }

            unite(analysis.OutgoingPTAll) { s, i, h, c ->
                outgoingUnite(s, i, h, c, analysis)
            }

            // The two cumulative relations are only ever united into, each from one relation the
            // earlier rules in this loop write.
            unite(analysis.CumulativePT) { s, i, h, c ->
                analysis.OutgoingPTAll(s, i, h, c)
            }

            unite(analysis.IncomingPTAllCumulative) { s, i, h, c ->
                incomingPTAll(s, i, h, c)
            }
        }
    }
}
