/*
 * Checks an expected annotation that may be absent: an actual one that does not match is reported,
 * absence never is, and with no annotation every actual passes.
 */
package com.jetbrains.cidr

import com.jetbrains.cidr.lang.psi.OCFile

internal class Optional(text: String, file: OCFile) : ExpectedAnnotations {
    private val myAnnotation: ExpectedSingleAnnotation? = createSingleAnnotation(text, file)

    override fun checkAnnotation(actual: String): String? {
        return if (myAnnotation != null && !myAnnotation.matches(actual)) "Not expected \"$actual\"" else null
    }

    override fun checkRemaining(): Nothing? {
        return null
    }
}
