// Stand-in for the host database tool's ConversionPoint: the kinds of value a column's text is converted to and from.
package com.intellij.database.data.types;

public enum ConversionPoint {
  TIME, TIME_WITH_TIMEZONE, TIMESTAMP, TIMESTAMP_WITH_TIMEZONE, MONEY, SERIAL_NUMBER, JSON, POINT, INTERVAL, BLOB,
  BINARY_STRING, XML, TEXT_ID, UUID, TSVECTOR, UNKNOWN
}
