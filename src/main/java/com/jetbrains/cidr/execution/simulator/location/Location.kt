package com.jetbrains.cidr.execution.simulator.location

/**
 * @return Double representation of latitude value, otherwise null if the value is not valid.
 */
fun String.getValidLatitudeOrNull(): Double? {
  // Bounds are inclusive: "90" and "-90" pass, "90.1" and "abc" give null.
  return toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
}

/**
 * @return Double representation of longitude value, otherwise null if the value is not valid.
 */
fun String.getValidLongitudeOrNull(): Double? {
  // Bounds are inclusive: "180" and "-180" pass, "180.5" gives null.
  return toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
}

/**
 * A point of a simulated location scenario, in degrees.
 */
data class Location(val latitude: Double, val longitude: Double)
