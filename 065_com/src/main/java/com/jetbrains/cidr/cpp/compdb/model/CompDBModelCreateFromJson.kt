/*
 * Turns compilation-database JSON into command objects, returning each entry's Failure followed by
 * one Success whose model holds the entries that parsed. A null Gson result yields only
 * MalformedJson, and ensureActive checks stop work early once the scope is cancelled.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.google.gson.reflect.TypeToken
import com.jetbrains.cidr.cpp.project.command.CPPCommandDataContext
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommandParser
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.createFromJson(json: String,
                                                   cppEnvironment: CPPEnvironment,
                                                   dataContext: CPPCommandDataContext,
                                                   interceptor: ContinuationInterceptor): List<CompDBModelResult> {
  ensureActive()
  // The TypeToken keeps the generic list type so Gson builds CompDBJsonCommandObject elements;
  // null elements are dropped below.
  val tokenType = object : TypeToken<List<CompDBJsonCommandObject?>>() {}.type
  val jsonModel = CompDBModel.GSON.fromJson<List<CompDBJsonCommandObject?>>(json, tokenType)
                  ?: return listOf(MalformedJson())
  ensureActive()
  // The parser runs with the caller's interceptor plus this scope's Job, so cancelling the scope
  // cancels its work; the !! throws if the context has no Job.
  val parser = CPPCompilationCommandParser(cppEnvironment, dataContext, interceptor + coroutineContext[Job]!!)
  val commandResults = jsonModel.filterNotNull().map {
    CompDBModelCommandObject.createFomJson(it, parser)
  }
  // For example, three entries with one failing give [Failure, Success(model of two commands)].
  val model = CompDBModel(commandResults.filterIsInstance<SuccessCommandObject>().map { it.commandObject })
  return commandResults.filterIsInstance<Failure>() + Success(model)
}
