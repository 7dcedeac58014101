/*
 * Failure that keeps any unexpected exception as its cause.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.jetbrains.cidr.cpp.compdb.CompDBBundle

class UnexpectedError(cause: Throwable) : Failure(CompDBBundle.message("model.unexpected.error.message"), cause)
