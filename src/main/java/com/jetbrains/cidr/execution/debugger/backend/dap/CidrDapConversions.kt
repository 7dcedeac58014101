package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.FileLocation
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapInstructionBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapSourceBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import com.jetbrains.cidr.execution.debugger.memory.Address
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.Source

// Known limitations:
// - The hit codepoint id is the id of the breakpoint being set.
// - Breakpoint location is bound to the existing breakpoint when the debugger reports no source.
fun CidrDapSourceBreakpoint.toLLBreakpoint(
  codepointId: Int,
  pathMapper: DapPathMapper
): LLBreakpoint {
  // The breakpoint's debugger path is mapped back to an IDE path; line and condition are taken
  // from the breakpoint as it was set.
  return LLBreakpoint(
    codepointId,
    pathMapper.mapToIdePath(this.debuggerPath),
    this.line,
    this.condition
  )
}

fun CidrDapInstructionBreakpoint.toLLBreakpoint(codepointId: Int): LLBreakpoint {
  return LLBreakpoint(
    codepointId,
    "<address>", // FIXME: how to return proper path nicely?
    0, // FIXME: how to return proper line number nicely?
    this.condition
  )
}

fun Source.getIdePath(pathMapper: DapPathMapper): String? {
  // A source without a path yields null rather than an empty IDE path.
  val sourcePath = path ?: return null
  return pathMapper.mapToIdePath(DebuggerPath(sourcePath))
}

fun Breakpoint.getFileLocation(pathMapper: DapPathMapper): FileLocation? {
  val path = source?.getIdePath(pathMapper) ?: return null
  // A missing line is reported as 0 while the path is still kept.
  return FileLocation(path, line ?: 0)
}

fun Breakpoint.getVerifiedFileLocation(pathMapper: DapPathMapper): FileLocation? {
  // Unverified breakpoints yield null even when the debugger reported a source.
  return takeIf { it.isVerified }
    ?.getFileLocation(pathMapper)
}

/**
 * A null or unparseable reference yields Address.NULL instead of throwing.
 */
fun String?.toAddressSafe(qualifierSupport: AddressQualifierSupport?): Address {
  return DapAddress(this, qualifierSupport).toAddressSafe()
}

// Returns an empty list if the breakpoint is not verified.
fun getVerifiedBreakpointLocations(
  codepointId: Int,
  existingBreakpoint: CidrDapSourceBreakpoint,
  updatedBreakpoint: Breakpoint,
  pathMapper: DapPathMapper,
  qualifierSupport: AddressQualifierSupport?
): List<LLBreakpointLocation> {
  // An unverified breakpoint resolves to no locations at all, so callers must handle an empty
  // list.
  if (!updatedBreakpoint.isVerified) return emptyList()

  // Without a source reported by the debugger, the location is bound to the file and line
  // of the breakpoint we have explicitly set.
  if (updatedBreakpoint.source == null) {
    val address = updatedBreakpoint.instructionReference.toAddressSafe(qualifierSupport)
    val location = FileLocation(
      /* path = */ pathMapper.mapToIdePath(existingBreakpoint.debuggerPath),
      /* line = */ existingBreakpoint.line
    )
    // The codepoint id doubles as the location id, so there is at most one location per
    // breakpoint.
    return listOf(LLBreakpointLocation(codepointId.toString(), address, location))
  }

  // The source is non-null here, but the location is still null when that source has no path.
  val location = updatedBreakpoint.getFileLocation(pathMapper)
  return listOf(
    LLBreakpointLocation(
      codepointId.toString(), // FIXME: how do we get "hit codepoint"? Replace it with what?
      updatedBreakpoint.instructionReference.toAddressSafe(qualifierSupport),
      location
    )
  )
}

fun getVerifiedBreakpointLocations(
  codepointId: Int,
  existingBreakpoint: CidrDapInstructionBreakpoint,
  updatedBreakpoint: Breakpoint,
  pathMapper: DapPathMapper,
  qualifierSupport: AddressQualifierSupport?
): List<LLBreakpointLocation> {
  // Same rule as the source overload: an unverified breakpoint yields no locations.
  if (!updatedBreakpoint.isVerified) return emptyList()

  // The debugger may report a different instruction reference than the one we have previously set,
  // so it takes precedence.
  val address =
    updatedBreakpoint.instructionReference?.let { it.toAddressSafe(qualifierSupport) } // use the received instruction reference if present
    ?: existingBreakpoint.instructionReference.toAddressSafe(qualifierSupport) // fall back to the reference we have previously set

  // The location is null when the debugger reports no source or a source without a path.
  val location = updatedBreakpoint.getFileLocation(pathMapper)
  return listOf(
    LLBreakpointLocation(
      codepointId.toString(), // FIXME: how do we get "hit codepoint"? Replace it with what?
      address,
      location
    )
  )
}
