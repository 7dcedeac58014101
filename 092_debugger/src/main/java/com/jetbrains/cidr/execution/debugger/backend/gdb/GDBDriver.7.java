package com.jetbrains.cidr.execution.debugger.backend.gdb;
import static java.lang.String.format;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction;
import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk;
import com.jetbrains.cidr.execution.debugger.backend.LLModule;
import com.jetbrains.cidr.execution.debugger.backend.LLSection;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolOffset;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import com.jetbrains.cidr.execution.debugger.memory.AddressUtil;
import com.jetbrains.cidr.util.events.CidrEventSpan;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GDBDriver extends DebuggerDriver {

    private static final Key<LLValueLoadedData> LLVALUE_DATA = Key.create("GDBDriver.LLVALUE_DATA");
    private static final Key<Integer> LLVALUE_CLASS_CHILDREN_COUNT_CACHE = Key.create("GDBDriver.LLVALUE_CLASS_CHILDREN_COUNT_CACHE");
    private static final Key<MapElement> LLVALUE_MAP_ELEMENT = Key.create("GDBDriver.LLVALUE_MAP_ELEMENT");
    private static final Pattern CANNOT_ACCESS_MEMORY_AT_ADDRESS = Pattern.compile("Cannot access memory at address 0x([0-9a-f]+)(?: .*)?");

    /**
     * Up to four leading characters such as a current-position marker, then the hex address, an
     * optional <symbol+offset>, a tab, space-separated byte pairs and a tab before the instruction
     * text.
     */
    private static final Pattern INSTRUCTION_LINE =
        Pattern.compile("^.{0,4}0x([0-9a-f]+)(?: (<.*>))?:\t((?:[0-9a-f]{2} ?)+)[ ]*\t(.*)$");
    private static final Pattern BAD_INSTRUCTION_WITH_PREFIX_SUFFIX = Pattern.compile("^[^#]*(\\(bad\\)).*$");
    /**
     * Matches either of the two object file header formats GDB prints.
     */
    private static final Pattern OBJECT_FILE_HEADER = Pattern.compile("^(?:  Object file: (.*)|\\w+ file: `(.+)', file type .+\\.)$");
    private final static Pattern SECTIONS_INFO = Pattern.compile(
        "^" +
        "(?: \\[\\d+])?" +                  // [01]
        "\\s*(0x[0-9a-f]+)->(0x[0-9a-f]+)" + // vma range
        "(?: at 0x[0-9a-f]+)" +             // file range
        ": (\\S+)" +                        // section name
        "(.*)" +                            // flags
        "$"
    );
    @Nullable
    private Version myGdbVersion;
    @Nullable
    private Map<String, List<LLSection>> mySectionsMap;
    private ThreadFrameInfoDriverDelegate myThreadFrameInfoDriverDelegate = new ThreadFrameInfoDriverDelegate() { };

    public interface SuspendedCommand<T> extends Command<T> {

    }

    @NotNull
    protected LLValueLoadedData doLoadVariable(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
        return doLoadVariableStatic(value);
    }

    @NotNull
    private static LLValueLoadedData doReadLoadedData(@NotNull GDBTuple varTuple, @NotNull String id, @Nullable String fvKey, @NotNull String value) {
        Integer childrenCount = null;
        boolean isDynamic = varTuple.getBoolean("dynamic");
        boolean hasDynamicChildren = false;
        // For dynamic values GDB gives no numchild, only whether more children exist, and a
        // missing has_more is taken as true; other values default to 0 children.
        if (isDynamic) {
            hasDynamicChildren = varTuple.getBoolean("has_more", true);
        }
        else {
            childrenCount = varTuple.getInt("numchild", 0);
        }
        String displayHint = varTuple.getString("displayhint");
        return new LLValueLoadedData(id, fvKey, childrenCount, isDynamic, hasDynamicChildren, value, displayHint);
    }

    private static void doUpdateLoadedData(@NotNull LLValue var, @NotNull LLValueLoadedData data) {
        var.putUserData(LLVALUE_DATA, data);
    }

    @Override
    @Nullable
    public Integer getChildrenCount(@NotNull final LLValue var) throws ExecutionException, DebuggerCommandException {
        // Run as a SuspendedCommand so that the variable is loaded and its children are visited
        // inside the command queue.
        return executeCommand((SuspendedCommand<Integer>)() -> doGetChildrenCount(var));
    }

    @Nullable
    private Integer doGetChildrenCount(LLValue var) throws ExecutionException, DebuggerCommandException {
        LLValueLoadedData data = doLoadVariable(var);
        final Integer nullableChildrenCount = data.childrenCount;
        // Dynamic values carry no child count, so null is passed on to the caller.
        if (nullableChildrenCount == null) return null;
        MapElement mapElement = var.getUserData(LLVALUE_MAP_ELEMENT);
        // Map elements keep GDB's raw child count and skip the C++ class visit.
        if (mapElement != null) {
            return nullableChildrenCount;
        }
        Integer classChildrenCountCache = var.getUserData(LLVALUE_CLASS_CHILDREN_COUNT_CACHE);
        if (classChildrenCountCache != null) {
            return classChildrenCountCache;
        }
        final int[] childrenCount = {nullableChildrenCount};
        if (doVisitCppClassChildren(var, new StructChildrenVisitor() {
            @Override
            public boolean visitFakeChild(@NotNull LLValue fakeChild, int fakeChildrenCount) {
                // A fake child stands in for its own children, so it is removed from the count and
                // its children are added instead; with numchild 3 and one fake child of 2 children
                // the result is 3 - 1 + 2 = 4.
                childrenCount[0]--;
                childrenCount[0] += fakeChildrenCount;
                return true;
            }
        })) {
            // The adjusted count is cached only when the class visit reports success; otherwise it
            // is recomputed on every call.
            var.putUserData(LLVALUE_CLASS_CHILDREN_COUNT_CACHE, childrenCount[0]);
        }
        return childrenCount[0];
    }

    // strips single quotes from a type name
    private static String fixType(@Nullable String type) {
        return type == null ? null : type.replace("'", "");
    }

    @Override
    @NotNull
    public LLValue evaluate(final long threadId, final int frameIndex, @NotNull final String expression,
                            @Nullable final DebuggerLanguage language) throws ExecutionException, DebuggerCommandException {
        // The language is converted before the command is queued, so an unsupported language fails
        // at once.
        final String debuggerLanguage = convertLanguage(language);
        final LLValue result = executeCommand(new EvaluationCommand<LLValue>(expression) {
            @Override
            public LLValue call() throws ExecutionException, DebuggerCommandException {
                return doEvaluate(threadId, frameIndex, expression, debuggerLanguage);
            }
        });
        return result;
    }

    @Override
    @NotNull
    public LLValue evaluate(@NotNull LLThread thread,
                            @NotNull LLFrame frame,
                            @NotNull String expression,
                            @Nullable DebuggerLanguage language) throws ExecutionException, DebuggerCommandException {

        // Goes through the delegate instead of the thread and frame index overload; the default
        // delegate is an empty anonymous implementation.
        LLValue result = myThreadFrameInfoDriverDelegate.evaluate(myBridge, thread, frame, expression, language);
        return result;
    }

    @Override
    @NotNull
    public List<LLInstruction> disassembleFunction(@NotNull final Address address, @NotNull final AddressRange fallbackRange)
            throws ExecutionException, DebuggerCommandException {
        final List<LLInstruction> instructions = executeCommand(() -> doDisassembleFunction(address, fallbackRange));
        return instructions;
    }

    @Override
    @NotNull
    public List<LLInstruction> disassemble(@NotNull final AddressRange range) throws ExecutionException, DebuggerCommandException {
        final List<LLInstruction> instructions = executeCommand(() -> doDisassembleRange(range));
        return instructions;
    }

    @NotNull
    protected ArrayList<LLInstruction> doDisassembleFunction(@NotNull Address address, @NotNull AddressRange fallbackRange)
            throws ExecutionException, DebuggerCommandException {

        // Precondition: the fallback range must contain the address being disassembled.
        assert fallbackRange.contains(address);

        Pair<Address, String> functionStart = doGetFunctionStart(address);
        if (functionStart == null) {
            // fallback address range is a worst-case disassembling approach
            ArrayList<LLInstruction> list = doDisassembleRange(fallbackRange);
            return list;
        }

        Address startAddress = functionStart.first;
        String functionName = functionStart.second;

        // address is too far from the function start

        if (address.minus(startAddress) > 64 * 1024) {
            ArrayList<LLInstruction> list = doDisassembleRange(fallbackRange);
            return list;
        }

        // disassembling over function range - we've got not a function

        Pair<Address, String> pastFunctionEnd = doGetFunctionStart(startAddress.plus(64 * 1024));

        // In that case only the part from the function start to the end of the fallback range is
        // disassembled, clipped to the fallback range.
        if (pastFunctionEnd != null && pastFunctionEnd.first.equals(startAddress)) {
            AddressRange startUntilFallbackEndRange = AddressUtil.addressRangeInclusive(startAddress, fallbackRange.getEndInclusive());
            ArrayList<LLInstruction> list = doDisassembleRange(fallbackRange.intersectWith(startUntilFallbackEndRange));
            return list;
        }

        // normal case

        return doDisassemble(startAddress.toString(), functionName);
    }

    @NotNull
    protected ArrayList<LLInstruction> doDisassembleRange(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
        // Produces GDB's "start,+length" form, so the range is given by its size and not by an end
        // address.
        return doDisassemble(format("%s,+%d", range.getStart(), range.getSize()), null);
    }

    @NotNull
    private ArrayList<LLInstruction> doDisassemble(@NotNull String disassembleAddressArg, @Nullable String functionName)
            throws ExecutionException, GDBCommandException {
        Response response = sendSilentRequestAndWaitForDone("disassemble /r %s", disassembleAddressArg);
        String[] outputLines = StringUtil.splitByLines(response.getOutput(), true);
        ArrayList<LLInstruction> result = new ArrayList<>(outputLines.length);
        for (String line : outputLines) {
            Matcher lineMatcher = INSTRUCTION_LINE.matcher(line);
            // Headers, trailer lines and anything else that is not an instruction line are
            // skipped.
            if (!lineMatcher.matches()) continue;

            LLInstruction instruction = parseInstruction(functionName, lineMatcher.group(1), lineMatcher.group(2), lineMatcher.group(3), lineMatcher.group(4));
            if (instruction != null) result.add(instruction);
        }
        return result;
    }

    @Nullable
    protected static LLInstruction parseInstruction(@Nullable String functionName,
                                                    @NotNull String addressString,
                                                    @Nullable String functionOffsetStr,
                                                    @NotNull String opcodes,
                                                    @NotNull String disassembly) {
        // Lines that report unreadable memory produce no instruction.
        if (CANNOT_ACCESS_MEMORY_AT_ADDRESS.matcher(disassembly).matches()) {
            return null;
        }

        String instruction = null;
        String comment = null;
        // An instruction shown as "(bad)" before any '#' comment is replaced below with a
        // placeholder that holds its raw opcodes.
        if (!BAD_INSTRUCTION_WITH_PREFIX_SUFFIX.matcher(disassembly).matches()) {
            instruction = disassembly;
        }

        Address address = Address.parseHexString(addressString);
        LLSymbolOffset functionOffset = functionOffsetStr == null ? null : LLSymbolOffset.parseAngleBrackets(functionOffsetStr, functionName);
        List<Byte> bytes = parseOpcodeBytes(opcodes);
        if (bytes == null) {
            CidrDebuggerLog.LOG.warn("Failed to parse opcodes '" + opcodes + "'");
            return null;
        }
        return LLInstruction.create(address, bytes, ObjectUtils.notNull(instruction, "/* BAD: " + opcodes + " */"), comment, functionOffset);
    }

    @Nullable
    private static List<Byte> parseOpcodeBytes(@NotNull String opcodes) {
        String hex = opcodes.replace(" ", "");
        // Opcodes must form whole bytes; "48 89 e" becomes "4889e", which has odd length and is
        // rejected.
        if (hex.length() % 2 != 0) return null;
        List<Byte> result = new ArrayList<>();
        int i = 0;
        while (i < hex.length()) {
            try {
                int b = Integer.parseUnsignedInt(hex.substring(i, i + 2), 16);
                if (!(0 <= b && b <= 0xff)) return null; // just to be sure in parseUnsignedInt
                result.add((byte)b);
                i += 2;
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        return result;
    }

    @Nullable
    protected Pair<Address, String> doGetFunctionStart(@NotNull Address address) throws ExecutionException, DebuggerCommandException {
        // Only one byte is disassembled, which is enough to get the function name and offset of
        // the instruction at that address.
        Response response = doDataDisassemble(AddressUtil.addressToRange(address, 1));
        if (response.getRecord().getType() == GDBResponse.ResultRecord.Type.error) return null;
        List<GDBTuple> asmInsns = (List<GDBTuple>)(List)response.getResultList().getRequiredTuple("asm_insns");
        if (asmInsns.isEmpty()) return null;
        GDBTuple insn = asmInsns.get(0);
        String funcName = insn.getString("func-name");
        Integer offset = insn.getInteger("offset", null);
        // Without both a function name and an offset the start cannot be derived.
        if (funcName == null || offset == null) return null;
        // The instruction address minus its offset in the function gives the start; address
        // 0x401010 at offset 0x10 gives 0x401000.
        Address functionStart = insn.getRequiredAddress("address").minus(offset);
        // A computed start of Address.NULL counts as no function.
        if (functionStart.equals(Address.NULL)) return null;
        return Pair.create(functionStart, funcName);
    }

    @NotNull
    private Response doDataDisassemble(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
        Response response = sendRequest("-data-disassemble -s %s -e %s -- 2", range.getStart(), AddressUtil.getEndCoerced(range))
                .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.error);
        return response;
    }

    @Override
    @NotNull
    public List<LLModule> getLoadedModules() throws ExecutionException, DebuggerCommandException {
        final Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();
        final List<LLModule> modules = ContainerUtil.map(sectionsMap.keySet(), LLModule::new);
        return modules;
    }

    @NotNull
    @Override
    public List<LLSection> getModuleSections(@NotNull final LLModule module) throws ExecutionException, DebuggerCommandException {
        final List<LLSection> sections = executeCommand(() -> {
            final Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();
            final List<LLSection> sections1 = sectionsMap.get(module.getPath());
            if (sections1 == null) throw new DebuggerCommandException("Unknown module '" + module + "'");
            return sections1;
        });
        return sections;
    }

    @NotNull
    protected Map<String, List<LLSection>> doGetSectionsMap() throws ExecutionException, GDBCommandException {
        // The sections map is built on the first call and then reused; nothing here clears it.
        if (mySectionsMap == null) {
            // GDB before version 11, or an unknown version, takes ALLOBJ; later versions take
            // -all-objects.
            String allObjectsFlag = myGdbVersion == null || myGdbVersion.lessThan(11) ? "ALLOBJ" : "-all-objects";
            final Response response = sendSilentRequestAndWaitForDone("%s",
                                                                      createConsoleCommand("maintenance info sections " + allObjectsFlag));
            mySectionsMap = doReadSectionsMap(response.getOutput());
        }
        return mySectionsMap;
    }

    @NotNull
    protected static Map<String, List<LLSection>> doReadSectionsMap(@NotNull String output) throws ExecutionException {
        Map<String, List<LLSection>> sectionsMap = new LinkedHashMap<>();
        List<LLSection> sections = null;
        for (String line : output.split("\n")) {
            Matcher headerMatcher = OBJECT_FILE_HEADER.matcher(line);
            if (headerMatcher.matches()) {
                String objectName = headerMatcher.group(1);
                if (objectName == null) {
                    objectName = headerMatcher.group(2);
                }
                sections = new ArrayList<>();
                // putIfAbsent keeps the first list for a repeated object name, so sections that
                // follow a duplicate header go into a list that is not in the map. The map stores
                // an unmodifiable view, which still sees sections added later.
                sectionsMap.putIfAbsent(objectName, Collections.unmodifiableList(sections));
            }
            else if (sections != null) {
                final Matcher matcher = SECTIONS_INFO.matcher(line);
                if (matcher.matches()) {
                    Address start = parseAddress(matcher.group(1));
                    Address end = parseAddress(matcher.group(2));
                    final String name = matcher.group(3);
                    final List<String> flags = StringUtil.split(matcher.group(4), " ");
                    // GDB prints section ranges as start->end with the end exclusive.
                    sections.add(new LLSection(name, flags, AddressUtil.addressRangeExclusive(start, end)));
                }
            }
        }
        return sectionsMap;
    }

    @NotNull
    @Override
    public List<LLMemoryHunk> dumpMemory(@NotNull final AddressRange range) throws ExecutionException, DebuggerCommandException {
        final List<LLMemoryHunk> hunks = executeCommand(() -> {
            Response response = sendRequestAndWaitForDone("-data-read-memory-bytes %s %d", range.getStart(), range.getSize());
            List<LLMemoryHunk> list = new ArrayList<>();
            for (Object o : response.getResultList().getRequiredTuple("memory")) {
                GDBTuple tuple = (GDBTuple)o;
                // The hunk begins at begin plus offset; a missing offset counts as 0.
                Address begin = tuple.getRequiredAddress("begin").plus(tuple.getInt("offset", 0));
                Address end = tuple.getRequiredAddress("end");
                AddressRange hunkRange = AddressUtil.addressRangeExclusive(begin, end);
                String contents = tuple.getRequiredString("contents");
                byte[] bytes = bytesFromString(contents);
                // Each hunk is checked against the size of the whole requested range, so a hunk of
                // any other size is logged and dropped.
                if (bytes.length != range.getSize()) {
                    CidrDebuggerLog.LOG.warn("Memory range of size " + range.getSize() + "; content size is " + bytes.length);
                    continue;
                }
                LLMemoryHunk hunk = new LLMemoryHunk(hunkRange, bytes);
                list.add(hunk);
            }
            return list;
        });
        return hunks;
    }

    private static byte[] bytesFromString(@NotNull String data) {
        // Two hex characters make one byte, so "4a" becomes 0x4a (74); a trailing odd character is
        // ignored.
        final byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)((Character.digit(data.charAt(2 * i), 16) << 4)
                              + Character.digit(data.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    private LLValue doEvaluate(final long threadId, final int frameIndex, final String expression, @Nullable String language)
            throws ExecutionException, DebuggerCommandException {
        // The language is switched only for this evaluation; if setting it fails, the exception is
        // thrown before the try block and no reset is sent.
        if (language != null) {
            sendRequestAndWaitForDone("-gdb-set language %s", language);
        }
        try (@SuppressWarnings("unused") CidrEventSpan ignored = new CidrEventSpan("debug", "doEvaluate", expression)) {
            GDBResponse.Record response = doCreateVar(expression, threadId, frameIndex);
            return doReadVariable(response.getResultList(), "", null);
        } finally {
            // The reset to auto runs in finally, so it also happens when the evaluation fails.
            if (language != null) {
                sendRequestAndWaitForDone("-gdb-set language auto");
            }
        }
    }

    @Nullable
    private static String convertLanguage(@Nullable DebuggerLanguage language) throws DebuggerCommandException {
        if (language == null) {
            return null;
        }
        else if (language instanceof StandardDebuggerLanguage) {
            // Any standard language not listed here falls through to the exception below.
            switch ((StandardDebuggerLanguage) language) {
                case C:
                    return "c";
                case C_PLUS_PLUS:
                    return "c++";
                case OBJC:
                    return "objective-c";
            }
        }
        // Both non-standard languages and unlisted standard ones end up here.
        throw new DebuggerCommandException(language + " is not supported by GDB");
    }

    @Override
    @NotNull
    public ShellCommandResult executeShellCommand(@NotNull String executable, @Nullable List<String> params,
                                                  @Nullable String workingDir, int timeoutSecs) throws ExecutionException {
        // This driver always refuses shell commands.
        throw new ExecutionException(GDBBundle.message("error.executing.shell.commands.not.implemented.yet"));
    }
}
