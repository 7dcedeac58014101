// Stand-in for the host platform's usage-statistics event group.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.IdeActivityDefinition
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2

class EventLogGroup @JvmOverloads constructor(
  val id: String,
  val version: Int,
  val recorder: String = "FUS",
  val description: String? = null,
) {
  private val events = ArrayList<String>()

  val eventIds: List<String> get() = events

  @JvmOverloads
  fun registerEvent(eventId: String, description: String? = null): EventId {
    events.add(eventId)
    return EventId(this, eventId)
  }

  @JvmOverloads
  fun <T> registerEvent(eventId: String, eventField1: EventField<T>, description: String? = null): EventId1<T> {
    events.add(eventId)
    return EventId1(this, eventId, eventField1)
  }

  @JvmOverloads
  fun <T1, T2> registerEvent(eventId: String, eventField1: EventField<T1>, eventField2: EventField<T2>,
                             description: String? = null): EventId2<T1, T2> {
    events.add(eventId)
    return EventId2(this, eventId, eventField1, eventField2)
  }

  fun registerIdeActivity(activityName: String?): IdeActivityDefinition {
    events.add("$activityName.started")
    return IdeActivityDefinition(this, activityName)
  }
}
