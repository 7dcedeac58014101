/*
 * Keeps an injected fragment's document in sync with the host document's literal expressions. The
 * constructor stops adjoining fragment markers from growing left and listens to host edits,
 * rebuilding the fragment markers from the injected file's shreds once each edit is committed.
 * commitToOriginal finds the markers an edit touches and writes each resulting piece into its
 * literal host, then commits the host document. Markers and shreds are expected to match one to
 * one, in the same order.
 */
package com.jetbrains.cidr.lang.editor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil
import com.intellij.psi.impl.source.tree.injected.changesHandler.CommonInjectedFileChangesHandler
import com.intellij.psi.impl.source.tree.injected.changesHandler.MarkersMapping
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.impl.changeContentAtSegment

internal class OCInjectedFileChangesHandler(
  shreds: List<PsiLanguageInjectionHost.Shred>,
  hostEditor: Editor,
  fragmentDocument: Document,
  injectedFile: PsiFile
  )
  : CommonInjectedFileChangesHandler(shreds, hostEditor, fragmentDocument, injectedFile)
{
  private val myOrigCreationStamp = myHostDocument.modificationStamp
  init {
    // Starting at -1 means the first marker never matches, since offsets are not negative.
    var lastEnd = -1
    // a fragment that starts where the previous one ends must not grow to the left over the shared boundary
    for (m in markers) {
      if(m.fragmentMarker.startOffset == lastEnd) {
        m.fragmentMarker.isGreedyToLeft = false
      }
      lastEnd = m.fragmentMarker.endOffset
    }

    myHostDocument.addDocumentListener(object: DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // keep the fragment markers in line with the shreds once the host text is committed
        if (myInjectedFile.isValid) {
          // Waiting for the commit makes the shreds read below reflect the new host text.
          PsiDocumentManager.getInstance(myProject).performForCommittedDocument(myHostDocument) {
            rebuildLocalMarkersFromShreds()
          }
        }
      }
    }, this)
  }

  override fun commitToOriginal(e: DocumentEvent) {
    if (!myInjectedFile.isValid) {
      // the injected file is gone, nothing is written back into the host
      return
    }
    // Using the larger length covers both the removed and the inserted text, e.g. replacing 3
    // chars at offset 10 with 5 gives 10..15.
    val changedRange = TextRange.from(e.offset, Math.max(e.newLength, e.oldLength))
    val affectedMarkers = markers.filter {
      changedRange.intersects(it.fragmentMarker)
    }
    if (affectedMarkers.isEmpty()) {
      failAndReport("no markers affected", e)
    }
    val affectedTextDistribution = distributeTextToMarkers(affectedMarkers, changedRange, e.offset + e.newLength)
    for ((hostMarker, fragmentMarker) in affectedTextDistribution) {
      // Hosts that are not literal expressions get no text written back.
      if(hostMarker.host is OCLiteralExpression) {
        val host = hostMarker.host as OCLiteralExpression
        try {
          host.changeContentAtSegment(hostMarker.hostMarker, fragmentMarker)
        }catch (e2: IllegalStateException) {
          failAndReport("astNode for ${hostMarker.hostMarker} not found in $host", e, e2)
        }
      }
    }
    // Committing lets the host PSI see the text just written into the literals.
    PsiDocumentManager.getInstance(myProject).commitDocument(myHostDocument)
  }

  fun rebuildLocalMarkersFromShreds() {
    val psiShreds = InjectedLanguageUtil.getShreds(myInjectedFile)
    // zip stops at the shorter list, so a size mismatch is reported before pairing.
    if(markers.size != psiShreds.size)
      failAndReport("markers and shreds doesn't match")
    val newMarkers = ArrayList<MarkersMapping>(markers.size)
    for ((localMarker, shred) in markers.zip(psiShreds)) {
      val (hostMarker, fragmentMarker, hostPointer) = localMarker
      val rangeInHost = shred.host?.let {
        val rng = shred.rangeInsideHost
        // rangeInsideHost is relative to the host, e.g. 1..4 in a host starting at 100 becomes
        // 101..104 in the host document.
        val xx = rng.shiftRight(it.textRange.startOffset);
        xx
      }

      val stmtOutOfSlice = TextRange.create(hostMarker)
      // A shred without a host gives null, which never equals the marker's range.
      if(rangeInHost != stmtOutOfSlice) {
        failAndReport("shred and marker doesn't match " + rangeInHost + " != " + stmtOutOfSlice)
      }
      val newFromShred = fragmentMarkerFromShred(shred)

      // Copying greediness keeps the left-boundary setting made in the constructor.
      newFromShred.isGreedyToLeft = fragmentMarker.isGreedyToLeft
      newFromShred.isGreedyToRight = fragmentMarker.isGreedyToRight
      fragmentMarker.dispose()

      newMarkers += MarkersMapping(hostMarker, newFromShred, hostPointer)
    }
    // The list is refilled in place, so code holding the markers list sees the new markers.
    markers.clear()
    markers.addAll(newMarkers)

  }
}
