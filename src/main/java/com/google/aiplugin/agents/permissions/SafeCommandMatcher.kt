/*
 * Decides whether one shell command segment may run without asking the user. It tokenizes the
 * segment, recognizes a fixed set of read-only tools for each shell dialect, and checks every file
 * those tools would touch against the file permissions already granted. The entry point
 * isSafeOrAllowedByExistingPermissions rejects special shell characters and sensitive variable
 * assignments, normalizes the command name, and dispatches to a POSIX or a Windows matcher. Both
 * matchers first try isAlwaysSafeCommand and matchCommonTools. Each per-tool parser validates
 * flags through a FlagSpec constant and collects target files into a list; it returns a
 * MatchResult to stop early, or null to let finishMatch ask the permission checker about each file
 * and build the rationale. pipingContext carries files produced by an earlier pipeline stage; env,
 * time and xargs re-enter the entry point with a rebuilt command string.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.ExecutePermission.MatchResult
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import java.io.File

/**
 * Holds no mutable state: every FlagSpec and set below is built once and shared, and each match
 * call keeps its working data in locals.
 */
object SafeCommandMatcher {

  // Common Flag Specs
  val LS_SPEC = FlagSpec(
    safeShortFlags = "1abcdfghiklmnopqrstuvwxABCDFGHIJLNOQRSTUWXZeE",
    safeLongFlags = setOf("color", "recursive", "all", "almost-all", "human-readable", "directory"),
    isWindowsFormat = true
  )
  val CAT_SPEC = FlagSpec(
    safeShortFlags = "beEnstTv",
    isWindowsFormat = true
  )
  val DD_SPEC = FlagSpec(
    safeLongFlags = setOf("help", "version")
  )
  /**
   * Used for every listing alias under PowerShell. parsePathsFromArgs handles -Path and
   * -LiteralPath itself before consulting the spec, so their values become checked paths. Values
   * of the other required-parameter flags, such as -Filter, are skipped and never resolved.
   */
  val PS_LS_SPEC = FlagSpec(
    safeLongFlags = setOf("recurse", "force", "name", "file", "directory", "attributes"),
    requiredParamLongFlags = setOf("filter", "include", "exclude", "path", "literalpath", "depth"),
    preserveCase = true,
    caseSensitive = false,
    isWindowsFormat = true
  )
  /**
   * Applies to cat, type, gc and Get-Content under PowerShell. As with PS_LS_SPEC, path parameters
   * are pulled out by parsePathsFromArgs, while -Encoding, -Tail and the others only consume their
   * value.
   */
  val PS_CONTENT_SPEC = FlagSpec(
    safeLongFlags = setOf("raw", "force", "stream", "wait"),
    requiredParamLongFlags = setOf(
      "path",
      "literalpath",
      "totalcount",
      "head",
      "tail",
      "encoding",
      "delimiter"
    ),
    preserveCase = true,
    caseSensitive = false,
    isWindowsFormat = true
  )
  /**
   * head forwards piped files when it reads standard input; here n is both a safe letter and one
   * that takes a value, so `-n 20` consumes the 20 instead of treating it as a path.
   */
  val HEAD_SPEC = FlagSpec(
    safeShortFlags = "nqv",
    parameterized = "n",
    safeLongFlags = setOf("lines", "quiet", "silent"),
    requiredParamLongFlags = setOf("lines", "bytes"),
    allowNumericFlags = true,
    isWindowsFormat = true
  )
  /**
   * Used by tail; n and c consume a value, so in `tail -n 5 log.txt` only log.txt becomes a file
   * to check.
   */
  val TAIL_SPEC = FlagSpec(
    safeShortFlags = "fnqv",
    parameterized = "nc",
    safeLongFlags = setOf("follow", "quiet", "silent"),
    requiredParamLongFlags = setOf("lines", "bytes", "pid", "sleep-interval"),
    allowNumericFlags = true,
    isWindowsFormat = true
  )
  val WC_SPEC = FlagSpec(
    safeShortFlags = "clmwL",
    safeLongFlags = setOf("bytes", "chars", "lines", "words", "max-line-length"),
    isWindowsFormat = true
  )
  val SORT_SPEC = FlagSpec(
    safeShortFlags = "bcCdfghiMmnrRszuV",
    safeLongFlags = setOf(
      "ignore-leading-blanks", "dictionary-order", "ignore-case", "general-numeric-sort",
      "ignore-nonprinting", "numeric-sort", "reverse", "unique", "version-sort"
    ),
    isWindowsFormat = true
  )
  /**
   * uniq is also limited to one path by its branch, because a second positional argument would
   * name an output file.
   */
  val UNIQ_SPEC = FlagSpec(
    safeShortFlags = "cduifsw",
    parameterized = "fsw",
    safeLongFlags = setOf("count", "repeated", "all-repeated", "unique", "ignore-case"),
    requiredParamLongFlags = setOf("skip-fields", "skip-chars", "check-chars"),
    isWindowsFormat = true
  )
  /**
   * diff must end up with exactly two paths. Every letter in parameterized takes a value, so for
   * example a label after -L is not counted as one of the two paths.
   */
  val DIFF_SPEC = FlagSpec(
    safeShortFlags = "abBdeflnNpPqrRsStTuvwWy",
    parameterized = "CDFILSUWxX",
    safeLongFlags = setOf(
      "brief", "report-identical-files", "ed", "rcs", "side-by-side", "unified",
      "ignore-case", "ignore-tab-expansion", "ignore-trailing-space", "ignore-space-change",
      "ignore-all-space", "ignore-blank-lines", "recursive", "new-file",
      "unidirectional-new-file", "minimal", "expand-tabs", "initial-tab"
    ),
    requiredParamLongFlags = setOf(
      "context", "ifdef", "ignore-matching-lines", "label", "starting-file",
      "width", "exclude", "exclude-from"
    ),
    isWindowsFormat = true
  )

  val STAT_SPEC = FlagSpec(
    safeShortFlags = "Lftc",
    parameterized = "c",
    safeLongFlags = setOf("dereference", "file-system", "terse"),
    requiredParamLongFlags = setOf("format", "printf"),
    isWindowsFormat = true
  )

  val FILE_SPEC = FlagSpec(
    safeShortFlags = "bchikLNPrz",
    safeLongFlags = setOf(
      "checking-printout", "help", "mime", "mime-type", "mime-encoding",
      "no-dereference", "no-pad", "preserve-date", "raw", "version"
    ),
    isWindowsFormat = true
  )

  val READLINK_SPEC = FlagSpec(
    safeShortFlags = "fnv",
    safeLongFlags = setOf(
      "canonicalize", "canonicalize-existing", "canonicalize-missing",
      "no-newline", "quiet", "silent", "verbose"
    ),
    isWindowsFormat = true
  )

  /**
   * Entries are find primaries written without their leading dash. A value consumed by a
   * required-parameter primary, such as the pattern after -name, is skipped rather than treated as
   * a start path. Every other non-flag token is resolved and needs LIST permission.
   */
  val FIND_SPEC = FlagSpec(
    safeLongFlags = setOf(
      "L", "P", "H", "prune", "print", "print0", "o", "or", "a", "and", "not"
    ),
    requiredParamLongFlags = setOf(
      "name", "iname", "path", "ipath", "type", "mtime", "atime", "ctime", "size",
      "maxdepth", "mindepth"
    ),
    preserveCase = true
  )

  /**
   * mdfind is parsed by its own loop, which reads -onlyin directly and uses this spec only for the
   * remaining flags.
   */
  val MDFIND_SPEC = FlagSpec(
    safeShortFlags = "0",
    safeLongFlags = setOf("live", "interpret"),
    requiredParamLongFlags = setOf("onlyin", "name", "attr"),
    preserveCase = true
  )

  val GREP_SPEC = FlagSpec(
    safeShortFlags = "abcdEFGHhiLlnoPqrRsvwxy",
    parameterized = "ABCmde",
    safeLongFlags = setOf(
      "count", "fixed-strings", "basic-regexp", "extended-regexp", "perl-regexp",
      "ignore-case", "line-number", "no-filename", "only-matching", "quiet",
      "recursive", "text", "word-regexp"
    ),
    requiredParamLongFlags = setOf(
      "after-context", "before-context", "context", "max-count", "regexp", "include",
      "exclude", "exclude-dir"
    ),
    allowNumericFlags = true,
    isWindowsFormat = true
  )

  /**
   * Only -n goes through this spec: parseSed handles -e and --expression, and accepts only --quiet
   * or --silent among long flags, before any token reaches it.
   */
  val SED_SPEC = FlagSpec(
    safeShortFlags = "n",
    safeLongFlags = setOf("quiet", "silent"),
    isWindowsFormat = true
  )

  /**
   * cut's b, c, f and d consume their list or delimiter value, so only the remaining tokens become
   * files.
   */
  private val CUT_SPEC = FlagSpec(
    safeShortFlags = "bcfdsn",
    parameterized = "bcfd",
    isWindowsFormat = true
  )

  /**
   * F and v take a value, so a field separator or a variable assignment is not mistaken for the
   * awk script.
   */
  private val AWK_SPEC = FlagSpec(
    safeShortFlags = "Fv",
    parameterized = "Fv",
    isWindowsFormat = true
  )

  /**
   * parseUnzip requires at least one of l, v, t or p, or a -Z flag, so extracting an archive is
   * not approved.
   */
  val UNZIP_SPEC = FlagSpec(
    safeShortFlags = "lvtpq",
    parameterized = "Z"
  )

  /**
   * parseTar requires list mode and reads the archive name from f or --file; a bundle containing
   * c, x, u, r, A or C is rejected only in the dashless form.
   */
  val TAR_SPEC = FlagSpec(
    safeShortFlags = "tjzv",
    parameterized = "f",
    safeLongFlags = setOf("list", "gzip", "bzip2", "verbose"),
    requiredParamLongFlags = setOf("file"),
    isWindowsFormat = true
  )

  val GIT_BLAME_SPEC = FlagSpec(
    safeShortFlags = "cltewMCfnp",
    parameterized = "L",
    safeLongFlags = setOf(
      "incremental", "porcelain", "line-porcelain", "reverse", "root",
      "show-stats", "show-name", "show-number", "show-email"
    ),
    requiredParamLongFlags = setOf("since")
  )

  val GIT_HELP_SPEC = FlagSpec(
    safeShortFlags = "aiwmg",
    safeLongFlags = setOf("all", "guides", "info", "man", "web")
  )

