package com.jetbrains.cidr.execution.debugger.backend.gdb;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;

public class GDBDriver extends DebuggerDriver {

  // Builds and throws the exception for a failed @NotNull check: a null return value
  // gives an IllegalStateException, a null argument an IllegalArgumentException.
  private static void $$$reportNull$$$0(int index) {
    // Return-value checks name only the class and the method, so their format has two
    // placeholders. Argument checks put the parameter name in front, giving three.
    String format;
    // This list of return-value indices appears unchanged in the argCount, args[0], args[2] and
    // exception switches. An index added to or removed from one copy and not the others gets a
    // mismatched format, slot count and exception type.
    switch (index) {
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    // Return-value checks get two slots (class, method) and argument checks get three (parameter,
    // class, method), matching the number of %s in the chosen format. String.format ignores extra
    // arguments but throws MissingFormatArgumentException when one is missing. An index given the
    // argument format with only two slots would therefore fail while reporting.
    int argCount;
    switch (index) {
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        argCount = 2;
        break;
      default:
        argCount = 3;
        break;
    }
    // The next three switches fill the slots in the order parameter-or-class, class-or-method,
    // then method. Every switch has a default, so no slot within the array's length is left null.
    Object[] args = new Object[argCount];
    switch (index) {
      case 1:
        args[0] = "replacement";
        break;
      case 2:
      case 4:
        args[0] = "handler";
        break;
      case 3:
      case 5:
        args[0] = "starter";
        break;
      case 6:
        args[0] = "architectureType";
        break;
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        // Return-value checks put the class in slot 0 and the method name in slot 1. The class is
        // written with slashes, not dots, so index 7 reads
        // com/jetbrains/cidr/execution/debugger/backend/gdb/GDBDriver.getProcessHandler.
        args[0] = "com/jetbrains/cidr/execution/debugger/backend/gdb/GDBDriver";
        break;
      case 8:
      case 98:
        args[0] = "ids";
        break;
      case 9:
      case 39:
        args[0] = "file";
        break;
      case 10:
        args[0] = "state";
        break;
      case 12:
      case 247:
      case 248:
        args[0] = "s";
        break;
      case 15:
      case 16:
        args[0] = "message";
        break;
      case 17:
      case 18:
      case 19:
      case 20:
        args[0] = "setting";
        break;
      case 22:
        args[0] = "installer";
        break;
      case 23:
      case 265:
        args[0] = "name";
        break;
      case 24:
      case 27:
      case 30:
        args[0] = "coreFile";
        break;
      case 25:
      case 28:
        args[0] = "sourcePathMappings";
        break;
      case 29:
        args[0] = "execSearchPaths";
        break;
      case 31:
      case 34:
      case 56:
        args[0] = "connectionString";
        break;
      case 32:
      case 35:
      case 37:
        args[0] = "pathMappings";
        break;
      case 36:
      case 57:
        args[0] = "additionalCommands";
        break;
      case 38:
        args[0] = "line";
        break;
      case 40:
        args[0] = "targetCommandLine";
        break;
      case 41:
      case 66:
      case 70:
      case 86:
      case 268:
        args[0] = "path";
        break;
      case 43:
        args[0] = "wrapper";
        break;
      case 44:
      case 47:
      case 90:
      case 197:
      case 199:
      case 201:
      case 223:
      case 225:
      case 228:
      case 231:
      case 234:
      case 237:
        args[0] = "command";
        break;
      case 45:
        args[0] = "parameters";
        break;
      case 49:
        args[0] = "commandLine";
        break;
      case 51:
        args[0] = "parametersList";
        break;
      case 53:
        args[0] = "params";
        break;
      case 55:
        args[0] = "targetFileType";
        break;
      case 58:
        args[0] = "stderr";
        break;
      case 62:
      case 63:
      case 64:
      case 69:
      case 72:
      case 75:
      case 114:
      case 120:
      case 163:
      case 273:
      case 274:
      case 278:
      case 280:
        args[0] = "thread";
        break;
      case 65:
      case 251:
      case 254:
      case 271:
      case 272:
        args[0] = "stopPlace";
        break;
      case 67:
      case 73:
      case 88:
      case 92:
      case 167:
      case 172:
      case 184:
      case 221:
      case 277:
        args[0] = "address";
        break;
      case 68:
      case 91:
      case 93:
        args[0] = "location";
        break;
      case 76:
      case 81:
      case 127:
      case 129:
      case 130:
      case 132:
      case 152:
      case 154:
      case 157:
      case 257:
        args[0] = "value";
        break;
      case 77:
      case 79:
        args[0] = "from";
        break;
      case 78:
      case 80:
        args[0] = "to";
        break;
      case 82:
      case 260:
      case 261:
        args[0] = "expr";
        break;
      case 83:
        args[0] = "accessType";
        break;
      case 95:
        args[0] = "symBreakpoint";
        break;
      case 97:
        args[0] = "function";
        break;
      case 99:
      case 101:
        args[0] = "info";
        break;
      case 100:
      case 156:
        args[0] = "id";
        break;
      case 102:
      case 103:
      case 104:
        args[0] = "stopTuple";
        break;
      case 106:
      case 252:
      case 255:
        args[0] = "resultTuple";
        break;
      case 110:
        args[0] = "threadTuple";
        break;
      case 111:
        args[0] = "exclusiveThread";
        break;
      case 112:
        args[0] = "tid";
        break;
      case 118:
        args[0] = "frameTuple";
        break;
      case 119:
      case 121:
      case 164:
      case 279:
      case 281:
        args[0] = "frame";
        break;
      case 134:
      case 137:
      case 139:
      case 142:
      case 158:
      case 160:
        args[0] = "var";
        break;
      case 143:
        args[0] = "visitor";
        break;
      case 147:
      case 161:
      case 165:
        args[0] = "expression";
        break;
      case 149:
      case 155:
        args[0] = "varTuple";
        break;
      case 150:
        args[0] = "parentRef";
        break;
      case 159:
      case 195:
        args[0] = "data";
        break;
      case 168:
      case 173:
        args[0] = "fallbackRange";
        break;
      case 170:
      case 177:
      case 185:
      case 193:
        args[0] = "range";
        break;
      case 178:
        args[0] = "disassembleAddressArg";
        break;
      case 180:
        args[0] = "addressString";
        break;
      case 181:
      case 183:
        args[0] = "opcodes";
        break;
      case 182:
        args[0] = "disassembly";
        break;
      case 188:
        args[0] = "module";
        break;
      case 191:
      case 249:
      case 250:
        args[0] = "output";
        break;
      case 196:
        args[0] = "executable";
        break;
      case 205:
        args[0] = "completionPrefix";
        break;
      case 209:
        args[0] = "signalName";
        break;
      case 210:
        args[0] = "details";
        break;
      case 211:
      case 212:
      case 213:
      case 214:
      case 217:
        args[0] = "request";
        break;
      case 215:
        args[0] = "onThreadAndFrame";
        break;
      case 220:
        args[0] = "source";
        break;
      case 222:
        args[0] = "func";
        break;
      case 224:
      case 226:
      case 229:
      case 232:
      case 235:
      case 238:
        args[0] = "args";
        break;
      case 240:
        args[0] = "commandDisplayString";
        break;
      case 241:
        args[0] = "r";
        break;
      case 242:
        args[0] = "text";
        break;
      case 243:
        args[0] = "type";
        break;
      case 244:
        args[0] = "exitStatus";
        break;
      case 245:
        args[0] = "e";
        break;
      case 246:
        args[0] = "string";
        break;
      case 253:
      case 256:
        args[0] = "communication";
        break;
      case 264:
        args[0] = "frameAddr";
        break;
      case 270:
        args[0] = "driverDelegate";
        break;
      case 275:
        args[0] = "currentExclusiveThread";
        break;
      case 276:
        args[0] = "transition";
        break;
      case 282:
      case 283:
      case 285:
      case 298:
      case 300:
        args[0] = "registerNames";
        break;
      case 297:
      case 299:
        args[0] = "architecture";
        break;
      // Index 0 lands here, and so does any index that no case names, including negative ones or
      // ones above 302. Since the other switches also fall to their defaults, such an index is
      // reported as parameter 'regexp' of setMIOutputFilterInTests.
      default:
        args[0] = "regexp";
        break;
    }
    switch (index) {
      // Several return-value indices share a method name, such as 13 and 14 for shellQuote or 292
      // to 295 for computeArchitecture. Their messages come out identical, so the text names the
      // method but not which return point or overload produced the null.
      case 7:
        args[1] = "getProcessHandler";
        break;
      case 11:
        args[1] = "getInterruptSignalName";
        break;
      case 13:
      case 14:
        args[1] = "shellQuote";
        break;
      case 21:
        args[1] = "gdbShow";
        break;
      case 26:
        args[1] = "loadCoreDump";
        break;
      case 33:
        args[1] = "loadForRemote";
        break;
      case 42:
        args[1] = "createDupFdCall";
        break;
      case 46:
        args[1] = "getShellWrapper";
        break;
      case 48:
      case 50:
        args[1] = "getShellCommandLineString";
        break;
      case 52:
        args[1] = "getInferiorArgs";
        break;
      case 54:
        args[1] = "quoteParametersForIORedirectionOnWindows";
        break;
      case 59:
        args[1] = "extractErrorLinesFromOutput";
        break;
      case 60:
        args[1] = "listVarObjects";
        break;
      case 61:
        args[1] = "getLastStopThread";
        break;
      case 71:
        args[1] = "jumpToLine";
        break;
      case 74:
        args[1] = "jumpToAddress";
        break;
      case 84:
        args[1] = "addWatchpoint";
        break;
      case 85:
        args[1] = "doGetWatchpointExpression";
        break;
      case 87:
        args[1] = "addBreakpoint";
        break;
      case 89:
        args[1] = "addAddressBreakpoint";
        break;
      case 94:
        args[1] = "doGdbBreakInsert";
        break;
      case 96:
        args[1] = "addSymbolicBreakpoint";
        break;
      case 105:
        args[1] = "doReadStopPlaceAsync";
        break;
      case 107:
        args[1] = "doReadSelectedFrameChangedAsync";
        break;
      case 108:
        args[1] = "getThreads";
        break;
      case 109:
        args[1] = "doGetThreads";
        break;
      case 113:
        args[1] = "extractThreadId";
        break;
      case 115:
        args[1] = "getFrames";
        break;
      case 116:
      case 117:
        args[1] = "doGetFrames";
        break;
      case 122:
      case 123:
        args[1] = "getVariables";
        break;
      case 124:
        args[1] = "doGetFrameAddr";
        break;
      case 125:
        args[1] = "doGetFrameVariables";
        break;
      case 126:
        args[1] = "doLoadFrameVariable";
        break;
      case 128:
        args[1] = "getData";
        break;
      case 131:
        args[1] = "getVariableID";
        break;
      case 133:
        args[1] = "getVariableChildren";
        break;
      case 135:
      case 136:
        args[1] = "doGetVariableChildren";
        break;
      case 138:
        args[1] = "doGetPlainVariableChildren";
        break;
      case 140:
      case 141:
        args[1] = "doListChildren";
        break;
      case 144:
      case 145:
        args[1] = "doGetRegisterChildren";
        break;
      case 146:
        args[1] = "doGetMapChildren";
        break;
      case 148:
        args[1] = "doCreateVar";
        break;
      case 151:
        args[1] = "doReadVariable";
        break;
      case 153:
        args[1] = "doLoadVariableStatic";
        break;
      case 162:
      case 166:
        args[1] = "evaluate";
        break;
      case 169:
        args[1] = "disassembleFunction";
        break;
      case 171:
        args[1] = "disassemble";
        break;
      case 174:
      case 175:
      case 176:
        args[1] = "doDisassembleFunction";
        break;
      case 179:
        args[1] = "doDisassemble";
        break;
      case 186:
        args[1] = "doDataDisassemble";
        break;
      case 187:
        args[1] = "getLoadedModules";
        break;
      case 189:
        args[1] = "getModuleSections";
        break;
      case 190:
        args[1] = "doGetSectionsMap";
        break;
      case 192:
        args[1] = "doReadSectionsMap";
        break;
      case 194:
        args[1] = "dumpMemory";
        break;
      case 198:
      case 200:
        args[1] = "executeInterpreterCommand";
        break;
      case 202:
      case 203:
      case 204:
        args[1] = "completeConsoleCommand";
        break;
      case 206:
      case 207:
      case 208:
        args[1] = "doCompleteConsoleCommand";
        break;
      case 216:
        args[1] = "createConsoleCommand";
        break;
      case 218:
        args[1] = "createMI2Command";
        break;
      case 219:
        args[1] = "onStoppedThreadAndFrame";
        break;
      case 227:
        args[1] = "sendRequest";
        break;
      case 230:
        args[1] = "sendRequestAndWaitForDone";
        break;
      case 233:
        args[1] = "sendRequestAndWaitForRunning";
        break;
      case 236:
        args[1] = "sendSilentRequest";
        break;
      case 239:
        args[1] = "sendSilentRequestAndWaitForDone";
        break;
      case 258:
        args[1] = "getDescriptionFromValue";
        break;
      case 259:
        args[1] = "doListFrameVariables";
        break;
      case 262:
      case 263:
        args[1] = "escapeVariadicArgIfNeeded";
        break;
      case 266:
        args[1] = "makeFVKey";
        break;
      case 267:
        args[1] = "getHostMachine";
        break;
      case 269:
        args[1] = "toEnvPath";
        break;
      case 284:
        args[1] = "getRegisters";
        break;
      case 286:
      case 287:
      case 288:
        args[1] = "doGetRegisters";
        break;
      case 289:
        args[1] = "getRegisterSets";
        break;
      case 290:
      case 291:
        args[1] = "getArchInfo";
        break;
      case 292:
      case 293:
      case 294:
      case 295:
        args[1] = "computeArchitecture";
        break;
      case 296:
        args[1] = "computeRegisterNames";
        break;
      case 301:
      case 302:
        args[1] = "getInternalGdbRegisterSets";
        break;
      // Argument checks put the class in slot 1 and the method in slot 2, one place later than
      // return-value checks, because the parameter name takes slot 0. Index 1, for example, is
      // listed in no later switch and reads "Argument for @NotNull parameter 'replacement' of
      // com/jetbrains/cidr/execution/debugger/backend/gdb/GDBDriver.setMIOutputFilterInTests must
      // not be null".
      default:
        args[1] = "com/jetbrains/cidr/execution/debugger/backend/gdb/GDBDriver";
        break;
    }
    switch (index) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        // Indices 2 to 6 are constructor parameters, so the method name is <init>. Indices 2 and 4
        // both name 'handler', and 3 and 5 both name 'starter', so the message alone does not show
        // which constructor the null reached.
        args[2] = "<init>";
        break;
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        // Return-value indices must break here without touching args[2], because their array has
        // only two slots. Writing a third would throw ArrayIndexOutOfBoundsException in place of
        // the intended error.
        break;
      case 8:
        args[2] = "removeWatchpoint";
        break;
      case 9:
        args[2] = "addSymbolsFile";
        break;
      case 10:
        args[2] = "setState";
        break;
      case 12:
        args[2] = "shellQuote";
        break;
      case 15:
      case 16:
        args[2] = "warnUser";
        break;
      case 17:
      case 18:
      case 19:
        args[2] = "gdbSet";
        break;
      case 20:
        args[2] = "gdbShow";
        break;
      case 22:
        args[2] = "loadForLaunch";
        break;
      case 23:
        args[2] = "loadForAttach";
        break;
      case 24:
      case 25:
      case 27:
      case 28:
      case 29:
        args[2] = "loadCoreDump";
        break;
      case 30:
        args[2] = "targetSelectCore";
        break;
      case 31:
      case 32:
      case 34:
      case 35:
      case 36:
        args[2] = "loadForRemote";
        break;
      case 37:
        args[2] = "doAddPathMapping";
        break;
      case 38:
        args[2] = "tryLoadIndirectSymbols";
        break;
      case 39:
        args[2] = "doLoadExecutable";
        break;
      case 40:
        args[2] = "launch";
        break;
      case 41:
        args[2] = "createDupFdCall";
        break;
      case 43:
        args[2] = "doWrapExec";
        break;
      case 44:
      case 45:
        args[2] = "getShellWrapper";
        break;
      case 47:
      case 49:
        args[2] = "getShellCommandLineString";
        break;
      case 51:
        args[2] = "getInferiorArgs";
        break;
      case 53:
        args[2] = "quoteParametersForIORedirectionOnWindows";
        break;
      case 55:
        args[2] = "doSelectWinbreakBinary";
        break;
      case 56:
      case 57:
        args[2] = "connectTo";
        break;
      case 58:
        args[2] = "extractErrorLinesFromOutput";
        break;
      case 62:
        args[2] = "stepInto";
        break;
      case 63:
        args[2] = "stepOver";
        break;
      case 64:
        args[2] = "stepOut";
        break;
      case 65:
        args[2] = "asyncStepOutUntilFrameWithDebugInfo";
        break;
      case 66:
      case 67:
      case 68:
        args[2] = "runTo";
        break;
      case 69:
      case 70:
        args[2] = "jumpToLine";
        break;
      case 72:
      case 73:
        args[2] = "jumpToAddress";
        break;
      case 75:
      case 76:
        args[2] = "doJumpToAddress";
        break;
      case 77:
      case 78:
        args[2] = "addPathMapping";
        break;
      case 79:
      case 80:
        args[2] = "addForcedFileMapping";
        break;
      case 81:
      case 82:
      case 83:
        args[2] = "addWatchpoint";
        break;
      case 86:
        args[2] = "addBreakpoint";
        break;
      case 88:
        args[2] = "addAddressBreakpoint";
        break;
      case 90:
        args[2] = "interruptAndExecuteConsole";
        break;
      case 91:
        args[2] = "doInsertBreakpoint";
        break;
      case 92:
        args[2] = "doInsertAddressBreakpoint";
        break;
      case 93:
        args[2] = "doGdbBreakInsert";
        break;
      case 95:
        args[2] = "addSymbolicBreakpoint";
        break;
      case 97:
        args[2] = "doInsertSymbolicBreakpoint";
        break;
      case 98:
        args[2] = "removeCodepoints";
        break;
      case 99:
      case 100:
        args[2] = "readBreakpointLocation";
        break;
      case 101:
        args[2] = "readBreakpoint";
        break;
      case 102:
        args[2] = "doReadStopPlace";
        break;
      case 103:
        args[2] = "doReadReturnValue";
        break;
      case 104:
        args[2] = "doReadStopPlaceAsync";
        break;
      case 106:
        args[2] = "doReadSelectedFrameChangedAsync";
        break;
      case 110:
      case 111:
        args[2] = "doReadThreadInfo";
        break;
      case 112:
        args[2] = "extractThreadId";
        break;
      case 114:
        args[2] = "getFrames";
        break;
      case 118:
        args[2] = "doReadFrame";
        break;
      case 119:
        args[2] = "isIndirectSymbolFrame";
        break;
      case 120:
      case 121:
        args[2] = "getVariables";
        break;
      case 127:
        args[2] = "getData";
        break;
      case 129:
        args[2] = "getDescription";
        break;
      case 130:
        args[2] = "getVariableID";
        break;
      case 132:
        args[2] = "getVariableChildren";
        break;
      case 134:
        args[2] = "doGetVariableChildren";
        break;
      case 137:
        args[2] = "doGetPlainVariableChildren";
        break;
      case 139:
        args[2] = "doListChildren";
        break;
      case 142:
      case 143:
        args[2] = "doVisitCppClassChildren";
        break;
      case 147:
        args[2] = "doCreateVar";
        break;
      case 149:
      case 150:
        args[2] = "doReadVariable";
        break;
      case 152:
        args[2] = "doLoadVariableStatic";
        break;
      case 154:
        args[2] = "doLoadVariable";
        break;
      case 155:
      case 156:
      case 157:
        args[2] = "doReadLoadedData";
        break;
      case 158:
      case 159:
        args[2] = "doUpdateLoadedData";
        break;
      case 160:
        args[2] = "getChildrenCount";
        break;
      case 161:
      case 163:
      case 164:
      case 165:
        args[2] = "evaluate";
        break;
      case 167:
      case 168:
        args[2] = "disassembleFunction";
        break;
      case 170:
        args[2] = "disassemble";
        break;
      case 172:
      case 173:
        args[2] = "doDisassembleFunction";
        break;
      case 177:
        args[2] = "doDisassembleRange";
        break;
      case 178:
        args[2] = "doDisassemble";
        break;
      case 180:
      case 181:
      case 182:
        args[2] = "parseInstruction";
        break;
      case 183:
        args[2] = "parseOpcodeBytes";
        break;
      case 184:
        args[2] = "doGetFunctionStart";
        break;
      case 185:
        args[2] = "doDataDisassemble";
        break;
      case 188:
        args[2] = "getModuleSections";
        break;
      case 191:
        args[2] = "doReadSectionsMap";
        break;
      case 193:
        args[2] = "dumpMemory";
        break;
      case 195:
        args[2] = "bytesFromString";
        break;
      case 196:
        args[2] = "executeShellCommand";
        break;
      case 197:
      case 199:
        args[2] = "executeInterpreterCommand";
        break;
      case 201:
        args[2] = "completeConsoleCommand";
        break;
      case 205:
        args[2] = "doCompleteConsoleCommand";
        break;
      case 209:
        args[2] = "handleSignal";
        break;
      case 210:
        args[2] = "cancelSymbolsDownload";
        break;
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
        args[2] = "createConsoleCommand";
        break;
      case 217:
        args[2] = "createMI2Command";
        break;
      case 220:
        args[2] = "atSourceLine";
        break;
      case 221:
        args[2] = "atAddress";
        break;
      case 222:
        args[2] = "atFunction";
        break;
      case 223:
      case 224:
        args[2] = "buildRequest";
        break;
      case 225:
      case 226:
        args[2] = "sendRequest";
        break;
      case 228:
      case 229:
        args[2] = "sendRequestAndWaitForDone";
        break;
      case 231:
      case 232:
        args[2] = "sendRequestAndWaitForRunning";
        break;
      case 234:
      case 235:
        args[2] = "sendSilentRequest";
        break;
      case 237:
      case 238:
        args[2] = "sendSilentRequestAndWaitForDone";
        break;
      case 240:
      case 241:
        args[2] = "sendRequestOrSpecialCommunication";
        break;
      case 242:
      case 243:
        args[2] = "handleDebuggerOutput";
        break;
      case 244:
        args[2] = "handleTargetTerminated";
        break;
      case 245:
      case 246:
        args[2] = "messageContains";
        break;
      case 247:
      case 248:
        args[2] = "waitForSemaphore";
        break;
      case 249:
        args[2] = "processResponse";
        break;
      case 250:
        args[2] = "doProcessResponse";
        break;
      case 251:
      case 252:
      case 253:
        args[2] = "doProcessAsyncStopPlace";
        break;
      case 254:
      case 255:
      case 256:
        args[2] = "processBreakpointHit";
        break;
      case 257:
        args[2] = "getDescriptionFromValue";
        break;
      case 260:
        args[2] = "doGetExpressionType";
        break;
      case 261:
        args[2] = "escapeVariadicArgIfNeeded";
        break;
      case 264:
      case 265:
        args[2] = "makeFVKey";
        break;
      case 268:
        args[2] = "toEnvPath";
        break;
      case 270:
        args[2] = "setThreadFrameInfoDriverDelegate";
        break;
      case 271:
        args[2] = "initSupportsFreezeOtherThreads";
        break;
      case 272:
        args[2] = "checkSupportsFreezeOtherThreads";
        break;
      case 273:
        args[2] = "freezeOtherThreads";
        break;
      case 274:
        args[2] = "unfreezeAllThreads";
        break;
      case 275:
      case 276:
        args[2] = "updateExclusiveThread";
        break;
      case 277:
        args[2] = "writeMemory";
        break;
      case 278:
      case 279:
      case 280:
      case 281:
      case 282:
      case 283:
        args[2] = "getRegisters";
        break;
      case 285:
        args[2] = "doGetRegisters";
        break;
      case 297:
      case 298:
        args[2] = "computeRegisterSets";
        break;
      case 299:
      case 300:
        args[2] = "getUserFriendlyRegisterSets";
        break;
      // Index 0 reaches this default and names setMIOutputFilterInTests, the same method as index
      // 1. Any index that is neither listed in this switch nor in the return-value set is also
      // attributed to this method.
      default:
        args[2] = "setMIOutputFilterInTests";
        break;
    }
    // For index 7 this gives "@NotNull method
    // com/jetbrains/cidr/execution/debugger/backend/gdb/GDBDriver.getProcessHandler must not
    // return null". For index 12 it gives "Argument for @NotNull parameter 's' of
    // com/jetbrains/cidr/execution/debugger/backend/gdb/GDBDriver.shellQuote must not be null".
    String errorMessage = String.format(format, args);
    RuntimeException throwable;
    // The exception type uses the same split as the format switch, so an unknown index also yields
    // IllegalArgumentException.
    switch (index) {
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        throwable = new IllegalStateException(errorMessage);
        break;
      default:
        throwable = new IllegalArgumentException(errorMessage);
        break;
    }
    // Every path ends in this throw, so the method never returns normally.
    throw throwable;
  }
}
