package com.jetbrains.cidr.execution.debugger.backend.gdb;

import static java.lang.String.format;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * GDB/MI debugger driver; values keep their loaded data and pending loaders in user data under the
 * keys below.
 */
public class GDBDriver extends DebuggerDriver {
  private interface LLValueLoader {
    void loadValue(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException;
  }

  private static final Key<LLValueLoader> LLVALUE_DATA_LOADER = Key.create("GDBDriver.LLVALUE_DATA_LOADER");
  private static final Key<LLValueLoadedData> LLVALUE_DATA = Key.create("GDBDriver.LLVALUE_DATA");
  private static final Key<GDBTuple> LLVALUE_CLASS_CHILDREN_CACHE = Key.create("GDBDriver.LLVALUE_CLASS_CHILDREN");
  private static final Key<MapElement> LLVALUE_MAP_ELEMENT = Key.create("GDBDriver.LLVALUE_MAP_ELEMENT");
  private static final Key<LLValue> REGISTER_CHILDREN_VAR = Key.create("GDBDriver.REGISTER_CHILDREN_VAR");

  private static final Pattern NON_ID_PATTERN = Pattern.compile("\\W+");

  private static final LLValueLoadedData EMPTY_LOADED_VALUE = new LLValueLoadedData("", null, 0, false, false, "", "");

  private final Collection<String> allocatedVariables = new ArrayList<>();
  private @Nullable volatile LongSet myIndirectSymbols;
  private ThreadFrameInfoDriverDelegate myThreadFrameInfoDriverDelegate = new ThreadFrameInfoDriverDelegate() {
  };

  private boolean isIndirectSymbolFrame(@NotNull LLFrame frame) {
    // The volatile field is read once, so the null check and the lookup use the same set.
    final LongSet indirectSymbols = myIndirectSymbols;
    if (indirectSymbols == null) return false;
    // A frame counts only if it has neither debug nor symbol info and its program counter is in
    // the set.
    return !frame.hasDebugInfo() && !frame.hasSymbolInfo() &&
           indirectSymbols.contains(frame.getProgramCounter().unsignedLongValue());
  }

  @Override
  @NotNull
  public List<LLValue> getVariables(@NotNull LLThread thread, @NotNull LLFrame frame) throws ExecutionException, DebuggerCommandException {
    return myThreadFrameInfoDriverDelegate.getVariables(myBridge, thread, frame);
  }