  val GIT_LOG_SPEC = FlagSpec(
    safeShortFlags = "npi",
    parameterized = "n",
    safeLongFlags = setOf(
      "oneline", "graph", "decorate", "patch", "stat", "name-only", "name-status",
      "follow", "all", "fixed-strings", "basic-regexp", "extended-regexp",
      "perl-regexp", "regexp-ignore-case"
    ),
    requiredParamLongFlags = setOf(
      "max-count", "skip", "since", "after", "until", "before", "author", "committer",
      "grep", "format", "pretty"
    ),
    allowNumericFlags = true
  )

  val GIT_SHORTLOG_SPEC = FlagSpec(
    safeShortFlags = "nsew",
    safeLongFlags = setOf("numbered", "summary", "email", "format", "committer", "all"),
    requiredParamLongFlags = setOf("format", "group"),
    allowNumericFlags = true
  )

  val GIT_SHOW_SPEC = FlagSpec(
    safeShortFlags = "ps",
    safeLongFlags = setOf("summary", "stat", "patch", "oneline", "name-only", "name-status"),
    requiredParamLongFlags = setOf("format", "pretty")
  )

  val GIT_STATUS_SPEC = FlagSpec(
    safeShortFlags = "sbvu",
    safeLongFlags = setOf(
      "short", "branch", "porcelain", "long", "verbose", "untracked-files",
      "ignored", "no-renames"
    ),
    requiredParamLongFlags = setOf("untracked-files", "ignore-submodules")
  )

  val GIT_DIFF_SPEC = FlagSpec(
    safeShortFlags = "pwsR",
    safeLongFlags = setOf(
      "stat", "name-only", "name-status", "summary", "patch", "no-index",
      "cached", "staged", "binary", "text", "ignore-all-space", "ignore-space-change",
      "ignore-blank-lines", "recursive"
    )
  )

  val GIT_GREP_SPEC = FlagSpec(
    safeShortFlags = "nhiIwcLlGHPvVwz",
    parameterized = "AnBCEe",
    safeLongFlags = setOf(
      "line-number", "column", "ignore-case", "word-regexp", "fixed-strings",
      "basic-regexp", "extended-regexp", "perl-regexp", "full-name", "recursive",
      "no-recursive", "text", "quiet"
    )
  )

  val GIT_LS_FILES_SPEC = FlagSpec(
    safeShortFlags = "cdmostuz",
    safeLongFlags = setOf(
      "cached", "deleted", "modified", "others", "staged", "unmerged", "killed",
      "ignored", "stage", "untracked", "exclude-standard"
    )
  )

  val GIT_LS_TREE_SPEC = FlagSpec(
    safeShortFlags = "drtzl",
    safeLongFlags = setOf("recursive", "name-only", "name-status", "long", "full-name", "full-tree")
  )

  val GIT_MERGE_TREE_SPEC = FlagSpec(
    safeLongFlags = setOf(
      "real-renames", "no-messages", "name-only", "write-tree", "trivial-merge"
    )
  )

  val GIT_REV_LIST_SPEC = FlagSpec(
    safeShortFlags = "n",
    parameterized = "n",
    safeLongFlags = setOf(
      "header", "parents", "children", "timestamp", "bisect", "all", "branches",
      "tags", "remotes", "objects", "objects-edge", "unpacked", "reversed", "count"
    ),
    requiredParamLongFlags = setOf(
      "max-count", "skip", "since", "after", "until", "before", "author", "committer",
      "grep"
    ),
    allowNumericFlags = true
  )

  val GIT_REV_PARSE_SPEC = FlagSpec(
    safeShortFlags = "q",
    safeLongFlags = setOf(
      "show-toplevel", "show-cdup", "show-prefix", "is-inside-work-tree",
      "is-inside-git-dir", "is-bare-repository", "is-shallow-repository",
      "git-dir", "absolute-git-dir", "verify", "short", "quiet", "abbrev-ref", "symbolic-full-name"
    ),
    isWindowsFormat = true
  )

  /**
   * parseGit refuses --git-dir, --work-tree and config (-c) flags before consulting this spec, and
   * reads the -C directory itself, so in practice this spec mostly decides how many tokens each
   * remaining global flag consumes.
   */
  val GIT_GLOBAL_FLAG_SPEC = FlagSpec(
    safeShortFlags = "pP",
    parameterized = "Cc",
    safeLongFlags = setOf(
      "paginate", "no-pager", "no-replace-objects", "bare",
      "version", "help", "html-path", "man-path", "info-path"
    ),
    requiredParamLongFlags = setOf("git-dir", "work-tree", "namespace", "super-prefix")
  )

  private val JQ_SPEC = FlagSpec(
    safeShortFlags = "nRs rcaS CMhjV eL f",
    parameterized = "L f",
    safeLongFlags = setOf(
      "null-input", "raw-input", "slurp", "compact-output", "raw-output", "raw-output0",
      "join-output", "ascii-output", "sort-keys", "color-output", "monochrome-output",
      "tab", "unbuffered", "stream", "stream-errors", "seq", "exit-status",
      "version", "help", "build-configuration"
    ),
    requiredParamLongFlags = setOf("indent", "from-file", "L"),
    isWindowsFormat = true
  )

  /**
   * parseAdb skips leading global flags with this spec; a flag it rejects ends the adb match with
   * null.
   */
  val ADB_GLOBAL_FLAG_SPEC = FlagSpec(
    safeShortFlags = "ade",
    parameterized = "stHPLp",
    safeLongFlags = setOf("exit-on-write-error"),
    requiredParamLongFlags = setOf("one-device")
  )

  /**
   * matchXargs uses this spec to find where the nested command starts; value flags such as -n or
   * -P consume their argument.
   */
  val XARGS_SPEC = FlagSpec(
    safeShortFlags = "0rtx",
    parameterized = "aEILnPs",
    safeLongFlags = setOf("null", "no-run-if-empty", "verbose", "exit", "open-tty"),
    requiredParamLongFlags = setOf("eof", "replace", "max-lines", "max-args", "max-procs", "max-chars", "arg-file", "delimiter"),
    isWindowsFormat = true
  )

  /**
   * -C and --chdir pass this spec but are refused afterwards in the env branch, because they
   * change the directory the nested command runs in.
   */
  val ENV_SPEC = FlagSpec(
    safeShortFlags = "i",
    parameterized = "uC",
    safeLongFlags = setOf("ignore-environment", "null"),
    requiredParamLongFlags = setOf("unset", "chdir"),
    isWindowsFormat = true
  )

  /**
   * parseDate also requires every remaining non-flag argument to start with +, so only format
   * strings are allowed and a date to set is not.
   */
  val DATE_SPEC = FlagSpec(
    safeShortFlags = "udRj",
    parameterized = "d",
    safeLongFlags = setOf("date", "utc", "universal", "rfc-2822", "rfc-3339", "help", "version"),
    requiredParamLongFlags = setOf("date", "rfc-3339"),
    isWindowsFormat = true
  )

  val PS_DATE_SPEC = FlagSpec(
    safeLongFlags = setOf("displayhint"),
    requiredParamLongFlags = setOf(
      "date", "year", "month", "day", "hour", "minute", "second",
      "millisecond", "format", "uformat"
    ),
    preserveCase = true,
    caseSensitive = false
  )

  /**
   * cmd's date is approved only when /t is present and there are no positional arguments.
   */
  private val CMD_DATE_SPEC = FlagSpec(
    safeShortFlags = "t",
    caseSensitive = false
  )

  /**
   * ps and pgrep are approved once their flags validate; any positional arguments they leave over
   * are never resolved or checked.
   */
  private val PS_SPEC = FlagSpec(
    safeShortFlags = "efauxpUug",
    parameterized = "pUu",
    safeLongFlags = setOf("help", "version"),
    isWindowsFormat = true
  )

  private val PGREP_SPEC = FlagSpec(
    safeShortFlags = "vflncoxPguGst",
    parameterized = "PguGst",
    safeLongFlags = setOf("help", "version", "full", "list-name", "count", "newest", "oldest", "exact"),
    isWindowsFormat = true
  )

  private val HOSTNAME_SPEC = FlagSpec(
    safeShortFlags = "afisdy",
    safeLongFlags = setOf("help", "version", "fqdn", "ip-address", "short", "domain")
  )

  private val LSOF_SPEC = FlagSpec(
    safeShortFlags = "hlnPtv",
    parameterized = "iP",
    safeLongFlags = setOf("help", "version"),
    isWindowsFormat = true
  )

  private val NETSTAT_SPEC = FlagSpec(
    safeShortFlags = "ano"
  )

  private val TASKLIST_SPEC = FlagSpec(
    safeShortFlags = "vfm",
    caseSensitive = false
  )

  private val PS_GET_PROCESS_SPEC = FlagSpec(
    safeLongFlags = setOf("module", "fileversioninfo"),
    requiredParamLongFlags = setOf("id", "name", "inputobject"),
    preserveCase = true,
    caseSensitive = false
  )

  /**
   * Every entry except shell is approved outright by parseAdb; shell goes through its own
   * allow-list below.
   */
  val SAFE_ADB_SUBCOMMANDS = setOf(
    "devices", "logcat", "shell", "version", "help", "get-state",
    "get-serialno", "get-devpath", "status-window", "bugreport"
  )

  /**
   * Allowed first words for `adb shell`. wm, settings, pm and am are further limited to a
   * read-only second word, while the others are approved with any arguments.
   */
  val SAFE_ADB_SHELL_COMMANDS = setOf(
    "ls", "getprop", "pm", "dumpsys", "logcat", "cat", "head", "tail", "grep",
    "stat", "file", "readlink", "df", "uptime", "wm", "am", "settings", "id",
    "uname", "printenv", "echo", "pwd", "date", "cut", "ps", "pgrep", "whoami",
    "hostname", "lsof"
  )

  /**
   * cmd's dir. The letters a and o take a value, and the listing branch treats /d specially when
   * it picks the operation.
   */
  private val DIR_SPEC = FlagSpec(
    safeShortFlags = "bcdlpqrstxw4",
    parameterized = "ao",
    caseSensitive = false
  )

  private val CMD_CD_SPEC = FlagSpec(
    safeShortFlags = "d"
  )

  /**
   * Only these keys may appear in a dd operand. Operands such as of or seek are absent, so any dd
   * command that writes output is rejected. The value of if is taken as the one file to check.
   */
  private val SAFE_DD_OPERANDS = setOf(
    "if",
    "bs",
    "ibs",
    "obs",
    "cbs",
    "skip",
    "count",
    "conv",
    "status",
    "iflag"
  )

