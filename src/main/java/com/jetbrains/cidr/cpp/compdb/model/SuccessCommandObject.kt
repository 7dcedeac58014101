/*
 * Successful result carrying a single parsed command object, with a null cause.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.jetbrains.cidr.cpp.compdb.CompDBBundle

data class SuccessCommandObject(val commandObject: CompDBModelCommandObject) : CompDBModelResult(CompDBBundle.message("model.command.object.success.message"), null)