  @Override
  @NotNull
  public List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<List<LLValue>>)() -> doGetFrameVariables(threadId, frameIndex));
  }

  @NotNull
  private String doGetFrameAddr(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    // The frame pointer register $fp serves as the frame address.
    final Response frameAddressResponse = sendRequestAndWaitForDone("-data-evaluate-expression %s $fp", onThreadAndFrame(threadId, frameIndex));
    return frameAddressResponse.getResultList().getRequiredStringOrThrow(
      "value", () -> new ExecutionException(GDBBundle.message("error.cannot.evaluate.frame.address.for.thread.frame", threadId, frameIndex)));
  }

  /**
   * get LLValue list of frame variable symbols
   */
  @NotNull
  private List<LLValue> doGetFrameVariables(long threadId, int frameIndex)
    throws ExecutionException, DebuggerCommandException {
    final List<LLValue> result = new SmartList<>();
    final String frameAddr = doGetFrameAddr(threadId, frameIndex);
    for (String varName : doListFrameVariables(threadId, frameIndex)) {
      result.add(doLoadFrameVariable(varName, threadId, frameIndex, frameAddr));
    }
    return result;
  }

  @NotNull
  private LLValue doLoadFrameVariable(String varName, long threadId, int frameIndex, String frameAddr) throws ExecutionException {
    Pair<Boolean, String> result = doGetExpressionType(varName, threadId, frameIndex);
    // An empty name is shown as "<unknown>" but the reference expression stays empty.
    LLValue llValue = new LLValue(varName.isEmpty() ? "<unknown>" : varName, result.second, null, null, varName);
    // Only expressions whose type check succeeds get a lazy loader; the key includes the frame
    // address, so the same name in different frames gets different keys.
    if (result.first) {
      final String fvKey = makeFVKey(frameAddr, varName);
      LLValueLoader loader = new FrameValueLoader(fvKey, threadId, frameIndex);
      llValue.putUserData(LLVALUE_DATA_LOADER, loader);
    }
    else {
      doUpdateLoadedData(llValue, EMPTY_LOADED_VALUE);
    }
    return llValue;
  }

  @Override
  @NotNull
  public LLValueData getData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return myThreadFrameInfoDriverDelegate.getData(myBridge, value);
  }


  @Override
  @Nullable
  public String getDescription(@NotNull LLValue value, int maxLength) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<String>)() -> {
      String id = doLoadVariable(value).id;

      // Only a maxLength other than 256 changes the description setting; the finally block
      // restores it even when a request fails.
      boolean limitDescLength = maxLength != 256;
      if (limitDescLength) {
        doSetMaxDescription(false);
      }

      final Response evalResponse;
      try {
        if (limitDescLength) {
          sendRequestAndWaitForDone("-var-update --no-values %s", stringify(id));
        }
        evalResponse = sendRequestAndWaitForDone("-var-evaluate-expression %s", stringify(id));
      }
      finally {
        if (limitDescLength) {
          doSetMaxDescription(true);
        }
      }

      return getDescriptionFromValue(evalResponse.getResultList().getRequiredString("value")).second;
    });
  }

  // used by test
  @TestOnly
  @NotNull
  public String getVariableID(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<String>)() -> doLoadVariable(value).id);
  }

  @Override
  @NotNull
  public DebuggerDriver.ResultList<LLValue> getVariableChildren(@NotNull LLValue value, final int from, int count)
    throws ExecutionException, DebuggerCommandException {
    return myThreadFrameInfoDriverDelegate.getVariableChildren(myBridge, value, from, count);
  }

  @NotNull
  protected ResultList<LLValue> doGetVariableChildren(@NotNull LLValue var, final int offset, int count)
    throws ExecutionException, DebuggerCommandException {
    LLValueLoadedData data = doLoadVariable(var);
    MapElement mapElement = var.getUserData(LLVALUE_MAP_ELEMENT);
    if (mapElement != null) {
      // A map element has exactly two children, key at 0 and value at 1; e.g. offset 1 and count 5
      // give [value] with hasMore false, offset 0 and count 1 give [key] with hasMore true.
      final int endOffset = offset + count;
      final List<LLValue> all = Arrays.asList(mapElement.getKey(), mapElement.getValue());
      List<LLValue> list = all.subList(Math.min(offset, 2), Math.min(endOffset, 2));
      boolean hasMore = endOffset < 2;
      return ResultList.create(list, hasMore);
    }

    if (data.isMap) {
      return doGetMapChildren(var, offset, count);
    }

    if (data.isRegister) {
      return doGetRegisterChildren(var, offset, count);
    }

    final List<LLValue> result = new ArrayList<>();
    boolean readAsStruct = doVisitCppClassChildren(var, new StructChildrenVisitor() {

      int currentOffset = offset, restCount = count;

      @Override
      public boolean visitRealChild(@NotNull GDBTuple child) {
        // skip children before the requested offset
        if (currentOffset >= 1) {
          --currentOffset;
          return true;
        }
        result.add(doReadVariable(child, var.getReferenceExpression(), null));
        --restCount;
        // currentOffset is already 0 here, so it stays 0.
        currentOffset = Math.max(0, currentOffset - 1);
        return restCount != 0;
      }

      @Override
      public boolean visitFakeChild(@NotNull LLValue fakeChild, int childrenCount) throws ExecutionException, DebuggerCommandException {
        // a fake child groups several real children; skip it whole if all of them lie before the offset
        if (currentOffset >= childrenCount) {
          currentOffset -= childrenCount;
          return true;
        }
        final int innerEndPos = Math.min(currentOffset + restCount, childrenCount);
        result.addAll(doGetPlainVariableChildren(fakeChild, currentOffset, innerEndPos).list);
        restCount -= (innerEndPos - currentOffset);
        currentOffset = 0;
        return restCount != 0;
      }
    });
    if (readAsStruct) {
      final int childrenCount = doGetChildrenCount(var);
      // E.g. offset 2 with 3 children read and 6 children in total leaves more to fetch.
      boolean hasMore = offset + result.size() < childrenCount;
      return ResultList.create(result, hasMore);
    }
    return doGetPlainVariableChildren(var, offset, offset + count);
  }

  @NotNull
  private ResultList<LLValue> doGetPlainVariableChildren(@NotNull LLValue var, int offset, int endPos)
    throws ExecutionException, DebuggerCommandException {
    // An empty range, where offset equals endPos, is allowed.
    if (offset > endPos) throw new ExecutionException(GDBBundle.message("error.incorrect.children.range.from.to", offset, endPos));
    final Pair<GDBTuple,Boolean> childList = doListChildren(var, offset, endPos);
    final List<LLValue> result = new ArrayList<>();
    boolean hasMore = childList.second;
    for (Object obj : childList.first) {
      final GDBTuple child = getChildTuple(childList.first, obj);
      if (child == null) {
        hasMore = false;
        break;
      }
      result.add(doReadVariable(child, var.getReferenceExpression(), null));
    }
    return ResultList.create(result, hasMore);
  }

  @NotNull
  private Pair<GDBTuple, Boolean> doListChildren(@NotNull LLValue var, int offset, int endPos) throws ExecutionException, DebuggerCommandException {
    LLValueLoadedData loaded = doLoadVariable(var);
    if (!loaded.mayHaveChildren()) {
      return Pair.create(new GDBTuple(), false);
    }
    String id = loaded.id;

    // With --no-values the child tuples carry no value, so doReadVariable gives them a loader
    // instead of loaded data.
    String listChildrenArg = Registry.is("cidr.debugger.gdb.listChildrenWithoutValues", false) ? "--no-values" : "--all-values";

    Response chResp = sendRequestAndWaitForDone("-var-list-children %s %s %d %d", listChildrenArg, stringify(id), offset, endPos);

    final GDBTuple resultList = chResp.getResultList();
    final GDBTuple children = resultList.getTupleOrEmpty("children");
    final boolean hasMore = resultList.getBoolean("has_more");
    if (hasMore) {
      // With more children pending, the update range is widened to cover everything listed so far.
      sendRequestAndWaitForDone("-var-set-update-range %s 0 %d", stringify(id), endPos);
    }
    return Pair.create(children, hasMore);
  }

  private boolean doVisitCppClassChildren(@NotNull LLValue var, @NotNull StructChildrenVisitor visitor) throws ExecutionException, DebuggerCommandException {
    final Integer childrenCount = doLoadVariable(var).childrenCount;
    if (childrenCount == null) return false;
    if (childrenCount == 0) return true;

    // Values with an unknown count or more than 10 children are not visited as a struct; the
    // caller then lists a plain range.
    if (childrenCount > 10) return false;

    GDBTuple children = var.getUserData(LLVALUE_CLASS_CHILDREN_CACHE);
    if (children == null) {
      // A negative range lists all children; they are cached on the value so later pages reuse
      // them.
      children = doListChildren(var, -1, -1).first;
      var.putUserData(LLVALUE_CLASS_CHILDREN_CACHE, children);
    }
    for (final Object obj : children) {
      final GDBTuple child = getChildTuple(children, obj);
      if (child == null) break;
      final boolean resume;
      if (child.getString("type") != null) {
        resume = visitor.visitRealChild(child);
      }
      else {
        // a child without a type is a fake one grouping other children
        final String fakeChildName = child.getRequiredStringOrThrow("name", msg -> new ExecutionException(GDBBundle.message("error.unexpected.gdb.fake.variable", msg)));
        final LLValue fakeChild = new LLValue("", "", null, null, fakeChildName);
        final int numchild = child.getInt("numchild", 0);
        doUpdateLoadedData(fakeChild, new LLValueLoadedData(fakeChildName, null, numchild, false, false, "", null));
        resume = visitor.visitFakeChild(fakeChild, numchild);
      }
      if (!resume) break;
    }
    return true;
  }

  @NotNull
  private ResultList<LLValue> doGetRegisterChildren(LLValue var, int offset, int count) throws ExecutionException, DebuggerCommandException {
    LLValue childrenVar = var.getUserData(REGISTER_CHILDREN_VAR);
    if (childrenVar != null) {
      return doGetVariableChildren(childrenVar, offset, count);
    }
    return ResultList.create(Collections.emptyList(), false);
  }

  // map children come as alternating key and value entries
  @NotNull
  private ResultList<LLValue> doGetMapChildren(LLValue var, int offset, int count) throws ExecutionException, DebuggerCommandException {
    // Each map entry is a key child followed by a value child, so the range is doubled; e.g.
    // offset 3 and count 2 request children 6 to 10, which hold entries [3] and [4].
    final Pair<GDBTuple, Boolean> childList = doListChildren(var, offset * 2, (offset + count) * 2);
    final List<LLValue> result = new ArrayList<>();
    boolean hasMore = childList.second;
    final int size = childList.first.size();
    // Stopping at size-1 drops a trailing key that has no value.
    for (int i = 0; i < size-1; i += 2) {
      final GDBTuple keyTuple = getChildTuple(childList.first, childList.first.get(i));
      final GDBTuple valueTuple = getChildTuple(childList.first, childList.first.get(i + 1));
      if (keyTuple == null || valueTuple == null) {
        hasMore = false;
        break;
      }
      LLValue key = doReadVariable(keyTuple, var.getReferenceExpression(), "first");
      LLValue value = doReadVariable(valueTuple, var.getReferenceExpression(), "second");
      LLValue element = new LLValue("[" + (offset + i / 2) + "]",
                                    "std::pair<" + key.getType() + ", " + value.getType() + ">", null, null,
                                    value.getReferenceExpression());
      // Data is set directly with two children, so loading needs no loader; those children come
      // from the map element checked in doGetVariableChildren.
      element.putUserData(LLVALUE_DATA,
                          new LLValueLoadedData("<map element>", null, 2, false, false, "", null));
      element.putUserData(LLVALUE_MAP_ELEMENT, new MapElement(key, value));
      result.add(element);
    }

    return ResultList.create(result, hasMore);
  }

  @Nullable
  private static GDBTuple getChildTuple(GDBTuple varObjList, Object o) throws ExecutionException {
    // Every list entry must be a ("child", tuple) pair; anything else throws. A null result means
    // GDB could not evaluate that child, and callers stop there and clear hasMore.
    if (!(o instanceof Pair)) throw new ExecutionException(GDBBundle.message("error.invalid.object.in.list", varObjList));
    final Pair<String, GDBTuple> pair = (Pair<String, GDBTuple>)o;
    if (!"child".equals(pair.first)) throw new ExecutionException(GDBBundle.message("error.pair.first.required.to.be.child", pair));
    final GDBTuple result = pair.second;

    String name = result.getString("name");
    // children GDB failed to evaluate are reported with an '<error at' name
    return name != null && name.matches(".*\\.<error at.*") ? null : result;
  }

  @NotNull
  private GDBResponse.Record doCreateVar(@NotNull final String expr, long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    // Ids combine a running number with the expression stripped of non-word characters; e.g. the
    // third variable created for "a->b[1]" gets "var3_ab1". The list only grows here, so each
    // number is used once.
    String id = format("var%d_%s", allocatedVariables.size() + 1, NON_ID_PATTERN.matcher(expr).replaceAll(""));
    allocatedVariables.add(id);

    final String command = createMI2Command(
      format("-var-create %s * %s", id,
             stringify(escapeVariadicArgIfNeeded(expr))),
      threadId, frameIndex
    );
    GDBCommandException err = null;
    Response response = null;
    try {
      response = sendRequestAndWaitForDone("%s", command);
    }
    catch (GDBCommandException e) {
      err = e;
    }

    // A null response means creation failed and err is set; signals received during creation also
    // lead here. The variable object is then frozen so later updates do not evaluate it again. A
    // freeze failure other than "Variable object not found" is attached to err, and err is
    // rethrown after the freeze attempt.
    if (response == null || response.getReceivedSignalCount() != 0) {
      // freeze the created variable object
      try {
        sendRequestAndWaitForDone("-var-set-frozen %s 1", stringify(id));
      }
      catch (GDBCommandException e) {
        if (!"Variable object not found".equals(e.getResponse().getGDBErrorMessage()) && err != null) {
          err.addSuppressed(e);
        }
      }
      finally {
        if (err != null) throw err;
      }
    }

    return response.getRecord();
  }

  @NotNull
  private LLValue doReadVariable(@NotNull GDBTuple varTuple, @NotNull String parentRef, @Nullable String displayName) {
    String name = varTuple.getString("name");
    String type = varTuple.getString("type");
    // Tuples missing a name or type get zero children and the reported value as their only data.
    boolean invalid = name == null || type == null;
    name = StringUtil.notNullize(name, "<unknown>");
    type = StringUtil.notNullize(type, "<unknown>");
    // id keeps the raw GDB object name before the name is replaced by exp.
    final String id = name;
    final String value = varTuple.getString("value");
    final String displayHint = varTuple.getString("displayhint");
    final String exp = varTuple.getString("exp");
    if (exp != null) {
      // anonymous members are named like '<number>_anonymous' and get an empty name
      final String childName = StringUtil.substringAfterLast(name, ".");
      // E.g. the child "var2.5_anonymous" ends in "5_anonymous", the prefix parses as 5, and the
      // member gets an empty name.
      boolean isAnonymous = childName != null && childName.endsWith("_anonymous") &&
                            StringUtil.parseInt(StringUtil.trimEnd(childName, "_anonymous"), -1) != -1;
      name = isAnonymous ? "" : exp;
    }
    // The reference expression chains on the parent; e.g. parent "s" and name "x" give "s.x", and
    // an empty parent gives the name alone.
    LLValue result = new LLValue(displayName != null ? displayName : name, fixType(type), null, null,
                                 parentRef.isEmpty() ? name : parentRef + "." + name);
    if (invalid) {
      doUpdateLoadedData(result, new LLValueLoadedData("", null, 0, false, false, StringUtil.notNullize(value), displayHint));
    }
    else {
      LLValueLoadedData data = doReadLoadedData(varTuple, id, null, StringUtil.notNullize(value));
      // Without a value the data is only applied when the value is first loaded.
      if (value == null) {
        result.putUserData(LLVALUE_DATA_LOADER, new CreatedValueLoader(data));
      }
      else {
        doUpdateLoadedData(result, data);
      }
    }
    return result;
  }

  @NotNull
  private static LLValueLoadedData doLoadVariableStatic(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    LLValueLoader loader = value.getUserData(LLVALUE_DATA_LOADER);
    if (loader != null) {
      // The loader is removed only after it succeeds, so a failed load is tried again on the next
      // call.
      loader.loadValue(value);
      value.putUserData(LLVALUE_DATA_LOADER, null);
    }
    LLValueLoadedData data = value.getUserData(LLVALUE_DATA);
    // A value with neither a loader nor data cannot be read and throws.
    if (data == null) {
      throw new ExecutionException(GDBBundle.message("error.variable.not.initialized", value));
    }
    return data;
  }

  public interface SuspendedCommand<T> extends Command<T> {
  }
}
