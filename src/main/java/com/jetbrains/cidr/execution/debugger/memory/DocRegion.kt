package com.jetbrains.cidr.execution.debugger.memory

/**
 * The text of a memory view document that shows one [CidrMemoryData.DataRegion]; it maps the region's addresses to
 * lines and offsets of the document and back.
 */
interface DocRegion<T> : DocInterval, AddressSpace.Region {
  val dataRegion: CidrMemoryData.DataRegion<T>

  /** The lines of the document the region takes. */
  fun getLineRangeInDocument(): IntRange

  /** Removes the region's text from the document. */
  fun deleteFromDocument()

  fun getOffsetInDocument(address: Address): Int

  fun getLineNumberInDocument(address: Address): Int

  /** The address shown at the document [line], null for a line that shows none. */
  fun getAddressForLineNumberInDocument(line: Int): Address?

  /** Shows the region's data as no longer current; by default nothing changes. */
  fun markOutdated() {}
}

/** The lines of the document the region takes. */
val <T> DocRegion<T>.lineRangeInDocument: IntRange
  get() = getLineRangeInDocument()
