/*
 * Picks the Xcode installation to use from a non-empty list and collects user-facing messages
 * along the way. The current installation is kept when it is installed; otherwise the first valid
 * entry is used. selectInstallation fills the shared messages list and the
 * shouldOfferAllInstallations flag. setupNotification then renders that list into one HTML
 * notification, whose type is the highest among the messages. Link ids are list indexes, so
 * LinkClicker runs the action of the message at the clicked position.
 */
package com.jetbrains.cidr.xcode

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType.ERROR
import com.intellij.notification.NotificationType.INFORMATION
import com.intellij.notification.NotificationType.WARNING
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.SmartList
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.cidr.CocoaCommonBundle
import com.jetbrains.cidr.xcode.XCLog.LOG

import javax.swing.event.HyperlinkEvent

internal class InstallationSelector(
  private val installations: List<XcodeInstallation>,
  private val currentInstallation: XcodeInstallation?,
  private val currentlyKnownXcodePaths: List<String>
) {
  /**
   * The order must stay fixed once the notification is built, because LinkClicker resolves clicks
   * back to this list by index.
   */
  private val messages: MutableList<Message> = SmartList()
  /**
   * Set when the chosen installation is missing, unsupported or picked by fallback. It widens
   * suggestions from newly found installations to all valid ones and adds the manual selection
   * link.
   */
  private var shouldOfferAllInstallations = false

  init {
    LOG.assertTrue(installations.isNotEmpty())
  }

  fun selectInstallationAndShowCorrespondingNotification(): Result {
    val currentInstallation = selectInstallation()
    // selectInstallation must run first, since setupNotification reads the messages it adds.
    return Result(currentInstallation, setupNotification(), messages)
  }

  private fun selectInstallation(): XcodeInstallation {
    val selectedInstallation: XcodeInstallation = currentInstallation?.let {
      if (it.isInstalled) {
        it
      }
      else {
        chooseBetterInstallation()
      }
    } ?: chooseBetterInstallation()

    checkInstalledAndSupported(selectedInstallation)
    suggestInstallations(selectedInstallation)

    return selectedInstallation
  }

  private fun checkInstalledAndSupported(currentInstallation: XcodeInstallation) {
    when {
      !currentInstallation.isInstalled -> {
        messages.add(Message.newBundleMessage(ERROR, "settings.xcode.notFound", currentInstallation.basePath))
        shouldOfferAllInstallations = true
      }
      else -> {
        // Any non-null isSupportedVersion value becomes a warning through its toString; null adds
        // nothing.
        currentInstallation.isSupportedVersion?.let {
          messages.add(Message.newMessage(WARNING, it.toString()))
          shouldOfferAllInstallations = true
        }
      }
    }
  }

  private fun suggestInstallations(selectedInstallation: XcodeInstallation) {
    val candidates = installations.asSequence()
      .filterNot { it == selectedInstallation }
      .filter { it.isValid }.let {
        if (!shouldOfferAllInstallations) {
          filterNewInstallations(it)
        }
        else {
          it
        }
      }.toList()

    val hasInstallations = candidates.isNotEmpty()
    val suggestSelectXcodeManually = shouldOfferAllInstallations

    // With no candidates and no reason to offer manual selection, messages stay as they are. If
    // they are empty, setupNotification returns null.
    if (!hasInstallations && !suggestSelectXcodeManually) {
      return
    }

    // Adds a line naming the active version only when no error, warning or switch notice already
    // explains the choice.
    if (messages.isEmpty()) {
      messages.add(Message.newBundleMessage(INFORMATION,
                                            "settings.xcode.using.version.at.path",
                                            selectedInstallation.displayVersion,
                                            selectedInstallation.basePath))
    }

    if (hasInstallations) {
      messages.add(Message.newSeparator())
      messages.add(Message.newBundleMessage(INFORMATION,
                                            "settings.xcode.alternative.version.available",
                                            StringUtil.pluralize("version", candidates.size)))
      messages += candidates.asSequence().map {
        Message.newSwitchMessage(CocoaCommonBundle.message("settings.xcode.switch.to.version", it.displayVersion), it.baseFile)
      }
    }
    if (suggestSelectXcodeManually) {
      if (!hasInstallations) {
        messages.add(Message.newSeparator())
      }
      messages += Message.newSelectXcodeManuallyMessage(CocoaCommonBundle.message("settings.xcode.select.xcode.manually"))
    }
    messages.add(Message.newSeparator())
    messages += Message.newBundleMessage(INFORMATION, "settings.xcode.restart.required")
  }

  private fun filterNewInstallations(seq: Sequence<XcodeInstallation>): Sequence<XcodeInstallation> {
    val previouslyFound = CollectionFactory.createFilePathSet(currentlyKnownXcodePaths)
    // Only paths not in currentlyKnownXcodePaths are suggested, compared as a file path set.
    return seq.filterNot { previouslyFound.contains(it.basePath) }
  }

  private fun chooseBetterInstallation(): XcodeInstallation {
    // Any fallback counts as a reason to offer every valid installation, not just new ones.
    shouldOfferAllInstallations = true
    // If no entry is valid, the first is taken anyway. For example, with a stale current
    // installation and no valid entries, the current one is kept and then reported as not found.
    val defaultInstallation = installations.firstOrNull { it.isValid } ?: installations[0]
    val installation: XcodeInstallation = when (currentInstallation) {
      null -> defaultInstallation
      else -> {
        if (defaultInstallation.isValid) {
          messages.add(Message.newBundleMessage(INFORMATION,
                                                "settings.xcode.switching.to.version.at.path",
                                                defaultInstallation.displayVersion,
                                                defaultInstallation.basePath))
          defaultInstallation
        }
        else {
          currentInstallation
        }
      }
    }
    return installation
  }

  private fun setupNotification(): Notification? {
    if (messages.isEmpty()) {
      return null
    }

    val builder = HtmlBuilder()
    messages.forEachIndexed { index, message ->
      if (index > 0) {
        builder.br()
      }
      message.action?.let {
        builder.appendLink(index.toString(), message.message)
      } ?: builder.appendRaw(message.message)
    }

    val text = builder.toString()
    // Keeps the greatest NotificationType by enum order, so a mix of INFORMATION and WARNING
    // messages gives WARNING.
    val type = messages.asSequence().fold(messages.first().type) { acc, message ->
      if (acc < message.type) {
        message.type
      }
      else {
        acc
      }
    }
    return XcodeSettings.NOTIFICATION_GROUP.createNotification("", text, type).setListener(LinkClicker(messages))
  }
}

private class LinkClicker(private val messages: List<Message>) : NotificationListener {
  override fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent) {
    val desc = event.description
    desc.toIntOrNull()?.let {
      // An index pointing at a message without an action does nothing; a non-numeric description
      // is logged as an error.
      messages[it].action?.run() ?: return
    } ?: LOG.error("invalid event description: ${event.description}")
  }
}
