// Stand-in for the host platform's usage-statistics event fields and event ids.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

abstract class EventField<T>(val name: String)

class IntEventField(name: String) : EventField<Int>(name)

class BooleanEventField(name: String) : EventField<Boolean>(name)

class StringEventField(name: String, val allowedValues: List<String>) : EventField<String?>(name)

class EnumEventField<T : Enum<*>>(name: String, val enumClass: Class<T>) : EventField<T>(name)

object EventFields {
  @JvmStatic
  fun Int(name: String): IntEventField = IntEventField(name)

  @JvmStatic
  fun Boolean(name: String): BooleanEventField = BooleanEventField(name)

  @JvmStatic
  fun String(name: String, allowedValues: List<String>): StringEventField = StringEventField(name, allowedValues)

  @JvmStatic
  fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>): EnumEventField<T> = EnumEventField(name, enumClass)

  inline fun <reified T : Enum<*>> Enum(name: String): EnumEventField<T> = EnumEventField(name, T::class.java)
}

/** Logging hands the event to the statistics recorder of a running IDE; here nothing records it. */
class EventId(val group: EventLogGroup, val eventId: String) {
  fun log() {}
  fun log(project: Project?) {}
}

class EventId1<T>(val group: EventLogGroup, val eventId: String, val field1: EventField<T>) {
  fun log(value1: T) {}
  fun log(project: Project?, value1: T) {}
}

class EventId2<T1, T2>(val group: EventLogGroup, val eventId: String, val field1: EventField<T1>, val field2: EventField<T2>) {
  fun log(value1: T1, value2: T2) {}
  fun log(project: Project?, value1: T1, value2: T2) {}
}
