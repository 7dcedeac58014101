/*
 * Successful result carrying the loaded compilation database model, with no cause.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.jetbrains.cidr.cpp.compdb.CompDBBundle

data class Success(val model: CompDBModel) : CompDBModelResult(CompDBBundle.message("model.success.message"), null)
