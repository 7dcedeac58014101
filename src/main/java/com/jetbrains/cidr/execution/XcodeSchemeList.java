/*
 * Keeps per-scheme user state in a plist under a "SchemeUserState" dictionary, recording for each
 * scheme whether it is shared, whether it is hidden, and its order hint. Keys are scheme names,
 * and shared schemes get a marker suffix, so one name can appear twice. Reads go through a lazily
 * built, insertion-ordered cache of entries. Each mutating method edits the plist directly and
 * then drops that cache so the next read rebuilds it. getOrder and setOrder span several lists at
 * once, and write serializes the plist as XML under a fixed plist header.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver;
import com.jetbrains.cidr.xcode.plist.XMLPlistDriverImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class XcodeSchemeList {
  /**
   * Suffix appended by makeName to form the key of a shared scheme; getCachedEntries strips it
   * again with trimEnd to recover the plain name.
   */
  @NonNls private static final String SHARED = "_^#shared#^_";
  @NonNls private static final String USER_STATE = "SchemeUserState";
  @NonNls private static final String ORDER_HINT = "orderHint";
  @NonNls private static final String IS_SHOWN = "isShown";

  @NotNull
  private final Plist myPlist;
  /**
   * Maps each plist key (name plus optional shared suffix) to its parsed entry, in plist order;
   * null means stale and is rebuilt on the next access.
   */
  @Nullable private Map<String, CacheEntry> myEntriesCache;

  @NotNull
  public static XcodeSchemeList create() {
    return new XcodeSchemeList(new Plist());
  }

  @NotNull
  public static XcodeSchemeList read(@NotNull InputStream stream) throws IOException {
    try {
      Plist plist = new XMLPlistDriver().read(stream);
      return new XcodeSchemeList(plist);
    }
    catch (InvalidSpecException e) {
      // Plist parse failures are wrapped so callers only have to handle IOException.
      throw new IOException(e);
    }
  }

  public static XcodeSchemeList read(@NotNull File file) throws IOException {
    try (FileInputStream inputStream = new FileInputStream(file)) {
      return read(inputStream);
    }
  }

  public XcodeSchemeList(@NotNull Plist plist) {
    myPlist = plist;
  }

  @Nullable
  public ListEntry findScheme(@NotNull String name, boolean shared) {
    // Shared and non-shared schemes with the same name live under different keys, so the flag must
    // match the stored scheme.
    final CacheEntry entry = getCachedEntries().get(makeName(name, shared));
    return entry == null ? null : entry.entry;
  }

  @NotNull
  public Collection<ListEntry> getSchemes() {
    return ContainerUtil.map(getCachedEntries().values(), cacheEntry -> cacheEntry.entry);
  }

  @NotNull
  public static List<ListEntry> getOrder(@NotNull List<XcodeSchemeList> schemeLists) {
    // Entries without a hint sort after all hinted ones, and ties keep stream order because
    // sorting an ordered stream is stable; for example, hints 2, null, 0 sort as 0, 2, null.
    Comparator<CacheEntry> comparator = (o1, o2) -> {
      if (o1.order == o2.order) {
        return 0;
      }

      if (o1.order == null) {
        return 1;
      }

      if (o2.order == null) {
        return -1;
      }

      return Long.compare(o1.order, o2.order);
    };
    // Entries of all lists are concatenated, list by list and in plist order, before sorting.
    return schemeLists.stream()
      .flatMap(each -> each.getCachedEntries().values().stream())
      .sorted(comparator)
      .map(o -> o.entry)
      .collect(Collectors.toList());
  }

  /**
   * Current order ({@link #getOrder(List)}) merged with the new one and sets for each entry in {@code schemeLists} corresponding {@link #ORDER_HINT}
   *
   * @see #getOrder(List)
   */
  public static void setOrder(@NotNull List<XcodeSchemeList> schemeLists, @NotNull List<ListEntry> order) {
    // The explicit order comes first, followed by every remaining entry in its current order; for
    // example, current [A, B, C] with order [C, A] gives names [C, A, B].
    List<ListEntry> unspecifiedOrder = getOrder(schemeLists);

    Set<ListEntry> removed = new HashSet<>();
    for (ListEntry toRemove : order) {
      // The set skips repeated entries in order, since List.remove drops only the first match each
      // time.
      if (removed.add(toRemove)) {
        unspecifiedOrder.remove(toRemove);
      }
    }

    List<String> namesOrder = Stream.of(order, unspecifiedOrder)
      .flatMap(Collection::stream)
      .map(o -> makeName(o.name, o.isShared))
      .collect(Collectors.toList());
    // Every list receives the same combined name list, so hints are global positions across all
    // lists rather than positions within one list.
    schemeLists.forEach(o -> o.doUpdateOrder(namesOrder));
  }

  private void doUpdateOrder(@NotNull List<String> order) {
    Dictionary state = myPlist.getDictionary(USER_STATE, Dictionary.EMPTY_DICTIONARY);

    for (Map.Entry<String, Object> each : state.entrySet()) {
      String name = each.getKey();
      Plist properties = (Plist)each.getValue();

      // Each key is found because the name list was built from these same cached entries; nulling
      // the slot makes a key that repeats in another list take its next occurrence. For example,
      // names [A, A, B] give the first list's A hint 0 and the second list's A hint 1.
      int index = order.indexOf(name);
      properties.put(ORDER_HINT, (long)index);
      order.set(index, null);
    }
    // Stored hints changed, so the cached orders are stale.
    myEntriesCache = null;
  }

  @NotNull
  public static List<ListEntry> mergeEntryOrder(@NotNull List<ListEntry> originalOrder, @NotNull List<ListEntry> updatedOrder) {
    return CidrOrderMerger.mergeWithUpdatedOrderPrecedence(originalOrder, updatedOrder, true);
  }

  @NotNull
  public static List<String> mergeNameOrder(@NotNull List<String> originalOrder, @NotNull List<String> updatedOrder) {
    return CidrOrderMerger.mergeWithUpdatedOrderPrecedence(originalOrder, updatedOrder, false);
  }

  @NotNull
  private Map<String, CacheEntry> getCachedEntries() {
    if (myEntriesCache == null) {
      LinkedHashMap<String, CacheEntry> result = new LinkedHashMap<>();
      for (Map.Entry<String, Object> each : myPlist.getDictionary(USER_STATE, Dictionary.EMPTY_DICTIONARY).entrySet()) {
        String key = each.getKey();

        // For a key of "App" plus the suffix, name becomes "App" and shared is true because
        // trimming shortened the key.
        String name = StringUtil.trimEnd(key, SHARED);
        boolean shared = name.length() != key.length();
        Plist properties = (Plist)each.getValue();
        // A missing isShown counts as shown; updateScheme stores the flag only for hidden schemes.
        boolean hidden = !properties.getBoolean(IS_SHOWN, true);

        // Null when the scheme has no hint, which getOrder sorts last.
        Long order = properties.getInteger(ORDER_HINT, null);

        ListEntry entry = new ListEntry(name, shared, hidden);
        result.put(makeName(name, shared), new CacheEntry(entry, order));
      }
      // Unmodifiable so callers of getSchemes cannot alter the cache.
      myEntriesCache = Collections.unmodifiableMap(result);
    }
    return myEntriesCache;
  }

  public boolean isHidden(@NotNull String name, boolean shared) {
    final CacheEntry cacheEntry = getCachedEntries().get(makeName(name, shared));
    return cacheEntry != null && cacheEntry.entry.isHidden;
  }

  public boolean isShared(@NotNull String name) {
    // True whenever a shared scheme with this name exists, whether or not a non-shared one does
    // too.
    return getCachedEntries().get(makeName(name, true)) != null;
  }


  public void addScheme(@NotNull ListEntry entry) {
    updateScheme(entry.name, entry.isShared, entry);
  }

  public void updateScheme(@NotNull String oldSchemeName, boolean oldShared, @NotNull ListEntry entry) {
    // A fresh dictionary is used when none exists; it is attached to the root further down.
    Dictionary state = myPlist.getDictionary(USER_STATE, new Plist());

    List<Pair<String, Plist>> copy = new ArrayList<>();

    oldSchemeName = makeName(oldSchemeName, oldShared);

    Plist entryProperties = null;

    for (Map.Entry<String, Object> each : state.entrySet()) {
      String eachKey = each.getKey();
      Plist eachValue = (Plist)each.getValue();

      // Only the first matching key is renamed, and its properties, including any order hint, move
      // with it while the scheme keeps its position.
      if (entryProperties == null && eachKey.equals(oldSchemeName)) {
        eachKey = makeName(entry.name, entry.isShared);
        entryProperties = eachValue;
      }
      copy.add(Pair.create(eachKey, eachValue));
    }

    // With no old key, the scheme is appended at the end as a new entry.
    if (entryProperties == null) {
      entryProperties = new Plist();
      copy.add(Pair.create(makeName(entry.name, entry.isShared), entryProperties));
    }

    // isShown is written only for hidden schemes, matching the default of true read back in
    // getCachedEntries.
    if (entry.isHidden) {
      entryProperties.put(IS_SHOWN, false);
    }
    else {
      entryProperties.remove(IS_SHOWN);
    }

    // Keys cannot be renamed in place, so the dictionary is cleared and refilled from the copy to
    // keep the original key order.
    state.clear();
    for (Pair<String, Plist> each : copy) {
      state.put(each.first, each.second);
    }
    if (myPlist.containsKey(USER_STATE)) {
      myPlist.setAttribute(USER_STATE, state);
    }
    else {
      // If the plist doesn't contain the USER_STATE key, add it first into the root dictionary,
      // so it is exported as the first key.

      LinkedHashMap<String, Object> plistCopy = new LinkedHashMap<>();
      for (Map.Entry<String, Object> each : myPlist.entrySet()) {
        plistCopy.put(each.getKey(), each.getValue());
      }
      // Rebuilding the root puts the user state first while every other key keeps its relative
      // order.
      myPlist.clear();
      myPlist.put(USER_STATE, state);
      for (Map.Entry<String, Object> each : plistCopy.entrySet()) {
        myPlist.put(each.getKey(), each.getValue());
      }
    }

    myEntriesCache = null;
  }

  public void removeScheme(@NotNull String schemeName, boolean shared) {
    Dictionary state = myPlist.getDictionary(USER_STATE, new Plist());
    // The key depends on the shared flag, so removing a non-shared scheme leaves a shared one with
    // the same name.
    state.remove(makeName(schemeName, shared));
    myEntriesCache = null;
  }

  private static String makeName(String schemeName, boolean shared) {
    if (shared) {
      schemeName += SHARED;
    }
    return schemeName;
  }

  public void write(@NotNull File file) throws IOException {
    Object requestor = this;
    // Writes through the virtual file system, with this list as the requestor for the file change.
    VirtualFile vfsFile = XcodeSchemesManager.findOrCreateFileWithIntermediateDirs(requestor, file);
    try (OutputStream outputStream = vfsFile.getOutputStream(requestor)) {
      write(outputStream);
    }
  }

  @TestOnly
  public void writeAsExternalChange(@NotNull File file) throws IOException {
    // Writes straight to disk, bypassing the virtual file system, so the change appears as an
    // external edit.
    if (!FileUtil.createParentDirs(file)) {
      throw new IOException("Cannot create directory " + file.getParentFile());
    }
    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      write(outputStream);
    }
  }

  public void write(OutputStream out) throws IOException {
    XMLOutputter xmlOutputter = JDOMUtil.createOutputter(SystemProperties.getLineSeparator());
    Format format = xmlOutputter.getFormat();
    // The XML declaration is omitted because the header below is written by hand, together with
    // the plist doctype.
    format.setOmitDeclaration(true);
    format.setIndent("\t");
    xmlOutputter.setFormat(format);

    final @NonNls OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    try {
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                   "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                   "<plist version=\"1.0\">\n");

      // Only the root dictionary is produced here; the enclosing plist element is opened and
      // closed by the surrounding writes.
      xmlOutputter.output(XMLPlistDriverImpl.elementWithObject(myPlist), writer);
      writer.write("\n</plist>\n");
    } finally {
      // Closing the writer also closes the given stream, after flushing the buffered characters.
      writer.close();
    }
  }

  @NotNull
  public String getText() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out);
    // Decoded as UTF-8 to match the encoding the writer used.
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Pairs a parsed entry with its order hint, which stays out of ListEntry so equality ignores it.
   */
  private static class CacheEntry {
    private final ListEntry entry;
    @Nullable private final Long order;

    CacheEntry(ListEntry entry, @Nullable Long order) {
      this.entry = entry;
      this.order = order;
    }
  }

  /**
   * Equality covers all three fields, so entries that differ only in hidden state are not equal;
   * this matters when setOrder removes entries from the current order.
   */
  public static class ListEntry {
    @NotNull
    public final String name;
    public final boolean isShared;
    public final boolean isHidden;

    public ListEntry(@NotNull String name, boolean isShared, boolean isHidden) {
      this.name = name;
      this.isShared = isShared;
      this.isHidden = isHidden;
    }

    @Override
    public String toString() {
      return "SchemeListEntry{" +
             "name='" + name + '\'' +
             ", isShared=" + isShared +
             ", isHidden=" + isHidden +
             '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ListEntry entry = (ListEntry)o;

      if (isShared != entry.isShared) return false;
      if (isHidden != entry.isHidden) return false;
      if (!name.equals(entry.name)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = name.hashCode();
      result = 31 * result + (isShared ? 1 : 0);
      result = 31 * result + (isHidden ? 1 : 0);
      return result;
    }
  }
}