  /**
   * Returns MatchResult.NONE unless the whole segment is proven read-only and every file it
   * touches is already permitted. The steps run cheapest-first: a character check, a global
   * permission, tokenizing, skipping assignments, checking the command path, then a per-dialect
   * match. env, time and xargs call back in here with a nested command, so all of these checks
   * repeat at each level.
   */
  fun isSafeOrAllowedByExistingPermissions(
    context: PermissionChecker.Context,
    part: String,
    shellDialect: ShellDialect,
    workDir: File?,
    pipingContext: MatchResult? = null
  ): MatchResult {
    // A segment that ShellCommandParser reports as containing special characters is refused before
    // it is tokenized.
    if (ShellCommandParser.containsSpecialShellCharacters(part, shellDialect)) return MatchResult.NONE
    // Nothing is auto-approved unless the RUN_SAFE_COMMANDS permission is itself approved. Because
    // nested calls come back here, this gate also covers commands wrapped by env, time or xargs.
    if (context.checker.getDecision(context, SharedPermissions.RUN_SAFE_COMMANDS.request()) !is PermissionDecision.Approved) return MatchResult.NONE
    
    val tokens = ShellCommandParser.tokenize(part, shellDialect)
    if (tokens.isEmpty()) return MatchResult.NONE
    // i is the index of the first token that is not a variable assignment; for `FOO=1 ls src`, i
    // is 1. If every token is an assignment, there is no command and the segment is refused.
    val i = ShellCommandParser.skipAssignments(tokens, shellDialect)
    if (i >= tokens.size) return MatchResult.NONE
    // An assignment such as `PATH=bin` or `LD_PRELOAD=x.so` changes what the command runs.
    if (ShellCommandParser.isSensitiveEnvVarAssignment(tokens.take(i), shellDialect)) return MatchResult.NONE
    val originalCommand = tokens[i]
    // A command given with a path is allowed only when it lies under a system directory:
    // `/usr/bin/grep` continues, while `./grep` or `tools/grep` is refused.
    if (ExecutePermission.hasPath(originalCommand, shellDialect) && !isSystemPath(originalCommand)) return MatchResult.NONE
    // Command names are compared in lower case, and outside Windows a trailing .exe is dropped so
    // that `grep.exe` is matched as `grep`. originalCommand keeps the user's spelling for the
    // rationale text.
    var command = ShellUtils.normalizeCommandName(originalCommand, shellDialect).lowercase()
    if (!SystemInfo.isWindows && command.endsWith(".exe")) {
      command = command.dropLast(4)
    }
    // The command itself stays at index 0 of remainingTokens; every matcher below starts reading
    // arguments at index 1.
    val remainingTokens = tokens.drop(i)

    // SH goes to the POSIX matcher; POWER_SHELL and CMD share the Windows matcher, which branches
    // on the dialect where the tools differ.
    return if (shellDialect == ShellDialect.SH) {
      matchSpecialCasePosix(context, remainingTokens, command, originalCommand, workDir, shellDialect, pipingContext)
    } else {
      matchSpecialCaseWindows(context, remainingTokens, command, originalCommand, workDir, shellDialect, pipingContext)
    }
  }

  /**
   * Compares a lower-cased, canonical form of the path against known install prefixes, so the
   * prefixes are matched without regard to case. On Unix, for example, `/usr/local/bin/rg` is
   * accepted and `/home/u/bin/ls` is not.
   */
  private fun isSystemPath(path: String): Boolean {
    // `..` segments are folded first, so `/usr/bin/../x` is not taken for a system binary.
    val lower = FileUtil.toCanonicalPath(path.lowercase())
    if (SystemInfo.isWindows) {
      // The SystemRoot variable is lower-cased and given forward slashes so it has the same form
      // as the canonical path; it defaults to c:/windows when unset.
      val systemRoot = FileUtil.toSystemIndependentName(System.getenv("SystemRoot")?.lowercase() ?: "c:/windows")
      if (lower.startsWith(systemRoot)) return true
      // Default fallbacks if SystemRoot env var is not available or different from C:/Windows
      if (lower.startsWith("c:/windows")) return true
      val programFiles = System.getenv("ProgramFiles")?.lowercase()
      if (programFiles != null && lower.startsWith(FileUtil.toSystemIndependentName(programFiles))) return true
      val programFilesX86 = System.getenv("ProgramFiles(x86)")?.lowercase()
      if (programFilesX86 != null && lower.startsWith(FileUtil.toSystemIndependentName(programFilesX86))) return true
      val programW6432 = System.getenv("ProgramW6432")?.lowercase()
      if (programW6432 != null && lower.startsWith(FileUtil.toSystemIndependentName(programW6432))) return true
      if (lower.startsWith("c:/program files")) return true
    } else {
      if (lower.startsWith("/bin/")) return true
      if (lower.startsWith("/usr/bin/")) return true
      if (lower.startsWith("/usr/local/bin/")) return true
      if (lower.startsWith("/sbin/")) return true
      if (lower.startsWith("/usr/sbin/")) return true
      if (lower.startsWith("/opt/")) return true
      if (lower.startsWith("/usr/opt/")) return true
      if (lower.startsWith("/usr/local/opt/")) return true
    }
    return false
  }

