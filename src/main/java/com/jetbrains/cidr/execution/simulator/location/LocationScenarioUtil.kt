/*
 * Turns a location scenario reference into a list of locations, either by looking up one of the
 * built-in named places or by parsing a GPX file with a SAX parser. The private createFrom
 * overloads return a sealed result holding either the locations or an optional HTML error message.
 * The public entry points then show that message as a warning balloon, store it in a caller's Ref,
 * or reduce the result to a boolean. File links in the message are URLs that the balloon's
 * listener opens in an editor.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeRunParameters
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference.ReferenceType.FILE
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference.ReferenceType.PREDEFINED_IDENTIFIER
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import org.jetbrains.annotations.NonNls
import org.xml.sax.InputSource

object LocationScenarioUtil {

  private val NOTIFICATION_GROUP: NotificationGroup =
    NotificationGroup.balloonGroup("Location Simulation")

  /**
   * linkedMapOf keeps insertion order, so iterating the keys lists the places in the order written
   * here. Each entry holds exactly one point, so LocationSimulator.simulateLocationScenario sets
   * it once instead of starting a timer.
   */
  @NonNls
  val DEFAULT_SCENARIOS: Map<String, List<Location>> = linkedMapOf(
    "London, England" to listOf(Location(51.51, -0.1337)),
    "Johannesburg, South Africa" to listOf(Location(-26.2041, 28.0473)),
    "Moscow, Russia" to listOf(Location(55.7558, 37.6176)),
    "Mumbai, India" to listOf(Location(19.0176, 72.8562)),
    "Tokyo, Japan" to listOf(Location(35.7021, 139.7750)),
    "Sydney, Australia" to listOf(Location(-33.8634, 151.2110)),
    "Hong Kong, China" to listOf(Location(22.2847, 114.1580)),
    "Honolulu, HI, USA" to listOf(Location(21.2828, -157.8290)),
    "San Francisco, CA, USA" to listOf(Location(37.7874, -122.4080)),
    "Mexico City, Mexico" to listOf(Location(19.4355, -99.1365)),
    "New York, NY, USA" to listOf(Location(40.7592, -73.9846)),
    "Rio de Janeiro, Brazil" to listOf(Location(-22.9035, -43.2096))
  )

  /**
   * Returns null when the parameters are not AppCodeRunParameters or carry no scenario reference.
   * Otherwise the scenario is resolved with balloons enabled, so a failure is shown to the user
   * and also yields null.
   */
  fun createFrom(appcodeRunParameters: RunParameters): List<Location>? {
    val locationScenarioReference =
      (appcodeRunParameters as? AppCodeRunParameters)?.locationScenarioReference ?: return null
    return create(locationScenarioReference, appcodeRunParameters.buildConfiguration.project, true)
  }

  fun create(
    locationScenarioReference: LocationScenarioReference,
    project: Project,
    showBalloonIfNeeded: Boolean
  ): List<Location>? {
    // The file link is always made clickable here, because the message may end up in a balloon
    // whose listener can open it.
    return when (val result = createFrom(locationScenarioReference, project, true)) {
      is LocationsResult.Locations -> result.locations
      is LocationsResult.Error -> {
        // An unknown predefined identifier gives an Error with a null message, so this returns
        // null without any balloon.
        if (showBalloonIfNeeded && result.message != null) {
          showErrorMessageBalloon(project, result.message)
        }
        null
      }
    }
  }

  fun isXcodeLocationScenarioValid(
    locationScenarioReference: LocationScenarioReference,
    project: Project,
    errorMessageRef: Ref<String>
  ): Boolean {
    if (locationScenarioReference == LocationScenarioReference.NONE_LOCATION_REFERENCE) {
      return true
    }
    return when (val result = createFrom(locationScenarioReference, project, false)) {
      is LocationsResult.Locations -> true
      is LocationsResult.Error -> {
        // This may store null, for an unknown predefined identifier, so after a false result the
        // Ref need not hold text.
        errorMessageRef.set(result.message)
        false
      }
    }
  }

  /**
   * Exceptions from the SAX parser, including those for malformed XML, propagate to the caller;
   * the file-based overload turns them into an Error. The builder gets the simulator's tick
   * interval, and its scenario is read only after parse has consumed the whole stream.
   */
  @Throws(Exception::class)
  fun createFrom(inputStream: InputStream): List<Location> {
    val inputSource = InputSource(inputStream)
    val factory = SAXParserFactory.newInstance()
    // GPX files need no external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val saxParser = factory.newSAXParser()
    val builder = LocationScenarioBuilder(LocationSimulator.SIMULATION_INTERVAL_MILLIS)
    val handler = GpxFileParserHandler(builder)
    saxParser.parse(inputSource, handler)
    return builder.getLocationScenario()
  }

  fun isLocationScenarioValid(
    locationScenarioReference: LocationScenarioReference,
    project: Project
  ): Boolean {
    // Resolves the scenario fully, including reading and parsing the file, only to see whether it
    // yields locations; no balloon is shown.
    return create(locationScenarioReference, project, false) != null
  }

  private fun createFrom(
    locationScenarioReference: LocationScenarioReference,
    project: Project,
    makeFileLinkClickable: Boolean
  ): LocationsResult =
    when (locationScenarioReference.referenceType) {
      PREDEFINED_IDENTIFIER -> {
        val locations = DEFAULT_SCENARIOS[locationScenarioReference.identifier]
        if (locations != null) LocationsResult.Locations(locations) else LocationsResult.Error(
          null
        )
      }
      FILE -> createFrom(
        locationScenarioReference.getGpxFile(project),
        makeFileLinkClickable
      )
    }

  private fun createFrom(gpxFile: File, makeFileLinkClickable: Boolean): LocationsResult {
    // A missing path or a directory is reported without a clickable link, since there is nothing
    // to open.
    if (!gpxFile.isFile) {
      return LocationsResult.Error(generalErrorMessageHtml(gpxFile, isLinkClickable = false))
    }

    return try {
      LocationsResult.Locations(FileInputStream(gpxFile).use { createFrom(it) })
    } catch (e: Exception) {
      val generalErrorMessageHtml = generalErrorMessageHtml(gpxFile, makeFileLinkClickable)
      // When the exception has a message, it is added on a new line as the localized reason. With
      // a null message, only the general text is used.
      val errorMessageHtml = e.message?.let { errorMessage ->
        val reasonText =
          AppCodeBundle.message("run.locationSimulation.notification.content.reason", errorMessage)
        // appendRaw keeps the general message's own markup, such as the link, while append escapes
        // the reason text.
        HtmlBuilder()
          .appendRaw(generalErrorMessageHtml)
          .br()
          .append(reasonText)
          .toString()
      } ?: generalErrorMessageHtml

      LocationsResult.Error(errorMessageHtml)
    }
  }

  @NlsContexts.NotificationContent
  private fun generalErrorMessageHtml(gpxFile: File, isLinkClickable: Boolean): String {
    val gpxFilePath = gpxFile.canonicalPath
    val gpxFilePathText = if (isLinkClickable) {
      // The path becomes a VFS URL used as the link's href. The balloon listener receives it as
      // event.description and resolves it back to a file. The link shows only the file name, while
      // the plain variant shows the full canonical path.
      val link = VfsUtil.pathToUrl(gpxFilePath)
      HtmlBuilder().appendLink(link, gpxFile.name).toString()
    } else {
      gpxFilePath
    }
    return AppCodeBundle.message(
      "notification.content.failed.to.load.location.simulation.scenario.from.br",
      gpxFilePathText
    )
  }

  @Suppress("UnstableApiUsage")
  private fun showErrorMessageBalloon(
    project: Project,
    @NlsContexts.NotificationContent errorMessageHtml: String
  ) {
    val notification = NOTIFICATION_GROUP.createNotification(
      AppCodeBundle.message("execution.simulate.location.failed"),
      errorMessageHtml,
      NotificationType.WARNING,
      NotificationListener { _, event ->
        ApplicationManager.getApplication()
          .runReadAction<Unit> {
            // The URL is resolved through the virtual file system inside a read action. If the
            // file is no longer found, the chain stops and nothing opens.
            VirtualFileManager.getInstance().findFileByUrl(event.description)
              ?.let { OpenFileDescriptor(project, it) }
              ?.let {
                FileEditorManager.getInstance(project)
                  .openTextEditor(it, true)
              }
          }
      })
    notification.notify(project)
  }

  /**
   * A null Error.message means the failure has no text to show, and create then skips the balloon.
   */
  private sealed class LocationsResult {
    class Locations(
      val locations: List<Location>
    ) : LocationsResult()

    class Error(
      @NlsContexts.NotificationContent val message: String?
    ) : LocationsResult()
  }
}
