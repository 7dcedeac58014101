/*
 * Collects latitude/longitude waypoints into one location list and, once timestamps are used,
 * pairs each waypoint with one timestamp. Between consecutive timestamped waypoints it inserts
 * evenly spaced straight-line points. Calls must then alternate addLocation and addTimestamp, and
 * the two counters enforce this.
 */
package com.jetbrains.cidr.execution.simulator.location

import java.time.Instant
import kotlin.math.max
import org.jetbrains.annotations.NonNls

class LocationScenarioBuilder(private val interpolationIntervalInMillis: Long) {

    private val myLocationsList = mutableListOf<Location>()
    private var myPreviousDateTime: Instant? = null
    private var myProcessedTimestampsCount = 0
    private var myProcessedLocationsCount = 0

    fun addLocation(latitude: Double, longitude: Double) {
        // Once any timestamp has been given, every waypoint added so far must already have its own
        // timestamp, or this call throws.
        assertValidTimestampState(myProcessedLocationsCount)
        myLocationsList.add(Location(latitude, longitude))
        myProcessedLocationsCount++
    }

    fun addTimestamp(timestamp: Instant) {
        if (myLocationsList.isEmpty()) {
            fail("attempt to add timestamp to unspecified waypoint.")
        }
        // The newest waypoint must be the only one still lacking a timestamp. With no timestamps
        // yet this check passes, so the first timestamp only needs some waypoint to exist.
        assertValidTimestampState(myProcessedLocationsCount - 1)
        myPreviousDateTime?.let { previousDateTime ->
            if (timestamp.isAfter(previousDateTime)) {
                // The newest waypoint is taken off so the interpolated points are appended after
                // its predecessor; it is then put back last.
                val currentLocation = myLocationsList.removeAt(myLocationsList.size - 1)
                val previousLocation = myLocationsList.last()
                val locationsToAdd = getLocationsCountBetween(timestamp, previousDateTime)
                addInterpolatedLocations(previousLocation, currentLocation, locationsToAdd)
                myLocationsList.add(currentLocation)
            }
            else {
                fail("expected timestamps in strict ascending order.")
            }
        }
        myPreviousDateTime = timestamp
        myProcessedTimestampsCount++
    }

    fun getLocationScenario(): List<Location> {
        assertValidTimestampState(myProcessedLocationsCount)
        // Returns the builder's own list, so locations added later also appear in it.
        return myLocationsList
    }

    private fun assertValidTimestampState(expectedProcessedLocationsCount: Int) {
        if (myProcessedTimestampsCount > 0 && myProcessedTimestampsCount != expectedProcessedLocationsCount) {
            fail("not all waypoints contain timestamp.")
        }
    }

    private fun addInterpolatedLocations(previousLocation: Location, currentLocation: Location, locationsCount: Long) {
        // Dividing by count + 1 places the points at equal fractions of the segment; with 2 points
        // they land at 1/3 and 2/3 of the way.
        val latitudeSpeed = (currentLocation.latitude - previousLocation.latitude) / (locationsCount + 1)
        val longitudeSpeed = (currentLocation.longitude - previousLocation.longitude) / (locationsCount + 1)
        for (i in 1..locationsCount) {
            myLocationsList.add(Location(previousLocation.latitude + i * latitudeSpeed, previousLocation.longitude + i * longitudeSpeed))
        }
    }

    private fun getLocationsCountBetween(currentInstant: Instant, previousInstant: Instant): Long {
        val timeInterval = currentInstant.toEpochMilli() - previousInstant.toEpochMilli()
        // Example: with a 1000 ms interval, timestamps 3500 ms apart give 3500 / 1000 - 1 = 2
        // inserted points; gaps under 2000 ms give 0.
        return max(timeInterval / interpolationIntervalInMillis - 1, 0)
    }

    private fun fail(@NonNls message: String): Nothing {
        throw LocationScenarioBuilderException(message)
    }

    class LocationScenarioBuilderException(message: String) : RuntimeException(message)
}