  /**
   * Tries the always-safe list first, then the tools shared with Windows, then the POSIX-only
   * branches. A branch either returns a final MatchResult or fills filesToCheck, operation,
   * newWorkDir and isPathProducer, which finishMatch turns into a permission check and a
   * rationale. Any command without a branch gets MatchResult.NONE.
   */
  private fun matchSpecialCasePosix(
    context: PermissionChecker.Context,
    tokens: List<String>,
    command: String,
    originalCommand: String,
    workDir: File?,
    shellDialect: ShellDialect,
    pipingContext: MatchResult?
  ): MatchResult {
    // These commands are approved whatever their arguments are. An earlier stage's piped files are
    // carried through so that a later xargs still receives them.
    if (isAlwaysSafeCommand(command, shellDialect)) {
      return MatchResult(safeReadOnlyApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
    }
    // matchCommonTools returns null for commands it does not handle; only then are the branches
    // below tried.
    matchCommonTools(context, tokens, command, originalCommand, workDir, shellDialect, pipingContext)?.let { return it }

    // Per-command results collected for finishMatch. READ is the default operation. newWorkDir is
    // set only by cd, so later segments resolve against it. isPathProducer makes the checked files
    // the pipedFiles of the result.
    val filesToCheck = mutableListOf<File>()
    var operation = FileOperation.READ
    var newWorkDir: File? = null
    var isPathProducer = false

    when {
      // Both commands are wrappers: their own flags are skipped and the rest is checked as a
      // command in its own right. env skips flags through ENV_SPEC, while time skips every leading
      // token that starts with a dash. For `env -i ls src`, index is 2 and "ls src" is checked
      // recursively.
      command == "env" || command == "time" -> {
        if (tokens.size < 2) return MatchResult.NONE
        val index = if (command == "env") {
          ENV_SPEC.skipFlags(tokens, 1, shellDialect)
        } else {
          var idx = 1
          while (idx < tokens.size && tokens[idx].startsWith("-")) {
            idx++
          }
          idx
        }
        if (index >= tokens.size) return MatchResult.NONE
        // With `--chdir` (`-C`) the nested command's relative paths name other files.
        if (command == "env" && tokens.subList(1, index).any { it.startsWith("--chdir") || it.startsWith("-") && !it.startsWith("--") && 'C' in it }) return MatchResult.NONE
        // Tokens are re-escaped for the dialect so that tokenizing them again in the recursive
        // call gives back the same arguments.
        val part = tokens.drop(index).joinToString(" ") { shellDialect.escapeToken(it) }
        return isSafeOrAllowedByExistingPermissions(context, part, shellDialect, workDir, pipingContext)
      }
      command == "printenv" -> {
        // Requires at least one named variable: `printenv HOME` is approved, while a bare
        // `printenv`, which prints everything, is not, and neither is any name ShellUtils reports
        // as sensitive.
        val vars = tokens.drop(1).filter { !it.startsWith("-") }
        if (vars.isEmpty()) return MatchResult.NONE
        if (vars.any { ShellUtils.isSensitiveEnvVar(it) }) return MatchResult.NONE
        return MatchResult(PermissionDecision.Approved("The `$originalCommand` command is automatically approved because it reads non-sensitive environment variables."), pipedFiles = pipingContext?.pipedFiles)
      }
      // With no argument, cd goes to "~", which toAbsolutePath expands to the home directory. The
      // target needs LIST permission and becomes newWorkDir for the rest of the command line.
      command in shellDialect.cdCommands() -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, FlagSpec(safeShortFlags = "LP")) ?: return MatchResult.NONE
        val path = paths.getOrElse(0) { "~" }
        val filePath = toAbsolutePath(path, workDir) ?: return MatchResult.NONE
        filesToCheck.add(filePath)
        operation = FileOperation.LIST
        newWorkDir = filePath
        isPathProducer = true
      }
      command == "ls" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, LS_SPEC) ?: return MatchResult.NONE
        // With -d, ls reports the named entries themselves and not their contents, so READ is
        // asked for instead of LIST. Any single-dash bundle containing d, such as -ld, counts.
        val isDirectoryOnly = tokens.any { 
          val t = it.lowercase()
          t == "-d" || t == "--directory" || (t.startsWith("-") && !t.startsWith("--") && 'd' in t)
        }
        // ls with no operands lists the working directory.
        val resolvedPaths = paths.ifEmpty { listOf(".") }
        // The `?: return` inside map is a non-local return from matchSpecialCasePosix, because map
        // is inline: one path that cannot be resolved refuses the whole command.
        filesToCheck.addAll(resolvedPaths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
        operation = if (isDirectoryOnly) FileOperation.READ else FileOperation.LIST
        isPathProducer = true
      }
      // mdfind searches an index rather than the file system directly, so it is approved only when
      // -onlyin limits it to one directory. That directory needs LIST permission. Other non-flag
      // tokens are query text and are not resolved.
      command == "mdfind" -> {
        var idx = 1
        var onlyInPath: String? = null
        while (idx < tokens.size) {
          val token = tokens[idx]
          if (token == "-onlyin") {
            if (idx + 1 < tokens.size) {
              onlyInPath = tokens[idx + 1]
              idx += 2
            } else {
              return MatchResult.NONE
            }
          } else if (FlagSpec.isFlag(token, shellDialect)) {
            val skip = MDFIND_SPEC.validateFlag(token, shellDialect)
            if (skip < 0) return MatchResult.NONE
            idx += 1 + skip
          } else {
            idx += 1
          }
        }
        val onlyIn = onlyInPath ?: return MatchResult.NONE
        val filePath = toAbsolutePath(onlyIn, workDir) ?: return MatchResult.NONE
        filesToCheck.add(filePath)
        operation = FileOperation.LIST
        isPathProducer = true
      }
      // stat, file and readlink default to "." when no path is given. Only readlink marks its
      // paths as produced output.
      command == "stat" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, STAT_SPEC) ?: return MatchResult.NONE
        val resolvedPaths = paths.ifEmpty { listOf(".") }
        filesToCheck.addAll(resolvedPaths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
        operation = FileOperation.READ
      }
      command == "file" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, FILE_SPEC) ?: return MatchResult.NONE
        val resolvedPaths = paths.ifEmpty { listOf(".") }
        filesToCheck.addAll(resolvedPaths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "readlink" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, READLINK_SPEC) ?: return MatchResult.NONE
        val resolvedPaths = paths.ifEmpty { listOf(".") }
        filesToCheck.addAll(resolvedPaths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
        isPathProducer = true
      }
      command == "cat" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, CAT_SPEC) ?: return MatchResult.NONE
        // With no file operands these tools read standard input, which needs no file permission.
        // head, tail, sort and uniq forward the earlier stage's piped files in that case; cat and
        // wc do not.
        if (paths.isEmpty()) return MatchResult(stdinApproval(originalCommand))
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "head" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, HEAD_SPEC) ?: return MatchResult.NONE
        if (paths.isEmpty()) return MatchResult(stdinApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "tail" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, TAIL_SPEC) ?: return MatchResult.NONE
        if (paths.isEmpty()) return MatchResult(stdinApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "wc" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, WC_SPEC) ?: return MatchResult.NONE
        if (paths.isEmpty()) return MatchResult(stdinApproval(originalCommand))
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "sort" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, SORT_SPEC) ?: return MatchResult.NONE
        if (paths.isEmpty()) return MatchResult(stdinApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "uniq" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, UNIQ_SPEC) ?: return MatchResult.NONE
        if (paths.isEmpty()) return MatchResult(stdinApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
        if (paths.size > 1) return MatchResult.NONE
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "diff" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, DIFF_SPEC) ?: return MatchResult.NONE
        // diff needs exactly two operands; any other count is refused rather than guessed at.
        if (paths.size != 2) return MatchResult.NONE
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "find" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, FIND_SPEC) ?: return MatchResult.NONE
        val resolvedPaths = paths.ifEmpty { listOf(".") }
        filesToCheck.addAll(resolvedPaths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
        operation = FileOperation.LIST
        isPathProducer = true
      }
      command == "unzip" -> {
        // parseUnzip returns a final result on refusal, or null after adding the archive to
        // filesToCheck; in the null case the archive is checked for LIST.
        return parseUnzip(tokens, originalCommand, workDir, shellDialect, filesToCheck) ?: run {
          operation = FileOperation.LIST
          finishMatch(context, originalCommand, filesToCheck, operation, newWorkDir, isPathProducer)
        }
      }
      command == "ps" -> {
        // For ps and pgrep only flag validation matters; the path list is discarded.
        if (parsePathsFromArgs(tokens, 1, shellDialect, PS_SPEC) == null) return MatchResult.NONE
        return MatchResult(safeReadOnlyApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
      }
      command == "pgrep" -> {
        if (parsePathsFromArgs(tokens, 1, shellDialect, PGREP_SPEC) == null) return MatchResult.NONE
        return MatchResult(safeReadOnlyApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
      }
      command == "hostname" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, HOSTNAME_SPEC) ?: return MatchResult.NONE
        // hostname and lsof are refused when any positional argument remains, since hostname with
        // an argument sets the host name.
        if (paths.isNotEmpty()) return MatchResult.NONE
        return MatchResult(safeReadOnlyApproval(originalCommand))
      }
      command == "lsof" -> {
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, LSOF_SPEC) ?: return MatchResult.NONE
        if (paths.isNotEmpty()) return MatchResult.NONE
        return MatchResult(safeReadOnlyApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
      }
      else -> return MatchResult.NONE
    }

    return finishMatch(context, originalCommand, filesToCheck, operation, newWorkDir, isPathProducer)
  }

  /**
   * Counterpart of matchSpecialCasePosix for POWER_SHELL and CMD, covering the PowerShell cmdlets
   * and aliases as well as cmd built-ins. The flow is the same: an always-safe check, the shared
   * tools, then branches that return early or fill the state that finishMatch consumes.
   */
  private fun matchSpecialCaseWindows(
    context: PermissionChecker.Context,
    tokens: List<String>,
    command: String,
    originalCommand: String,
    workDir: File?,
    shellDialect: ShellDialect,
    pipingContext: MatchResult?
  ): MatchResult {
    if (isAlwaysSafeCommand(command, shellDialect)) {
      return MatchResult(safeReadOnlyApproval(originalCommand), pipedFiles = pipingContext?.pipedFiles)
    }
    matchCommonTools(context, tokens, command, originalCommand, workDir, shellDialect, pipingContext)?.let { return it }

    val filesToCheck = mutableListOf<File>()
    var operation = FileOperation.READ
    var newWorkDir: File? = null
    var isPathProducer = false

    when {
      command in shellDialect.cdCommands() -> {
        // Unlike POSIX, a cd without a path is refused here instead of defaulting to the home
        // directory.
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, CMD_CD_SPEC) ?: return MatchResult.NONE
        if (paths.isEmpty()) return MatchResult.NONE
        val path = paths[0]
        val filePath = toAbsolutePath(path, workDir) ?: return MatchResult.NONE
        filesToCheck.add(filePath)
        operation = FileOperation.LIST
        newWorkDir = filePath
        isPathProducer = true
      }
      command in setOf("ls", "dir", "gci", "get-childitem", "get-item", "gi") -> {
        // PowerShell uses PS_LS_SPEC for every alias, including dir; cmd's dir uses DIR_SPEC; the
        // remaining cases use the POSIX-style LS_SPEC.
        val spec = when {
          shellDialect == ShellDialect.POWER_SHELL -> PS_LS_SPEC
          command == "dir" -> DIR_SPEC
          else -> LS_SPEC
        }
        // PowerShell's -Directory and -Depth still list the folder's contents.
        val isDirectoryOnly = shellDialect != ShellDialect.POWER_SHELL && tokens.any {
          val t = it.lowercase()
          t == "/d" || t == "-directory" || t == "-d" || (t.startsWith("-") && !t.startsWith("--") && 'd' in t)
        }
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, spec) ?: return MatchResult.NONE
        val resolvedPaths = paths.ifEmpty { listOf(".") }
        filesToCheck.addAll(resolvedPaths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
        // Get-Item and gi report the item itself and not its children, so they need READ;
        // everything else here lists unless isDirectoryOnly is set.
        operation = if (isDirectoryOnly || command == "get-item" || command == "gi") FileOperation.READ else FileOperation.LIST
        isPathProducer = true
      }
      command in setOf("cat", "type", "gc", "get-content") -> {
        val spec = if (shellDialect == ShellDialect.POWER_SHELL) PS_CONTENT_SPEC else CAT_SPEC
        val paths = parsePathsFromArgs(tokens, 1, shellDialect, spec) ?: return MatchResult.NONE
        if (paths.isEmpty()) return MatchResult(stdinApproval(originalCommand))
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      command == "select-string" -> {
        val paths = parseSelectStringPaths(tokens, 1, shellDialect) ?: return MatchResult.NONE
        if (paths.isEmpty()) return MatchResult(stdinApproval("Select-String"), pipedFiles = pipingContext?.pipedFiles)
        filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
      }
      // findstr is parsed by hand. The first non-flag token is the pattern unless /c: has supplied
      // one, and the later tokens are files. /f: and /g: read their file or pattern lists from a
      // file and are refused.
      command == "findstr" -> {
        var patternFound = false
        var isRecursive = false
        var idx = 1
        while (idx < tokens.size) {
          val token = tokens[idx++]
          if (FlagSpec.isFlag(token, shellDialect)) {
            val lower = token.lowercase()
            when {
              lower.startsWith("/f:") || lower.startsWith("/g:") -> return MatchResult.NONE
              lower.startsWith("/c:") -> patternFound = true
              // A bundle starting with /s or /i is scanned for s, so both /s and /is turn on
              // recursion, while /ix is simply accepted.
              lower.startsWith("/s") || lower.startsWith("/i") -> {
                val switches = lower.substring(1)
                if (switches.contains('s')) {
                  isRecursive = true
                }
              }
              lower in setOf("/s", "/i", "/x", "/l", "/r", "/n", "/m", "/o", "/p", "/v") -> {}
              else -> return MatchResult.NONE
            }
          } else if (!patternFound) {
            patternFound = true
          } else {
            filesToCheck.add(toAbsolutePath(token, workDir) ?: return MatchResult.NONE)
          }
        }
        if (filesToCheck.isEmpty()) {
          if (!patternFound) return MatchResult.NONE
          if (!isRecursive) return MatchResult(stdinApproval("findstr"), pipedFiles = pipingContext?.pipedFiles)
          filesToCheck.add(toAbsolutePath(".", workDir) ?: return MatchResult.NONE)
        }
      }
      command == "netstat" -> {
        if (parsePathsFromArgs(tokens, 1, shellDialect, NETSTAT_SPEC) == null) return MatchResult.NONE
        return MatchResult(safeReadOnlyApproval(originalCommand))
      }
      command == "tasklist" -> {
        if (parsePathsFromArgs(tokens, 1, shellDialect, TASKLIST_SPEC) == null) return MatchResult.NONE
        return MatchResult(safeReadOnlyApproval(originalCommand))
      }
      command in setOf("ps", "gps", "get-process") -> {
        // Under cmd, ps is not a built-in, so this branch refuses it and only PowerShell's process
        // cmdlets pass.
        if (shellDialect != ShellDialect.POWER_SHELL) return MatchResult.NONE
        if (parsePathsFromArgs(tokens, 1, shellDialect, PS_GET_PROCESS_SPEC) == null) return MatchResult.NONE
        return MatchResult(safeReadOnlyApproval(originalCommand))
      }
      else -> return MatchResult.NONE
    }

    return finishMatch(context, originalCommand, filesToCheck, operation, newWorkDir, isPathProducer)
  }

  /**
   * Handles the tools both matchers share. It returns null when the command is not one of them, or
   * when it is excluded for the dialect, such as grep under cmd, so the caller moves on. For
   * handled tools, a non-null parser result is final, while null means the parser filled
   * filesToCheck and finishMatch decides. xargs, git and adb return directly.
   */
  private fun matchCommonTools(
    context: PermissionChecker.Context,
    tokens: List<String>,
    command: String,
    originalCommand: String,
    workDir: File?,
    shellDialect: ShellDialect,
    pipingContext: MatchResult?
  ): MatchResult? {
    val filesToCheck = mutableListOf<File>()
    var operation = FileOperation.READ
    var isPathProducer = false
    var result: MatchResult? = null
    when (command) {
      "grep" -> {
        if (shellDialect == ShellDialect.CMD) return null
        // Results for filters reading stdin are given the earlier stage's piped files, so a chain
        // such as `find src | grep x | xargs cat` keeps the list.
        result = parseGrepLike(tokens, originalCommand, workDir, shellDialect, filesToCheck)?.copy(pipedFiles = pipingContext?.pipedFiles)
        if (result == null) {
          // With -l, grep prints file names, so the searched paths become pipedFiles for a
          // following xargs. A bundle such as -rl also matches.
          if (tokens.any { it == "-l" || it == "--files-with-matches" || (it.startsWith("-") && !it.startsWith("--") && 'l' in it) }) {
            isPathProducer = true
          }
        }
      }
      "sed" -> {
        if (shellDialect == ShellDialect.CMD) return null
        result = parseSed(tokens, originalCommand, workDir, shellDialect, filesToCheck)?.copy(pipedFiles = pipingContext?.pipedFiles)
      }
      "cut" -> {
        if (shellDialect == ShellDialect.CMD) return null
        result = parseCut(tokens, originalCommand, workDir, shellDialect, filesToCheck)?.copy(pipedFiles = pipingContext?.pipedFiles)
      }
      "awk" -> {
        if (shellDialect == ShellDialect.CMD) return null
        result = parseAwk(tokens, originalCommand, workDir, shellDialect, filesToCheck)
      }
      "jq" -> result = parseJq(tokens, originalCommand, workDir, shellDialect, filesToCheck)
      "tar" -> {
        if (shellDialect == ShellDialect.CMD) return null
        result = parseTar(tokens, originalCommand, workDir, shellDialect, filesToCheck)
        if (result == null) {
          // tar only reads the archive's table of contents, so the archive is checked for LIST.
          operation = FileOperation.LIST
        }
      }
      "dd" -> {
        if (shellDialect == ShellDialect.CMD) return null
        result = parseDd(tokens, workDir, filesToCheck)
      }
      "xargs" -> {
        return matchXargs(context, tokens, originalCommand, workDir, shellDialect, pipingContext)
      }
      "date", "get-date" -> result = parseDate(tokens, originalCommand, shellDialect)
      "git" -> return parseGit(context, tokens, workDir, shellDialect)
      "adb" -> return parseAdb(context, tokens, shellDialect)
      else -> return null
    }

    // A non-null result is final: either an early approval or MatchResult.NONE.
    if (result != null) return result
    return finishMatch(context, originalCommand, filesToCheck, operation, null, isPathProducer)
  }

  /**
   * Approves `xargs CMD` only when the earlier stage supplied files: it appends their absolute
   * paths to CMD and checks the whole thing as a new segment. For `find src | xargs wc -l` with
   * piped file /p/src, it checks "wc -l /p/src". Returning null lets the caller fall through to
   * NONE.
   */
  private fun matchXargs(
    context: PermissionChecker.Context,
    tokens: List<String>,
    originalCommand: String,
    workDir: File?,
    shellDialect: ShellDialect,
    pipingContext: MatchResult?
  ): MatchResult? {
    val pipedFiles = pipingContext?.pipedFiles
    // Only approved when the previous command in the pipeline produced known files
    if (pipedFiles.isNullOrEmpty()) {
      return null
    }

    val i = XARGS_SPEC.skipFlags(tokens, 1, shellDialect)
    if (i >= tokens.size) return null
    // With an argument file (`-a list.txt`), xargs ignores the piped files.
    if (tokens.subList(1, i).any { it.startsWith("--arg-file") || it.startsWith("-") && !it.startsWith("--") && 'a' in it }) return null
    val nestedTokens = tokens.drop(i).toMutableList()
    nestedTokens.addAll(pipedFiles.map { it.absolutePath })
    val part = nestedTokens.joinToString(" ") { shellDialect.escapeToken(it) }
    // No pipingContext is passed on, so the nested command cannot forward the files again.
    val result = isSafeOrAllowedByExistingPermissions(context, part, shellDialect, workDir)
    if (result.decision is PermissionDecision.Approved) {
      val rationale = "The `$originalCommand` command is automatically approved because it " +
          "runs a safe command on files from the previous command in the pipeline."
      // The nested approval's other fields, such as the affected files, are kept; only the wording
      // is replaced to describe the xargs step.
      return result.copy(decision = PermissionDecision.Approved(rationale), rationale = rationale)
    }
    return null
  }

  /**
   * Commands approved with any arguments, with a separate list for each dialect. Every name must
   * already be lower-case, because the command is lower-cased before it is looked up here.
   */
  private fun isAlwaysSafeCommand(command: String, shellDialect: ShellDialect): Boolean {
    return when (shellDialect) {
      ShellDialect.SH -> command in setOf("sw_vers", "basename", "printf", "realpath", "uptime", "whoami", "id", "pwd", "echo", "sleep", "uname", "which", "dirname")
      ShellDialect.POWER_SHELL -> command in setOf("whoami", "split-path", "hostname", "get-command", "gl", "gcm", "pwd", "echo", "sleep", "where", "get-location", "resolve-path", "write-output", "start-sleep")
      ShellDialect.CMD -> command in setOf("timeout", "whoami", "hostname", "ver", "echo", "where")
    }
  }

  /**
   * Returns the positional arguments, or null if any flag is refused, or if a flag appears while
   * spec is null. Everything after "--" is a path. Under PowerShell, -Path, -FilePath and
   * -LiteralPath take their value from the next token or after ':' or '='. For example,
   * `-Path:C:\x` splits once on the first ':' into "-Path" and "C:\x".
   */
  private fun parsePathsFromArgs(tokens: List<String>, startIndex: Int, shellDialect: ShellDialect, spec: FlagSpec? = null): List<String>? {
    val paths = mutableListOf<String>()
    var i = startIndex
    while (i < tokens.size) {
      val token = tokens[i]
      if (token == "--") {
        i++
        while (i < tokens.size) paths.add(tokens[i++])
        break
      }
      if (FlagSpec.isFlag(token, shellDialect)) {
        if (shellDialect == ShellDialect.POWER_SHELL) {
          val lower = token.lowercase()
          if (lower.startsWith("-path") || lower.startsWith("-filepath") || lower.startsWith("-literalpath")) {
            if (':' !in lower && '=' !in lower) {
              if (i + 1 >= tokens.size) return null
              paths.add(tokens[++i])
            } else {
              // The limit of 2 keeps a drive-letter colon inside the value.
              val parts = token.split(':', '=', limit = 2)
              if (parts.size != 2 || parts[1].isEmpty()) return null
              paths.add(parts[1])
            }
            i++
            continue
          }
        }
        if (spec != null) {
          val skip = spec.validateFlag(token, shellDialect)
          if (skip < 0) return null
          i += 1 + skip
        } else return null
      } else {
        paths.add(token)
        i++
      }
    }
    return paths
  }

  /**
   * A Select-String parser that returns the files to read, or null if a parameter is not
   * recognised. The first positional token, or the value of -Pattern, is the pattern; -Encoding
   * and -Context consume a value, and later positional tokens are paths. For `Select-String
   * -Pattern x a.txt`, the result is [a.txt].
   */
  private fun parseSelectStringPaths(tokens: List<String>, startIndex: Int, shellDialect: ShellDialect): List<String>? {
    val paths = mutableListOf<String>()
    var i = startIndex
    var patternFound = false
    while (i < tokens.size) {
      val token = tokens[i]
      if (token == "--") {
        i++
        while (i < tokens.size) paths.add(tokens[i++])
        break
      }
      if (FlagSpec.isFlag(token, shellDialect)) {
        val lower = token.lowercase()
        when {
          lower.startsWith("-pattern") -> {
            patternFound = true
            if (':' !in lower && '=' !in lower) {
              if (i + 1 >= tokens.size) return null
              i++
            }
          }
          lower.startsWith("-path") || lower.startsWith("-filepath") || lower.startsWith("-literalpath") -> {
            if (':' !in lower && '=' !in lower) {
              if (i + 1 >= tokens.size) return null
              paths.add(tokens[++i])
            } else {
              val parts = token.split(':', '=', limit = 2)
              if (parts.size != 2 || parts[1].isEmpty()) return null
              paths.add(parts[1])
            }
          }
          lower == "-encoding" || lower == "-context" -> {
            if (i + 1 >= tokens.size) return null
            i++
          }
          lower in setOf("-casesensitive", "-notmatch", "-allmatches", "-quiet", "-list") -> {}
          else -> return null
        }
        i++
      } else {
        if (!patternFound) {
          patternFound = true
        } else {
          paths.add(token)
        }
        i++
      }
    }
    return paths
  }

  /**
   * Returns MatchResult.NONE on refusal, a stdin approval when no files are named, or null after
   * adding each input file to filesToCheck. Scripts come from -e, --expression or the first
   * positional token, and every one must pass isSafeSedScript. Each later positional token is an
   * input file.
   */
  private fun parseSed(tokens: List<String>, originalCommand: String, workDir: File?, shellDialect: ShellDialect, filesToCheck: MutableList<File>): MatchResult? {
    var i = 1
    var scriptFound = false
    val scripts = mutableListOf<String>()
    while (i < tokens.size) {
      val token = tokens[i]
      if (token == "--") {
        i++
        if (!scriptFound && i < tokens.size) scripts.add(tokens[i++]).also { scriptFound = true }
        while (i < tokens.size) {
          filesToCheck.add(toAbsolutePath(tokens[i++], workDir) ?: return MatchResult.NONE)
        }
        break
      }
      if (token.startsWith("-e") || token.startsWith("--expression")) {
        scriptFound = true
        val script: String
        if (token == "-e" || token == "--expression") {
          if (i + 1 >= tokens.size) return MatchResult.NONE
          script = tokens[++i]
        } else {
          script = if (token.startsWith("-e")) {
            token.substring(2)
          } else {
            // 13 is the length of "--expression=", so `--expression=5q` yields "5q". Likewise,
            // `-e5q` drops the two-character prefix.
            token.substring(13)
          }
        }
        scripts.add(script)
        i++
      } else if (token.startsWith("--")) {
        when (token) {
          "--quiet", "--silent" -> i++
          else -> return MatchResult.NONE
        }
      } else if (FlagSpec.isFlag(token, shellDialect)) {
        // Remaining short flags are checked against SED_SPEC, which lists only n.
        val skip = SED_SPEC.validateFlag(token, shellDialect)
        if (skip < 0) return MatchResult.NONE
        i += 1 + skip
      } else {
        if (!scriptFound) {
          scripts.add(token)
          scriptFound = true
        } else {
          filesToCheck.add(toAbsolutePath(token, workDir) ?: return MatchResult.NONE)
        }
        i++
      }
    }
    if (scripts.isEmpty()) return MatchResult.NONE
    if (scripts.any { !isSafeSedScript(it) }) return MatchResult.NONE
    if (filesToCheck.isEmpty()) return MatchResult(stdinSafeScriptApproval(originalCommand))
    return null
  }

  private fun parseCut(tokens: List<String>, originalCommand: String, workDir: File?, shellDialect: ShellDialect, filesToCheck: MutableList<File>): MatchResult? {
    val paths = parsePathsFromArgs(tokens, 1, shellDialect, CUT_SPEC) ?: return MatchResult.NONE
    if (paths.isEmpty()) return MatchResult(stdinApproval(originalCommand))
    filesToCheck.addAll(paths.map { toAbsolutePath(it, workDir) ?: return MatchResult.NONE })
    return null
  }

  /**
   * Same result contract as parseSed: the first positional token, or the first token after "--",
   * is the awk program and must pass isSafeAwkScript, and later positional tokens are input files.
   * -F and -v consume their values through AWK_SPEC.
   */
  private fun parseAwk(tokens: List<String>, originalCommand: String, workDir: File?, shellDialect: ShellDialect, filesToCheck: MutableList<File>): MatchResult? {
    var i = 1
    var scriptFound = false
    val scripts = mutableListOf<String>()
    while (i < tokens.size) {
      val token = tokens[i]
      if (token == "--") {
        i++
        if (!scriptFound && i < tokens.size) scripts.add(tokens[i++]).also { scriptFound = true }
        while (i < tokens.size) {
          filesToCheck.add(toAbsolutePath(tokens[i++], workDir) ?: return MatchResult.NONE)
        }
        break
      }
      if (FlagSpec.isFlag(token, shellDialect)) {
        val skip = AWK_SPEC.validateFlag(token, shellDialect)
        if (skip < 0) return MatchResult.NONE
        i += 1 + skip
      } else {
        if (!scriptFound) {
          scripts.add(token)
          scriptFound = true
        } else {
          filesToCheck.add(toAbsolutePath(token, workDir) ?: return MatchResult.NONE)
        }
        i++
      }
    }
    if (!scriptFound) return MatchResult.NONE
    if (scripts.any { !isSafeAwkScript(it) }) return MatchResult.NONE
    if (filesToCheck.isEmpty()) return MatchResult(stdinSafeScriptApproval(originalCommand))
    return null
  }

  /**
   * Works out the pattern, recursion and file operands of a grep command line. The pattern comes
   * from -e, --regexp, or the first positional token, and later positional tokens are files.
   * Returns NONE on a refused flag or when no pattern is given, a stdin approval when nothing is
   * read from disk, or null after filling filesToCheck.
   */
  private fun parseGrepLike(tokens: List<String>, originalCommand: String, workDir: File?, shellDialect: ShellDialect, filesToCheck: MutableList<File>): MatchResult? {
    var i = 1
    var patternFound = false
    var isRecursive = false
    while (i < tokens.size) {
      val token = tokens[i]
      if (token == "--") {
        i++
        if (!patternFound && i < tokens.size) i++.also { patternFound = true }
        while (i < tokens.size) {
          filesToCheck.add(toAbsolutePath(tokens[i++], workDir) ?: return MatchResult.NONE)
        }
        break
      }
      if (FlagSpec.isFlag(token, shellDialect)) {
        val skip = GREP_SPEC.validateFlag(token, shellDialect)
        if (skip < 0) return MatchResult.NONE
        if (token.startsWith("-") && !token.startsWith("--")) {
          // Any short bundle containing r or R, such as -rn, makes the search recursive.
          if ('r' in token || 'R' in token) isRecursive = true
        } else if (token == "--recursive" || token == "--dereference-recursive") {
          isRecursive = true
        }
        if (token.startsWith("--")) {
          if (token.startsWith("--regexp")) {
            patternFound = true
          }
        } else {
          if ('e' in token) patternFound = true
        }
        i += 1 + skip
      } else {
        if (!patternFound) patternFound = true
        else {
          filesToCheck.add(toAbsolutePath(token, workDir) ?: return MatchResult.NONE)
        }
        i++
      }
    }
    if (filesToCheck.isEmpty()) {
      if (!patternFound) return MatchResult.NONE
      if (isRecursive) {
        filesToCheck.add(toAbsolutePath(".", workDir) ?: return MatchResult.NONE)
      } else {
        return MatchResult(stdinApproval(originalCommand))
      }
    }
    return null
  }

  /**
   * The first positional token is the jq filter and later ones are input files. --arg and
   * --argjson consume a name and a value. The file named by --slurpfile or --rawfile, the -L
   * library directory and the -f filter file are all added for a read check. With no files, jq
   * reads stdin.
   */
  private fun parseJq(tokens: List<String>, originalCommand: String, workDir: File?, shellDialect: ShellDialect, filesToCheck: MutableList<File>): MatchResult? {
    var idx = 1
    var filterFound = false
    while (idx < tokens.size) {
      val token = tokens[idx]
      if (token == "--") {
        idx++
        if (!filterFound && idx < tokens.size) idx++.also { filterFound = true }
        while (idx < tokens.size) {
          filesToCheck.add(toAbsolutePath(tokens[idx++], workDir) ?: return MatchResult.NONE)
        }
        break
      }
      if (FlagSpec.isFlag(token, shellDialect)) {
        val lower = token.lowercase()
        if (lower == "--arg" || lower == "--argjson") { idx += 3; continue }
        if (lower == "--slurpfile" || lower == "--rawfile") {
          // The file is the second operand (`--rawfile name path`), so it sits two tokens ahead.
          if (idx + 2 < tokens.size) filesToCheck.add(toAbsolutePath(tokens[idx + 2], workDir) ?: return MatchResult.NONE)
          idx += 3
          continue
        }

        val skip = JQ_SPEC.validateFlag(token, shellDialect)
        if (skip < 0) return MatchResult.NONE

        when (token) {
          "-L" -> {
            if (idx + 1 < tokens.size) {
              filesToCheck.add(toAbsolutePath(tokens[idx + 1], workDir) ?: return MatchResult.NONE)
            } else {
              return MatchResult.NONE
            }
          }
          "-f", "--from-file" -> {
            if (idx + 1 >= tokens.size) return MatchResult.NONE
            filesToCheck.add(toAbsolutePath(tokens[idx + 1], workDir) ?: return MatchResult.NONE)
            // With -f, the filter comes from that file, so the first positional token is an input
            // file rather than a filter.
            filterFound = true
          }
        }
        idx += 1 + skip
      } else {
        if (!filterFound) filterFound = true
        else {
          filesToCheck.add(toAbsolutePath(token, workDir) ?: return MatchResult.NONE)
        }
        idx++
      }
    }
    if (filesToCheck.isEmpty()) return MatchResult(stdinApproval(originalCommand))
    return null
  }

  /**
   * The first positional token is the archive and is added to filesToCheck. After it, any flag
   * refuses the command, while member names are accepted unchecked. Returns NONE if no listing or
   * testing action was requested, otherwise null.
   */
  private fun parseUnzip(tokens: List<String>, originalCommand: String, workDir: File?, shellDialect: ShellDialect, filesToCheck: MutableList<File>): MatchResult? {
    var hasSafeAction = false
    var i = 1
    while (i < tokens.size) {
      val token = tokens[i]
      if (FlagSpec.isFlag(token, shellDialect)) {
        val skip = UNZIP_SPEC.validateFlag(token, shellDialect)
        if (skip < 0) return MatchResult.NONE
        if (token.startsWith("-Z")) {
          hasSafeAction = true
        } else if (token.startsWith("-") && !token.startsWith("--")) {
          if ('l' in token || 'v' in token || 't' in token || 'p' in token) hasSafeAction = true
        }
        i += 1 + skip
      } else {
        filesToCheck.add(toAbsolutePath(token, workDir) ?: return MatchResult.NONE)
        i++
        while (i < tokens.size) {
          val nextToken = tokens[i++]
          if (FlagSpec.isFlag(nextToken, shellDialect)) {
            return MatchResult.NONE
          }
        }
        break
      }
    }
    if (!hasSafeAction) return MatchResult.NONE
    return null
  }

  /**
   * Approves only listing an archive. The archive comes from -f, --file or --file=, or the old
   * dashless form; without one, tar reads stdin. Returns NONE for any other mode.
   */
  private fun parseTar(tokens: List<String>, originalCommand: String, workDir: File?, shellDialect: ShellDialect, filesToCheck: MutableList<File>): MatchResult? {
    var idx = 1
    var isList = false
    var archiveFile: String? = null
    while (idx < tokens.size) {
      val token = tokens[idx]
      if (FlagSpec.isFlag(token, shellDialect)) {
        val skip = TAR_SPEC.validateFlag(token, shellDialect)
        if (skip < 0) return MatchResult.NONE
        when {
          token == "--list" -> isList = true
          token == "--file" -> if (idx + 1 < tokens.size) archiveFile = tokens[idx + 1]
          token.startsWith("--file=") -> archiveFile = token.substring(7)
          token.startsWith("-") && !token.startsWith("--") -> {
            // Letters after f in a bundle are the archive name, so t counts only when it comes
            // before f. `-tvf a.tar` lists and reads the next token, while in `-ftx` the archive
            // is named "tx" and no list mode is set.
            val tIndex = token.indexOf('t')
            val fIndex = token.indexOf('f')
            if (tIndex != -1 && (fIndex == -1 || tIndex < fIndex)) isList = true
            if (fIndex != -1) {
              if (fIndex == token.length - 1) {
                archiveFile = if (idx + 1 < tokens.size) tokens[idx + 1] else null
              } else {
                archiveFile = token.substring(fIndex + 1)
              }
            }
          }
        }
        idx += 1 + skip
      } else {
        // Old-style bundled options given as the first argument without a dash
        if (idx == 1) {
          // In the dashless form, `tf a.tar` lists a.tar, while any of c, x, u, r, A or C, which
          // would create, extract, append or change directory, refuses the command.
          if ('t' in token) isList = true
          if (token.any { it in "cxurAC" }) return MatchResult.NONE
          if ('f' in token && idx + 1 < tokens.size) archiveFile = tokens[++idx]
          idx++
        } else {
          idx++
        }
      }
    }
    if (!isList) return MatchResult.NONE
    if (archiveFile == null) return MatchResult(stdinApproval(originalCommand))
    filesToCheck.add(toAbsolutePath(archiveFile, workDir) ?: return MatchResult.NONE)
    return null
  }

  /**
   * dd takes key=value operands: if= names the one input to check, the other keys must be in
   * SAFE_DD_OPERANDS, and a bare word is refused. For `dd if=disk.img bs=1M count=1`, disk.img is
   * checked for READ; with no if=, dd reads stdin.
   */
  private fun parseDd(tokens: List<String>, workDir: File?, filesToCheck: MutableList<File>): MatchResult? {
    var i = 1
    var inputFile: String? = null
    while (i < tokens.size) {
      val token = tokens[i++]
      if (FlagSpec.isFlag(token, ShellDialect.SH)) {
        val skip = DD_SPEC.validateFlag(token, ShellDialect.SH)
        if (skip < 0) return MatchResult.NONE
        // i was already advanced past the flag, so only the value tokens are added.
        i += skip
        continue
      }
      val eqIndex = token.indexOf('=')
      if (eqIndex == -1) return MatchResult.NONE
      val key = token.substring(0, eqIndex)
      val value = token.substring(eqIndex + 1)
      if (key == "if") {
        inputFile = value
      } else if (key !in SAFE_DD_OPERANDS) {
        return MatchResult.NONE
      }
    }
    if (inputFile != null) {
      filesToCheck.add(toAbsolutePath(inputFile, workDir) ?: return MatchResult.NONE)
      return null
    }
    return MatchResult(stdinApproval("dd"), null)
  }

  /**
   * Returns null to refuse, since the caller then finds no branch for date and returns NONE. cmd
   * needs `date /t`, because cmd's date without /t asks for a new date. PowerShell is approved
   * once its flags validate. POSIX allows only operands that start with +, such as `date +%s`.
   */
  private fun parseDate(tokens: List<String>, originalCommand: String, shellDialect: ShellDialect): MatchResult? {
    val spec = when (shellDialect) {
      ShellDialect.POWER_SHELL -> PS_DATE_SPEC
      ShellDialect.CMD -> CMD_DATE_SPEC
      else -> DATE_SPEC
    }
    val paths = parsePathsFromArgs(tokens, 1, shellDialect, spec) ?: return null
    if (shellDialect == ShellDialect.CMD) {
      if (paths.isEmpty() && tokens.any{ it.equals("/t", ignoreCase = true) }) {
        return MatchResult(safeReadOnlyApproval(originalCommand))
      }
      return null
    }
    if (shellDialect == ShellDialect.POWER_SHELL) {
      return MatchResult(safeReadOnlyApproval(originalCommand))
    }
    for (path in paths) {
      if (!path.startsWith("+")) {
        return null
      }
    }
    return MatchResult(safeReadOnlyApproval(originalCommand))
  }

    /**
     * Handles git in three phases: global flags (tracking -C for the working directory), the
     * subcommand, and its arguments. Only the read-only subcommands in the spec table are handled.
     * The files named and the repository's .git directory must all be readable under existing
     * permissions. Both null and MatchResult.NONE end up refusing the command.
     */
    private fun parseGit(context: PermissionChecker.Context, tokens: List<String>, workDir: File?, shellDialect: ShellDialect): MatchResult? {
        if (tokens.size < 2) return null
        var i = 1
        var currentWorkDir = workDir
        var skip = 0
        while (i < tokens.size) {
            val token = tokens[i]
            if (!FlagSpec.isFlag(token, shellDialect)) break
            if (token.startsWith("--git-dir") || token.startsWith("--work-tree") || isGitConfigFlag(token)) return null
            skip = GIT_GLOBAL_FLAG_SPEC.validateFlag(token, shellDialect)
            // A flag this spec refuses ends the global-flag scan; it is then read as the
            // subcommand, matches no spec, and yields null.
            if (skip < 0) break
            if (token.startsWith("-") && !token.startsWith("--")) {
                val cIndex = token.indexOf('C')
                // C starts a directory operand unless a value-taking letter earlier in the bundle
                // has already consumed the rest. For `git -C repo log`, currentWorkDir becomes
                // workDir/repo, and later relative paths resolve against it.
                if (cIndex != -1) {
                    var cIsFlag = true
                    for (j in 1 until cIndex) {
                        if (token[j] in GIT_GLOBAL_FLAG_SPEC.parameterized) {
                            cIsFlag = false
                            break
                        }
                    }
                    if (cIsFlag) {
                        val path = if (cIndex == token.length - 1) {
                            if (i + 1 >= tokens.size) return null
                            tokens[i + 1]
                        } else {
                            token.substring(cIndex + 1)
                        }
                        currentWorkDir = toAbsolutePath(path, currentWorkDir)
                    }
                }
            }
            i += 1 + skip
        }
        if (i >= tokens.size) return null
        val subcommand = tokens[i++].lowercase()
        // git help only displays documentation: its flags are validated, and topic names are
        // accepted without being resolved.
        if (subcommand == "help") {
            while (i < tokens.size) {
                val token = tokens[i]
                if (FlagSpec.isFlag(token, shellDialect)) {
                    skip = GIT_HELP_SPEC.validateFlag(token, shellDialect)
                    if (skip < 0) return MatchResult.NONE
                    i += 1 + skip
                } else {
                    i++
                }
            }
            return MatchResult(safeReadOnlyApproval("git help"))
        }

        val spec = when (subcommand) {
            "log" -> GIT_LOG_SPEC
            "grep" -> GIT_GREP_SPEC
            "show" -> GIT_SHOW_SPEC
            "diff" -> GIT_DIFF_SPEC
            "ls-files" -> GIT_LS_FILES_SPEC
            "status" -> GIT_STATUS_SPEC
            "merge-tree" -> GIT_MERGE_TREE_SPEC
            "ls-tree" -> GIT_LS_TREE_SPEC
            "rev-parse" -> GIT_REV_PARSE_SPEC
            "rev-list" -> GIT_REV_LIST_SPEC
            "blame" -> GIT_BLAME_SPEC
            "shortlog" -> GIT_SHORTLOG_SPEC
            else -> return null
        }

        val filesToCheck = mutableListOf<File>()
        var doubleDashSeen = false
        while (i < tokens.size) {
            val token = tokens[i]
            // After "--", every token must be a path that resolves, and each is checked.
            if (doubleDashSeen) {
                filesToCheck.add(toAbsolutePath(token, currentWorkDir) ?: return MatchResult.NONE)
                i++
                continue
            }
            if (token == "--") {
                doubleDashSeen = true
                i++
                continue
            }
            if (FlagSpec.isFlag(token, shellDialect)) {
                skip = spec.validateFlag(token, shellDialect)
                if (skip < 0) return MatchResult.NONE
                i += 1 + skip
            } else {
                // Before "--", a positional token may be a revision or a path, so it is checked
                // only if it exists on disk. In `git log HEAD src/a.kt`, HEAD is ignored unless a
                // file of that name exists.
                val abs = toAbsolutePath(token, currentWorkDir)
                if (abs != null && abs.exists()) {
                    filesToCheck.add(abs)
                }
                i++
            }
        }

        // Add the .git directory if we are in a git repo
        val gitDir = findGitDir(currentWorkDir)
        if (gitDir != null) {
            filesToCheck.add(gitDir)
        } else {
            // If not in a git repo, just add absolute workDir or .
            val absWorkDir = toAbsolutePath(".", currentWorkDir)
            if (absWorkDir != null) {
                filesToCheck.add(absWorkDir)
            }
        }

        return finishMatch(context, "git", filesToCheck, FileOperation.READ, null)
    }

    /** Whether a git global flag sets a config value (`-c key=value`), which can make git run any program. */
    fun isGitConfigFlag(token: String) = token.startsWith("-") && !token.startsWith("--") && 'c' in token.substringBefore('C')

    /**
     * Walks from the working directory up through each parent and returns the first .git that is a
     * directory, canonical when possible. A .git file does not match.
     */
    private fun findGitDir(workDir: File?): File? {
        var current = toAbsolutePath(".", workDir)
        while (current != null) {
            val gitDir = File(current, ".git")
            if (gitDir.exists() && gitDir.isDirectory) {
                return try {
                    gitDir.canonicalFile
                } catch (e: Exception) {
                    gitDir.absoluteFile
                }
            }
            current = current.parentFile
        }
        return null
    }

  /**
   * Rationale texts attached to approvals; each embeds the user's spelling of the command.
   */
  private fun safeReadOnlyApproval(command: String) = PermissionDecision.Approved("The `$command` command is automatically approved because it is a safe, read-only command.")
  private fun stdinApproval(command: String) = PermissionDecision.Approved("The `$command` command is automatically approved because it reads from standard input.")
  private fun stdinSafeScriptApproval(command: String) = PermissionDecision.Approved("The `$command` command is automatically approved because it reads from standard input and the script is safe.")
  private fun deviceReadOnlyApproval(command: String) = PermissionDecision.Approved("The `$command` command is automatically approved because it is a safe, read-only command on the device.")
  private fun deviceModificationApproval(command: String) = PermissionDecision.Approved("The `$command` command is automatically approved because you have granted device access, and it modifies the device.")

  /**
   * Every file must get an Approved decision for the given operation, or the result is NONE; an
   * empty list is also NONE. The rationale names the files and says why access is already allowed,
   * using the hints of the single approval. The result carries the new working directory and the
   * affected files, and carries the files as pipedFiles only for path producers.
   */
  private fun finishMatch(
    context: PermissionChecker.Context,
    originalCommand: String,
    filesToCheck: List<File>,
    operation: FileOperation,
    newWorkDir: File?,
    isPathProducer: Boolean = false
  ): MatchResult {
    if (filesToCheck.isEmpty()) return MatchResult.NONE
    val approvals = mutableListOf<PermissionDecision.Approved>()
    for (file in filesToCheck) {
      val request = FilePermissionRequest.request(context, file, operation)
      when (val decision = context.checker.getDecision(context, request)) {
        is PermissionDecision.Approved -> approvals.add(decision)
        else -> return MatchResult.NONE
      }
    }
    // isDirectory is read from disk, so paths that do not exist are described as files.
    val isAnyDirectory = filesToCheck.any { it.isDirectory }
    val isAnyFile = filesToCheck.any { !it.isDirectory }
    val verb = if (operation == FileOperation.LIST) "lists" else "reads"
    val gerund = if (operation == FileOperation.LIST) "listing" else "reading"
    val noun = if (filesToCheck.size > 1) {
      if (isAnyDirectory && isAnyFile) "files and directories"
      else if (isAnyDirectory) "directories"
      else "files"
    } else {
      if (isAnyDirectory) "a directory" else "a file"
    }
    val filesString = filesToCheck.joinToString(", ") { FilePermissionRequest.getDisplayPath(context, it) }
    val pronoun = if (filesToCheck.size > 1) {
      if (isAnyDirectory && isAnyFile) "them"
      else if (isAnyDirectory) "those directories"
      else "those files"
    } else {
      if (isAnyDirectory) "that directory" else "that file"
    }
    val builder = StringBuilder()
    // Hints are used only for a single file. If they contain the project, the text says "in the
    // project"; otherwise it names the first directory hint, or says plainly that access to the
    // file is already permitted.
    val hints = if (approvals.size == 1) approvals.first().hints ?: emptySet() else emptySet()
    builder.append("The `$originalCommand` command is automatically approved because it only $verb $noun ")
    if (!hints.contains(context.project)) {
      val dir = hints.filterIsInstance<File>().firstOrNull()
      if (dir != null) {
        if (filesToCheck.size == 1 && FileUtil.filesEqual(dir, filesToCheck[0])) {
          builder.append("($filesString), and $gerund $pronoun is already permitted.")
        } else {
          builder.append("($filesString), and $gerund files under ${FilePermissionRequest.getDisplayPath(context, dir)} is already permitted.")
        }
      } else {
        builder.append("($filesString), and $gerund $pronoun is already permitted.")
      }
    } else {
      builder.append("in the project ($filesString), and $gerund files there is already permitted.")
    }
    val rationale = builder.toString()
    return MatchResult(PermissionDecision.Approved(rationale), newWorkDir, affectedFiles = filesToCheck, pipedFiles = if (isPathProducer) filesToCheck else null)
  }

  /**
   * Treats "~" paths as absolute because toAbsolutePath expands them. On Windows, UNC paths and
   * drive-letter paths also count.
   */
  private fun isAbsolutePath(path: String): Boolean {
    if (path.startsWith("/") || path.startsWith("~")) return true
    if (SystemInfo.isWindows) {
      if (path.startsWith("\\\\")) return true
      if (path.length >= 2 && path[1] == ':') return true
    }
    return false
  }

  private fun expandUserHome(path: String) = FileUtil.expandUserHome(path)

  /**
   * Absolute and "~" paths are canonicalized, falling back to the absolute form if that throws. A
   * relative path needs workDir and gives null if it is missing or canonicalizing fails. Every
   * caller treats null as a refusal. Canonicalizing folds `..` and resolves links, so `../x` is
   * checked at its real location.
   */
  fun toAbsolutePath(path: String, workDir: File?): File? {
    if (isAbsolutePath(path)) {
      val expanded = if (path.startsWith("~")) expandUserHome(path) else path
      return try { File(expanded).canonicalFile } catch (e: Exception) { File(expanded).absoluteFile }
    }
    if (workDir == null) return null
    return try { File(workDir, path).canonicalFile } catch (e: Exception) { null }
  }

  /**
   * Splits the script on ';' outside /…/ and accepts it only if each piece is blank or an optional
   * address or range followed by p, d or q. "1,5p;/foo/d" splits into "1,5p" and "/foo/d", and
   * both match; "s/a/b/" fails. A backslash keeps the next character, so an escaped '/' or ';'
   * neither toggles the regex state nor splits.
   */
  fun isSafeSedScript(script: String): Boolean {
    val commands = mutableListOf<String>()
    var current = StringBuilder()
    var inRegex = false
    var i = 0
    while (i < script.length) {
      val c = script[i]
      if (c == '\\' && i + 1 < script.length) {
        current.append(c).append(script[i+1])
        i += 2
        continue
      }
      if (c == '/') inRegex = !inRegex
      if (c == ';' && !inRegex) {
        commands.add(current.toString())
        current = StringBuilder()
      } else {
        current.append(c)
      }
      i++
    }
    commands.add(current.toString())

    // An address is a line number, $, or a /regex/ whose body has no unescaped slash or newline.
    val addr = "(\\d+|\\$|/([^/\\n\\\\]|\\\\.)+/)"
    val singleCommandRegex = Regex("^\\s*($addr(,$addr)?)?\\s*[pdq]\\s*$")
    return commands.all { it.isBlank() || singleCommandRegex.matches(it) }
  }

  /**
   * Accepts only a single `{ print … }` or `{ printf … }` action. Quoted text is blanked out, ';',
   * '>' and '|' outside quotes refuse the script, and the remaining words must be numbers or
   * built-in variable names. `{print $1, NF}` leaves print, 1 and NF and passes; `{print $1 >
   * "out"}` fails on '>', and `{print system("x")}` fails on system.
   */
  fun isSafeAwkScript(script: String): Boolean {
    val trimmed = script.trim()
    if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return false
    val body = trimmed.substring(1, trimmed.length - 1).trim()
    if (!body.startsWith("print") && !body.startsWith("printf")) return false

    var inDoubleQuote = false
    var inSingleQuote = false
    val cleanBody = StringBuilder()
    var i = 0
    while (i < body.length) {
      val c = body[i]
      if (c == '\\' && i + 1 < body.length) {
        // An escaped pair becomes two spaces, so an escaped quote cannot open or close a quoted
        // section.
        cleanBody.append("  ")
        i += 2
        continue
      }
      val wasInQuotes = inDoubleQuote || inSingleQuote
      if (c == '"' && !inSingleQuote) {
        inDoubleQuote = !inDoubleQuote
      } else if (c == '\'' && !inDoubleQuote) {
        inSingleQuote = !inSingleQuote
      }
      val isInQuotes = inDoubleQuote || inSingleQuote
      // The quote characters and everything between them become spaces, so words inside strings
      // are never tested against the allowed list.
      if (wasInQuotes || isInQuotes) {
        cleanBody.append(' ')
      } else {
        if (c == ';' || c == '>' || c == '|') return false
        cleanBody.append(c)
      }
      i++
    }
    if (inDoubleQuote || inSingleQuote) return false

    // Operators, parentheses, commas, dots and $ act as separators, leaving only identifiers and
    // numbers to test.
    val words = Regex("[\\s+\\-*/%.,()$]+").split(cleanBody.toString()).filter { it.isNotEmpty() }
    val allowedWords = setOf("print", "printf", "NF", "NR", "FS", "OFS", "ORS", "RS")
    return words.all { it.matches(Regex("[0-9]+")) || it in allowedWords }
  }

    /**
     * Skips adb's global flags, then approves the read-only subcommands. With DEVICE_ACCESS
     * approved, it also approves the listed modifying subcommands and any shell command. Without
     * it, shell commands must pass the allow-list and the second-word checks. Returns null, which
     * the caller turns into NONE, for anything else.
     */
    private fun parseAdb(context: PermissionChecker.Context, tokens: List<String>, shellDialect: ShellDialect): MatchResult? {
        if (tokens.size < 2) return null
        var i = 1
        while (i < tokens.size && FlagSpec.isFlag(tokens[i], shellDialect)) {
            val token = tokens[i]
            val skip = ADB_GLOBAL_FLAG_SPEC.validateFlag(token, shellDialect)
            if (skip < 0) return null
            i += 1 + skip
        }
        if (i >= tokens.size) return null
        val subcommand = tokens[i++].lowercase()

        if (subcommand in SAFE_ADB_SUBCOMMANDS && subcommand != "shell") {
            return MatchResult(safeReadOnlyApproval("adb $subcommand"))
        }

        // The device-access branch comes before the shell allow-list, so once it is granted every
        // `adb shell` command is approved as a modification, and unlisted subcommands give null.
        val hasDeviceAccess = context.checker.getDecision(context, SharedPermissions.DEVICE_ACCESS.request()) is PermissionDecision.Approved
        if (hasDeviceAccess) {
            return when (subcommand) {
                "push", "install", "uninstall", "sideload", "remount", "reboot", "emu", "forward", "reverse", "attach", "detach" -> MatchResult(deviceModificationApproval("adb $subcommand"))
                "shell" -> MatchResult(deviceModificationApproval("adb shell"))
                else -> null
            }
        }

        if (subcommand == "shell") {
            if (i >= tokens.size) return null
            val shellTokens = tokens.drop(i)
            // adb joins the arguments with spaces and the device shell parses the result again
            if (ShellCommandParser.containsSpecialShellCharacters(shellTokens.joinToString(" "), ShellDialect.SH)) return null
            val shellCommand = shellTokens[0].lowercase()
            // Only the first word of the device command is matched, in lower case.
            if (shellCommand !in SAFE_ADB_SHELL_COMMANDS) return null
            
            // wm, settings, pm and am also need a read-only second word: `adb shell pm list
            // packages` is approved, while `adb shell pm uninstall x` gives null. The other
            // allowed commands are approved with any arguments.
            return when (shellCommand) {
                "wm" -> {
                    if (shellTokens.size >= 2 && shellTokens[1].lowercase() in setOf("size", "density")) {
                        MatchResult(deviceReadOnlyApproval("adb shell wm ${shellTokens[1]}"))
                    } else null
                }
                "settings" -> {
                    if (shellTokens.size >= 2 && shellTokens[1].lowercase() == "get") {
                        MatchResult(deviceReadOnlyApproval("adb shell settings get"))
                    } else null
                }
                "pm" -> {
                    if (shellTokens.size >= 2 && shellTokens[1].lowercase() in setOf("list", "path", "get-install-location")) {
                        MatchResult(deviceReadOnlyApproval("adb shell pm ${shellTokens[1]}"))
                    } else null
                }
                "am" -> {
                    if (shellTokens.size >= 2 && shellTokens[1].lowercase() in setOf("get-config", "stack")) {
                        MatchResult(deviceReadOnlyApproval("adb shell am ${shellTokens[1]}"))
                    } else null
                }
                else -> MatchResult(deviceReadOnlyApproval("adb shell $shellCommand"))
            }
        }
        return null
    }
}
