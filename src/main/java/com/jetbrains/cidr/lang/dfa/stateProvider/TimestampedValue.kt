package com.jetbrains.cidr.lang.dfa.stateProvider

/**
 * A value looked up for a timestamp: the value itself, or the news that the stored value belongs to another timestamp.
 */
sealed class TimestampedValue<out T> {
  class Success<T>(val data: T, val timestamp: Long) : TimestampedValue<T>()

  class IrrelevantTimestamp(val requestedTimestamp: Long, val storedTimestamp: Long) : TimestampedValue<Nothing>()
}
