/*
 * Decides whether an agent may run a shell command, and builds the prompt shown when it may not
 * run unasked. A command line is split into parts by ShellCommandParser. match walks the parts in
 * order, passing each one, with the working directory left by earlier `cd` parts, to matchPart.
 * matchPart checks the deny and allow lists of ExecutePermissionState, unwraps wrappers such as
 * `sudo` or `bash -c` by recursing into match, and falls back to SafeCommandMatcher. A denied part
 * denies the whole line, and an undecided part makes it ASK. ExecutePermissionRequest reuses the
 * same matching to offer still-unapproved commands as allow-list entries.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.sandbox.ShellSandboxSettings
import java.io.File
import org.jetbrains.annotations.VisibleForTesting

/**
 * Rules come from ExecutePermissionState: an allowed and a disallowed command list. In either list
 * the entry `*` is a wildcard that matchPart only consults after the specific entries and, for
 * allowing, after the danger checks.
 */
open class ExecutePermission(
    id: String,
    displayName: String,
    hint: String = "",
    icon: ToolIcon = BasicToolIcon.EXECUTE
) : Permission(id, displayName, hint, icon) {

  /**
   * Used wherever no state has been stored, as the `?: permission.defaultState` lookups in the
   * request class show.
   */
  override val defaultState: ExecutePermissionState = ExecutePermissionState()

  override fun match(
      context: PermissionChecker.Context,
      request: PermissionRequest,
      state: PermissionState,
  ): PermissionDecision? {
    // Only an execute request checked against execute state is judged here; any other pairing
    // returns null.
    if (request is ExecutePermissionRequest && state is ExecutePermissionState) {
      // Only the decision is returned; the new working directory and rationale held in the
      // MatchResult are dropped at this point.
      return match(context, state, request.command, request.shellDialect, request.workDir).decision
    }
    return null
  }

  /**
   * Judges a whole command line. The result's newWorkDir is the directory after all `cd` parts;
   * e.g. `cd build && make` with workDir `/p` checks `make` with the directory computed for
   * `build`. The line is Approved only if every part was Approved, and the rationales of the parts
   * are joined without duplicates.
   */
  fun match(
      context: PermissionChecker.Context,
      state: ExecutePermissionState,
      fullCommand: String,
      shellDialect: ShellDialect,
      workDir: File?,
  ): MatchResult {
    val parts = splitCommand(fullCommand, shellDialect)
    val rationales = mutableListOf<String>()
    var currentWorkDir = workDir
    var needsUserApproval = false
    // The previous part's MatchResult, handed to SafeCommandMatcher along with the next part; it
    // is null for the first part.
    var pipingContext: MatchResult? = null

    for (part in parts) {
      val trimmedPart = part.trim()
      val tokens = ShellCommandParser.tokenize(trimmedPart, shellDialect)
      val result =
          matchPart(
              context,
              state,
              trimmedPart,
              tokens,
              shellDialect,
              currentWorkDir,
              pipingContext,
          )

      val (decision, newWorkDir, partRationale) = result

      // A deny in any part wins over approvals in the others and skips the remaining parts.
      if (decision is PermissionDecision.Denied) return MatchResult(decision, rationale = partRationale)
      if (partRationale != null) rationales.add(partRationale)
      // A null decision means no rule spoke for the part, which counts the same as ASK.
      if (decision == null || decision == PermissionDecision.ASK) needsUserApproval = true

      // A part that does not change directory returns null and keeps the current one.
      if (newWorkDir != null) currentWorkDir = newWorkDir

      pipingContext = result
    }

    // ifBlank turns an empty join, when no part gave a rationale, into null.
    val combinedRationale = rationales.distinct().joinToString("\n").ifBlank { null }
    return if (needsUserApproval) {
      MatchResult(PermissionDecision.ASK, currentWorkDir, combinedRationale)
    } else {
      // The rationale travels inside the Approved decision, and MatchResult's default for
      // rationale copies it back out.
      MatchResult(
          decision = PermissionDecision.Approved(combinedRationale),
          newWorkDir = currentWorkDir,
      )
    }
  }

  /**
   * Result of judging a command or a part. A null decision means undecided. The rationale defaults
   * to the decision's own rationale, so a result built from a decision alone still carries it.
   * newWorkDir is the directory for following parts, or null to keep the current one.
   */
  data class MatchResult(
      val decision: PermissionDecision?,
      val newWorkDir: File? = null,
      val rationale: String? = decision?.rationale,
      val affectedFiles: List<File>? = null,
      val pipedFiles: List<File>? = null,
  ) {
    companion object {
      /**
       * The undecided result, which match turns into ASK; matchPart returns it when a wrapper
       * assigns a sensitive environment variable.
       */
      val NONE = MatchResult(null, null)
    }
  }

  /**
   * Judges one part in a fixed order: wrapper commands, brace alternatives, specific deny entries,
   * specific allow entries, the `*` deny entry, substitutions in the command name, dangerous
   * constructs, sensitive assignments, the `*` allow entry, plain assignments, and last
   * SafeCommandMatcher. Outside the wrapper branch, a matching specific deny entry beats every
   * allow entry, an exact allow entry beats a `*` deny, and the `*` allow entry never approves a
   * part that isDangerous flags.
   */
  private fun matchPart(
      context: PermissionChecker.Context,
      state: ExecutePermissionState,
      part: String,
      tokens: List<String>,
      shellDialect: ShellDialect,
      workDir: File?,
      pipingContext: MatchResult? = null,
  ): MatchResult {
    val i = ShellCommandParser.skipAssignments(tokens, shellDialect)
    // i is the index of the first token after leading assignments; a part made only of assignments
    // gets an empty command name.
    var commandName = if (i < tokens.size) tokens[i] else ""
    // A wrapper is known by its base name, so `/usr/bin/env` is read as `env`.
    var lowerCommandName = ShellUtils.normalizeCommandName(commandName, shellDialect).lowercase()

    // A wrapper is judged through the command it runs; an allow entry for the wrapper itself only
    // counts once the wrapped command is approved.
    if (isInvocationCommand(lowerCommandName, shellDialect)) {
      // Only specific deny entries are checked here; e.g. a deny entry `sudo` equals the name
      // exactly and so denies every `sudo ...` part.
      if (isCommandDenied(lowerCommandName, listOf(commandName), state, shellDialect)) {
        return MatchResult(PermissionDecision.DENIED)
      }

      // null means the wrapper assigns a sensitive environment variable, which leaves the part
      // undecided. An empty string means nothing is nested, and the part falls through to the
      // ordinary checks below.
      val nestedCommand =
          skipInvocationFlags(lowerCommandName, tokens.drop(i + 1), shellDialect)
              ?: return MatchResult.NONE

      if (!nestedCommand.isEmpty()) {
        // The nested text goes through match again with the same state and working directory, so
        // it is split into parts and any wrappers inside it are unwrapped in turn.
        val result = match(context, state, nestedCommand, shellDialect, workDir)
        if (result.decision is PermissionDecision.Denied) {
          return MatchResult(result.decision, rationale = result.rationale)
        } else if (result.decision is PermissionDecision.Approved) {
          // The nested command is approved, so the invoking command's own entries decide.
          if (isCommandAllowed(lowerCommandName, listOf(commandName), state, shellDialect)) {
            return MatchResult(
                result.decision,
                result.newWorkDir,
                result.rationale,
                result.affectedFiles,
            )
          } else if (
              isCommandDenied(
                  lowerCommandName,
                  listOf(commandName),
                  state,
                  shellDialect,
                  includeWildcard = true,
              )
          ) {
            // A `*` deny entry overrides an approved nested command unless the wrapper has a
            // specific allow entry, which was checked just before.
            return MatchResult(
                PermissionDecision.DENIED,
                newWorkDir = result.newWorkDir,
                rationale = result.rationale,
            )
          } else if (
              isCommandAllowed(
                  lowerCommandName,
                  listOf(commandName),
                  state,
                  shellDialect,
                  includeWildcard = true,
              )
          ) {
            // Reached only when no deny entry applied, so `*` in the allow list covers a wrapper
            // whose nested command is approved.
            return MatchResult(
                result.decision,
                result.newWorkDir,
                result.rationale,
                result.affectedFiles,
            )
          }
        }

        // The nested command is not approved, or is approved with no allow entry for the wrapper;
        // the whole part, wrapper included, is then given to SafeCommandMatcher.
        val safeResult =
            SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(
                context,
                part,
                shellDialect,
                workDir,
                pipingContext,
            )
        // Any decision from the safe matcher is final; without one the user is asked, keeping the
        // nested command's directory, rationale and files.
        if (safeResult.decision != null) return safeResult

        return MatchResult(
            PermissionDecision.ASK,
            newWorkDir = result.newWorkDir,
            rationale = result.rationale,
            affectedFiles = result.affectedFiles,
        )
      }
    }

    // Each alternative of a brace expansion is checked against the deny list.
    if (
        shellDialect == ShellDialect.SH &&
        commandName.startsWith("{") &&
        commandName.endsWith("}")
    ) {
      // E.g. `{rm,ls}` yields `rm` and `ls`; each is checked as a command name with the `*` deny
      // entry included.
      val options =
          commandName.removeSurrounding("{", "}").split(",").map { it.trim() }
      for (option in options) {
        if (isCommandDenied(option, listOf(option), state, shellDialect, includeWildcard = true)) {
          return MatchResult(PermissionDecision.DENIED)
        }
      }
    }

    // Checked before any allow entry, so a specific deny entry wins over a specific allow entry
    // for the same part.
    if (isCommandDenied(part, tokens, state, shellDialect)) {
      return MatchResult(PermissionDecision.DENIED)
    }

    // An allow entry matches only a part free of dangerous constructs, unless the part equals the
    // entry character for character.
    if (isCommandAllowed(part, tokens, state, shellDialect)) {
      val safeResult =
          SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(
              context,
              part,
              shellDialect,
              workDir,
              pipingContext,
          )
      // A safe-matcher approval is returned as is, with its own rationale and files; otherwise the
      // allow entry's message is used, which isAlreadyApprovedCommandMessage recognises.
      if (safeResult.decision is PermissionDecision.Approved) return safeResult

      // The directory is recomputed here so an allowed `cd` part still moves the parts after it.
      return MatchResult(
          alreadyApproved(part),
          newWorkDir = calculateNewWorkDir(tokens, shellDialect, workDir),
      )
    }

    // `*` in the deny list denies every part not already covered by a specific allow entry above.
    if (isCommandDenied(part, tokens, state, shellDialect, includeWildcard = true)) {
      return MatchResult(PermissionDecision.DENIED)
    }

    if (
        commandName.contains("\$(") ||
            commandName.contains("`") ||
            commandName.contains("<(") ||
            commandName.contains(">(")
    ) {
      // A substitution in the command name can run arbitrary code, so ask the user.
      return MatchResult(PermissionDecision.ASK)
    }

    // isDangerous covers special shell characters and `find` actions such as `-exec` or `-delete`.
    if (isDangerous(part, tokens, shellDialect)) {
      return MatchResult(PermissionDecision.ASK)
    }

    // Because this comes before the `*` allow entry, a sensitive assignment asks even when
    // everything is allowed.
    if (ShellCommandParser.isSensitiveEnvVarAssignment(tokens, shellDialect)) {
      return MatchResult(PermissionDecision.ASK)
    }

    if (isCommandAllowed(part, tokens, state, shellDialect, includeWildcard = true)) {
      val safeResult =
          SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(
              context,
              part,
              shellDialect,
              workDir,
              pipingContext,
          )
      if (safeResult.decision is PermissionDecision.Approved) return safeResult

      return MatchResult(
          alreadyApproved(part),
          newWorkDir = calculateNewWorkDir(tokens, shellDialect, workDir),
      )
    }

    // E.g. `export FOO=bar` passes when FOO is not a sensitive variable.
    if (isImplicitlyAllowedAssignment(part, tokens, shellDialect)) {
      return MatchResult(
          PermissionDecision.Approved(
              rationale =
                  "The assignment is automatically approved because " +
                      "it is not a sensitive environment variable."
          )
      )
    }

    // Last resort: SafeCommandMatcher may approve, deny or leave the part undecided.
    val result =
        SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(
            context,
            part,
            shellDialect,
            workDir,
            pipingContext,
        )
    if (result.decision == null) {
      // An undecided part asks, but still reports its directory change so later parts are judged
      // in the right place.
      return MatchResult(
          PermissionDecision.ASK,
          newWorkDir = result.newWorkDir ?: calculateNewWorkDir(tokens, shellDialect, workDir),
      )
    } else {
      return result
    }
  }

  /**
   * Specific entries are always consulted; the `*` entry only when includeWildcard is set, which
   * lets matchPart place the wildcard after its other checks.
   */
  private fun isCommandAllowed(
      part: String,
      tokens: List<String>,
      state: ExecutePermissionState,
      shellDialect: ShellDialect,
      includeWildcard: Boolean = false,
  ): Boolean {
    if (includeWildcard && state.allowedCommands.contains("*")) {
      return true
    }
    return state.allowedCommands.any { allowed ->
      allowed != "*" && matchesAllowedCommand(part, tokens, allowed, shellDialect)
    }
  }

  /**
   * Mirrors isCommandAllowed for the disallowed list.
   */
  private fun isCommandDenied(
      part: String,
      tokens: List<String>,
      state: ExecutePermissionState,
      shellDialect: ShellDialect,
      includeWildcard: Boolean = false,
  ): Boolean {
    if (includeWildcard && state.disallowedCommands.contains("*")) {
      return true
    }
    return state.disallowedCommands.any { disallowed ->
      disallowed != "*" && matchesDeniedCommand(part, tokens, disallowed, shellDialect)
    }
  }

  /**
   * Strict safety means a part with special shell characters or a sensitive variable before the
   * command never matches an allow entry by prefix.
   */
  private fun matchesAllowedCommand(
      part: String,
      tokens: List<String>,
      allowed: String,
      shellDialect: ShellDialect,
  ): Boolean =
      matchesCommand(
          part,
          tokens,
          allowed,
          shellDialect,
          strictSafety = true,
      )

  /**
   * Deny entries skip the safety requirement, so a dangerous variant of a denied command is still
   * denied.
   */
  private fun matchesDeniedCommand(
      part: String,
      tokens: List<String>,
      disallowed: String,
      shellDialect: ShellDialect,
  ): Boolean =
      matchesCommand(
          part,
          tokens,
          disallowed,
          shellDialect,
          strictSafety = false,
      )

  /**
   * Checks whether [part] matches [pattern].
   *
   * If [strictSafety] is true, it requires [part] to be considered safe, meaning it doesn't
   * contain any special shell characters or sensitive environment variables. If [strictSafety]
   * is false, it still requires [part] to look like a general command matching the pattern,
   * but there's no requirement to be safe.
   */
  private fun matchesCommand(
      part: String,
      partTokens: List<String>,
      pattern: String,
      shellDialect: ShellDialect,
      strictSafety: Boolean,
  ): Boolean {
    // Exact text equality wins before any safety check, so an entry holding a full command,
    // special characters and all, approves exactly that text.
    if (part == pattern) return true
    if (strictSafety && isDangerous(part, partTokens, shellDialect)) return false

    val patternTokens = ShellCommandParser.tokenize(pattern, shellDialect)
    // An empty part or pattern never matches by prefix.
    if (partTokens.isEmpty() || patternTokens.isEmpty()) return false

    // Leading assignments are skipped in the part only; the pattern's first token is always taken
    // as its command.
    val partIdx = ShellCommandParser.skipAssignments(partTokens, shellDialect)
    if (strictSafety) {
      // Reject assignments of sensitive environment variables before the command.
      for (j in 0..<partIdx) {
        val partToken = partTokens[j]
        val varName =
            if (partToken.contains("=")) {
              partToken.substringBefore("=")
            } else {
              partToken
            }
        if (varName.isNotEmpty() && ShellUtils.isSensitiveEnvVar(varName, shellDialect)) {
          return false
        }
      }
    }
    // A part made only of assignments has no command to compare.
    if (partIdx == partTokens.size) return false
    val partBinaryToken = partTokens[partIdx]
    val patternBinaryToken = patternTokens[0]
    // Through isSameCommand, a pattern `ls` matches a request `/bin/ls`, but a pattern `/bin/ls`
    // does not match a bare `ls`.
    if (!isSameCommand(partBinaryToken, patternBinaryToken, shellDialect)) return false

    var partArgs = partTokens.drop(partIdx + 1)
    val patternArgs = patternTokens.drop(1)
    val binaryName = ShellUtils.normalizeCommandName(partBinaryToken, shellDialect)

    // Global flags of git and adb are dropped from the request's arguments before comparing, so a
    // pattern written without them still matches.
    if (binaryName == "git" || binaryName == "adb") {
      val spec =
          if (binaryName == "git") SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC
          else SafeCommandMatcher.ADB_GLOBAL_FLAG_SPEC
      val requestHasDoubleDash = partArgs.firstOrNull() == "--"
      val partSkipCount = spec.skipFlags(partArgs, 0, shellDialect)
      // A leading `--` that the spec neither skips nor accepts leaves the request unmatched.
      if (requestHasDoubleDash && partSkipCount == 0 && !spec.acceptsDoubleDash) return false
      // A config override (`git -c key=value`) can make git run another program, so an allow
      // entry never covers it.
      if (strictSafety && binaryName == "git" &&
          partArgs.take(partSkipCount).any { SafeCommandMatcher.isGitConfigFlag(it) }) return false
      partArgs = partArgs.drop(partSkipCount)
    }

    // A pattern that is only a command matches any arguments. Otherwise its arguments must be a
    // prefix of the request's; e.g. `npm run` matches `npm run build` but not `npm test` or a bare
    // `npm`.
    if (patternArgs.isEmpty()) return true
    if (partArgs.size < patternArgs.size) return false

    for (j in patternArgs.indices) {
      // Arguments compare as exact text, with no case folding or globbing.
      if (partArgs[j] != patternArgs[j]) return false
    }
    return true
  }

  fun request(
      command: String,
      shellDialect: ShellDialect = ShellDialect.default(),
      workDir: File? = null,
  ) = ExecutePermissionRequest(command, shellDialect, workDir)

  /**
   * Same as the File overload, turning a non-null path string into a File.
   */
  fun request(
      command: String,
      shellDialect: ShellDialect = ShellDialect.default(),
      workDir: String?,
  ) = ExecutePermissionRequest(command, shellDialect, workDir?.let { File(it) })

  /**
   * A request to run one command line. Its rationale and prompt are judged with
   * SharedPermissions.EXECUTE_PERMISSION and the stored state, not with the instance that built
   * the request.
   */
  class ExecutePermissionRequest(
      val command: String,
      val shellDialect: ShellDialect = ShellDialect.default(),
      val workDir: File? = null,
  ) : PermissionRequest() {
    // Takes the companion's defaultSandboxBypass when the request is created; the `and bypass
    // sandbox` checkbox sets it to true.
    var bypassSandbox: Boolean = defaultSandboxBypass

    override fun displayName(): String = "The agent wants permission to execute $command"

    // DEVICE_ACCESS is added only when the first command of the line, after leading assignments,
    // is `adb`; an `adb` later in the line does not add it.
    override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> {
      val permissions = mutableListOf<Permission>()
      permissions.add(SharedPermissions.EXECUTE_PERMISSION)

      val tokens = ShellCommandParser.tokenize(command, shellDialect)
      val i = ShellCommandParser.skipAssignments(tokens, shellDialect)
      if (i < tokens.size &&
          ShellUtils.normalizeCommandName(tokens[i], shellDialect) == "adb") {
        permissions.add(SharedPermissions.DEVICE_ACCESS)
      }

      return permissions.toList()
    }

    // Commands worth offering as allow-list entries, in first-seen order without duplicates. The
    // stored state is used so that commands already allowed are left out.
    private fun getSubCommandsToOfferForAutoApproval(
        context: PermissionChecker.Context
    ): List<String> {
      val permission = SharedPermissions.EXECUTE_PERMISSION
      val state =
          (context.checker.settings.get(permission) ?: permission.defaultState)
              as ExecutePermissionState

      val commandNames = mutableListOf<String>()
      collectSubCommands(permission, context, state, commandNames, command, workDir)
      return commandNames.distinct()
    }

    // Walks the parts as match does, but records a name to offer for each part that is not
    // approved. The name is the bare command, `git` or `adb` plus a subcommand, or `adb shell`
    // plus the program it runs. No piping context is passed to matchPart here.
    private fun collectSubCommands(
        permission: ExecutePermission,
        context: PermissionChecker.Context,
        state: ExecutePermissionState,
        commandNames: MutableList<String>,
        fullCommand: String,
        workDir: File?,
    ) {
      val parts = splitCommand(fullCommand, shellDialect)
      var currentWorkDir = workDir
      for (part in parts) {
        val trimmedPart = part.trim()
        val tokens = ShellCommandParser.tokenize(trimmedPart, shellDialect)
        val match =
            permission.matchPart(
                context,
                state,
                trimmedPart,
                tokens,
                shellDialect,
                currentWorkDir,
            )
        // Directory changes carry over even from parts that are not approved.
        currentWorkDir = match.newWorkDir ?: currentWorkDir

        if (match.decision is PermissionDecision.Approved) continue

        var i = ShellCommandParser.skipAssignments(tokens, shellDialect)
        // Operator tokens are skipped too, so the command is the first token that is neither an
        // assignment nor an operator.
        while (i < tokens.size && shellDialect.isOperator(tokens[i])) {
          i++
        }
        if (i < tokens.size) {
          val binaryToken = tokens[i]
          val commandName = ShellUtils.normalizeCommandName(binaryToken, shellDialect)
          val lowerCommandName = commandName.lowercase()
          // Shells are never offered themselves; for them only the nested command is collected
          // below.
          if (!isShell(lowerCommandName)) {
            // Only the command name is matched, to see whether an entry already covers the command
            // as a whole; e.g. with `git` allowed, nothing is offered for `git push`.
            val commandMatch =
                permission.match(
                    context,
                    state,
                    binaryToken, // the raw token, not the normalized name
                    shellDialect,
                    currentWorkDir,
                )

            if (commandMatch.decision !is PermissionDecision.Approved) {
              if (lowerCommandName != "git" && lowerCommandName != "adb") {
                commandNames.add(commandName)
              } else {
                val spec =
                    if (lowerCommandName == "git") SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC
                    else SafeCommandMatcher.ADB_GLOBAL_FLAG_SPEC
                // j is the first token after the global flags; if it is not a flag, it is the
                // subcommand, e.g. `git push origin` offers `git push`.
                val j = spec.skipFlags(tokens, i + 1, shellDialect)
                if (j < tokens.size && !tokens[j].startsWith("-")) {
                  val subcommand = tokens[j]
                  if (lowerCommandName == "adb" && subcommand == "shell") {
                    // `adb shell pm list` offers `adb shell pm`; with no program after `shell`,
                    // `adb shell` is offered.
                    if (j + 1 < tokens.size && !tokens[j + 1].startsWith("-")) {
                      commandNames.add("adb shell ${tokens[j + 1]}")
                    } else {
                      commandNames.add("$commandName $subcommand")
                    }
                  } else {
                    commandNames.add("$commandName $subcommand")
                  }
                } else {
                  // With no subcommand found, the bare name is offered.
                  commandNames.add(commandName)
                }
              }
            }
          }
          // Wrappers are unwrapped so the commands they run can be offered too, e.g. `sudo make`
          // may offer both `sudo` and `make`.
          if (isInvocationCommand(lowerCommandName, shellDialect)) {
            val nestedCommand =
                skipInvocationFlags(lowerCommandName, tokens.drop(i + 1), shellDialect)
            if (nestedCommand != null && !nestedCommand.isEmpty()) {
              collectSubCommands(
                  permission,
                  context,
                  state,
                  commandNames,
                  nestedCommand,
                  currentWorkDir,
              )
            }
          }
        }
      }
    }

    // The rationale is recomputed from the state stored when the request is shown.
    override fun createRequestRationale(context: PermissionChecker.Context): String? {
      val permission = SharedPermissions.EXECUTE_PERMISSION
      val state =
          (context.checker.settings.get(permission) ?: permission.defaultState)
              as ExecutePermissionState
      val result = permission.match(context, state, command, shellDialect, workDir)
      return result.rationale
    }

    // Builds the prompt: a message naming the command, an Allow option whose checkboxes add
    // offered commands to the allow list or bypass the sandbox, and a Cancel option. Without any
    // checkbox, Allow approves this run only.
    override fun getApprovalOptions(context: PermissionChecker.Context): ApprovalOptions {
      val permission = SharedPermissions.EXECUTE_PERMISSION
      val state =
          (context.checker.settings.get(permission) ?: permission.defaultState)
              as ExecutePermissionState

      // Offers are dropped if they end in `=`, contain special shell characters, or are already
      // approved under the current state.
      val alwaysAllowOptions =
          getSubCommandsToOfferForAutoApproval(context).filter { commandName ->
            !commandName.endsWith("=") &&
                !ShellCommandParser.containsSpecialShellCharacters(commandName, shellDialect) &&
                permission.match(context, state, commandName, shellDialect, workDir).decision !is
                    PermissionDecision.Approved
          }
      // Offers that isSafeToAlwaysAllow rejects are still shown, but labelled as powerful.
      val (safeOptions, riskyOptions) =
          alwaysAllowOptions.partition { isSafeToAlwaysAllow(it, shellDialect) }

      val sandboxSettings = ShellSandboxSettings.getInstance()
      // The bypass checkbox is shown only when commands run in the sandbox and still ask for
      // confirmation there.
      val showSandboxBypass =
          sandboxSettings.useSandbox && !sandboxSettings.skipConfirmationInSandbox

      val message =
          buildString {
            append("The agent needs your permission to run the command `$command`.")
            appendRationale(context)
            appendLine()
            append("Allow agents and tools to use executable commands?")
          }

      val options = mutableListOf<PermissionRequest.ApprovalOption>()
      val alwaysAllowCheckboxes = mutableListOf<PermissionRequest.Checkbox>()
      if (showSandboxBypass) {
        alwaysAllowCheckboxes.add(
            PermissionRequest.Checkbox(
                "and bypass sandbox",
                action = { bypassSandbox = true },
            )
        )
      }
      for (commandName in safeOptions) {
        // Persistent checkbox whose action adds the name to the stored allow list through
        // updateState; it runs only if the box is checked when Allow is chosen.
        alwaysAllowCheckboxes.add(
            PermissionRequest.Checkbox(
                "Add **`$commandName`** to allow list",
                persistent = true,
                action = {
                  context.checker.updateState(permission) { state ->
                    with(ExecutePermissionState) { state.updateAllowedCommands(listOf(commandName)) }
                  }
                },
            )
        )
      }
      for (commandName in riskyOptions) {
        alwaysAllowCheckboxes.add(
            PermissionRequest.Checkbox(
                "Add **`$commandName`** to allow list (**caution: powerful command**)",
                persistent = true,
                action = {
                  context.checker.updateState(permission) { state ->
                    with(ExecutePermissionState) { state.updateAllowedCommands(listOf(commandName)) }
                  }
                },
            )
        )
      }

      if (alwaysAllowCheckboxes.isNotEmpty()) {
        // Allow runs the action of each checked box before approving, so chosen entries and the
        // sandbox bypass take effect with this approval.
        options.add(
            PermissionRequest.ApprovalOption(
                "Allow",
                "Allow running this command, and apply the selected options",
                default = true,
                checkboxes = alwaysAllowCheckboxes,
                action = { option ->
                  option.checkboxes.forEach { checkbox ->
                    if (checkbox.checked.value) {
                      checkbox.action()
                    }
                  }
                  PermissionDecision.APPROVED
                },
            )
        )
        options.add(
            PermissionRequest.ApprovalOption(
                "Cancel and do not allow",
                "Don't allow this time, but ask again next time",
            ) { PermissionDecision.DENIED },
        )
      } else {
        // No checkboxes to offer, so Allow approves this single run.
        options.add(
            PermissionRequest.ApprovalOption(
                "Allow",
                "Allow running this command once, but ask again next time",
                default = true,
            ) { PermissionDecision.APPROVED },
        )
        options.add(
            PermissionRequest.ApprovalOption(
                "Cancel and do not allow",
                "Don't allow this time, but ask again next time",
            ) { PermissionDecision.DENIED },
        )
      }

      return ApprovalOptions(context.project, this, permission, context.checker, permission.icon, message, options = options)
    }
  }

  companion object {
    /**
     * Marked for tests; a change affects only requests created after it.
     */
    @VisibleForTesting var defaultSandboxBypass: Boolean = false

    // Leading commands that are not considered safe to always allow.
    private val UNSAFE_FIRST_COMMANDS =
      setOf(
        "chroot",
        "timeout",
        "ltrace",
        "python",
        "repeat",
        "select",
        "source",
        "strace",
        "python3",
        "!",
        "&",
        ".",
        "do",
        "fi",
        "if",
        "sg",
        "sh",
        "su",
        "awk",
        "cmd",
        "csh",
        "for",
        "gdb",
        "gem",
        "ksh",
        "lua",
        "npm",
        "npx",
        "php",
        "sed",
        "ssh",
        "zsh",
        "bash",
        "case",
        "dash",
        "done",
        "elif",
        "else",
        "esac",
        "eval",
        "find",
        "java",
        "lldb",
        "node",
        "open",
        "perl",
        "pwsh",
        "ruby",
        "sudo",
        "tcsh",
        "then",
        "javac",
        "runas",
        "until",
        "watch",
        "while",
        "builtin",
        "powershell",
        "command",
        "function",
        "runuser",
      )

    /**
     * Splits a command line into the parts judged one by one; both match and collectSubCommands go
     * through it.
     */
    fun splitCommand(command: String, shellDialect: ShellDialect): List<String> {
      return ShellCommandParser.parse(command, shellDialect)
    }

    /**
     * Returns the directory a part moves to, or null when the part is not a directory change or
     * its target cannot be known. E.g. in SH, `cd src` resolves `src` against workDir, a bare `cd`
     * resolves `~`, and `cd -` returns null.
     */
    @VisibleForTesting
    internal fun calculateNewWorkDir(
        tokens: List<String>,
        shellDialect: ShellDialect,
        workDir: File?,
    ): File? {
      val start = ShellCommandParser.skipAssignments(tokens, shellDialect)
      if (start >= tokens.size) return null

      val firstToken = tokens[start]
      // In CMD a lone drive letter such as `D:` switches drive, so it maps to that drive's root
      // `D:\`.
      if (
          shellDialect == ShellDialect.CMD &&
              ShellUtils.isWindowsDriveLetter(firstToken) &&
              firstToken.length == 2 &&
              tokens.size == 1
      ) {
        return SafeCommandMatcher.toAbsolutePath(firstToken + "\\", workDir)
      }

      val cmdName = ShellUtils.normalizeCommandName(firstToken, shellDialect).lowercase()

      // Only the dialect's directory-change commands move the working directory.
      if (cmdName !in shellDialect.cdCommands()) return null

      var targetDirToken: String? = null
      var drive = false

      // The target is the first argument that is not a flag, and the search stops at an operator.
      for (idx in start + 1..<tokens.size) {
        val token = tokens[idx]
        if (shellDialect.isOperator(token)) break

        if (shellDialect == ShellDialect.CMD) {
          // CMD's `/d` flag lets `cd` change drive too, which the drive check below relies on.
          if (token.equals("/d", ignoreCase = true)) {
            drive = true
            continue
          }
          // Any other token starting with `/` is taken as the target in CMD.
          if (token.startsWith("/")) {
            targetDirToken = token
            break
          }
        }

        if (!token.startsWith("-")) {
          targetDirToken = token
          break
        }

        // A lone `-` would otherwise be skipped as a flag; it is kept as the target so the result
        // becomes null.
        if (shellDialect == ShellDialect.SH && token == "-") {
          targetDirToken = "-"
          break
        }
      }

      // Without a target, CMD's `cd` leaves the directory unchanged, while SH's goes home.
      if (targetDirToken == null) {
        if (shellDialect == ShellDialect.CMD) return null
        return SafeCommandMatcher.toAbsolutePath("~", workDir)
      }

      if (shellDialect == ShellDialect.CMD) {
        // `cd D:` in CMD does not switch to that drive, so the directory stays as it is.
        if (ShellUtils.isWindowsDriveLetter(targetDirToken) && targetDirToken.length == 2) {
          return null
        }

        // Without `/d`, a path on another drive changes nothing; e.g. with workDir `C:\p`, `cd
        // d:\x` gives null while `cd c:\x` resolves. A null workDir also gives null.
        if (!drive && targetDirToken.length >= 2 && targetDirToken[1] == ':') {
          val currentDrive = workDir?.absolutePath?.getOrNull(0)?.toString()?.lowercase()
          val targetDrive = targetDirToken[0].toString().lowercase()
          if (currentDrive == null || currentDrive != targetDrive) {
            return null
          }
        }

        // CMD does not expand `~`, so it names a folder inside the current directory.
        if (targetDirToken == "~") {
          return SafeCommandMatcher.toAbsolutePath("./~", workDir)
        }
      }

      if (shellDialect == ShellDialect.SH && targetDirToken == "-") {
        return null
      }

      return SafeCommandMatcher.toAbsolutePath(targetDirToken, workDir)
    }

    /**
     * Decides whether an offered entry is shown plainly or flagged as powerful. A trailing `=` is
     * dropped for the sensitive-variable check. Wrappers, special characters, empty names and
     * commands in UNSAFE_FIRST_COMMANDS are risky, while any `git` or `adb` entry is plain; e.g.
     * `ls` is plain and `python3 x` is risky.
     */
    fun isSafeToAlwaysAllow(name: String, shellDialect: ShellDialect): Boolean {
      val baseName = if (name.endsWith("=")) name.dropLast(1) else name
      if (ShellUtils.isSensitiveEnvVar(baseName, shellDialect)) return false

      if (
          isInvocationCommand(name, shellDialect) ||
              ShellCommandParser.containsSpecialShellCharacters(name, shellDialect)
      ) {
        return false
      }

      val tokens = ShellCommandParser.tokenize(name, shellDialect)
      if (tokens.isEmpty()) return false

      val firstToken = tokens[0]
      val command = ShellUtils.normalizeCommandName(firstToken, shellDialect).lowercase()

      if (command == "git" || command == "adb") return true

      return command !in UNSAFE_FIRST_COMMANDS
    }

    /**
     * Shell interpreters plus `.`, `source`, `eval` and `exec`, compared in lowercase;
     * collectSubCommands uses this to avoid offering them.
     */
    fun isShell(name: String): Boolean {
      val cmd = name.lowercase()
      return cmd in
          setOf(
              "bash",
              "sh",
              "ksh",
              "zsh",
              "dash",
              "csh",
              "tcsh",
              "powershell",
              "pwsh",
              "cmd",
              ".",
              "source",
              "eval",
              "exec",
          )
    }

    /**
     * Commands that run another command from their arguments or set variables, per dialect;
     * dialects other than PowerShell and CMD use the POSIX-style list. Names with no branch of
     * their own in skipInvocationFlags, such as `start`, have all their arguments treated as the
     * nested command.
     */
    private fun isInvocationCommand(command: String, shellDialect: ShellDialect): Boolean {
      val cmdLower = command.lowercase()
      return when (shellDialect) {
        ShellDialect.POWER_SHELL -> {
          cmdLower in
              setOf(
                  "start-job",
                  "set-variable",
                  "foreach-object",
                  "foreach",
                  "invoke-expression",
                  "&",
                  ".",
                  "for",
                  "pwsh",
                  "measure-command",
                  "start",
                  "powershell",
                  "start-process",
                  "new-item",
                  "invoke-command",
                  "set-item",
                  "new-variable",
              )
        }
        ShellDialect.CMD -> {
          cmdLower in setOf("cmd", "for", "set", "call", "runas", "start")
        }
        else -> {
          cmdLower in
              setOf(
                  "export",
                  "renice",
                  "setenv",
                  "source",
                  ".",
                  "sh",
                  "su",
                  "env",
                  "ksh",
                  "set",
                  "zsh",
                  "bash",
                  "dash",
                  "eval",
                  "exec",
                  "nice",
                  "sudo",
                  "time",
                  "nohup",
                  "xargs",
                  "parallel",
                  "runuser",
              )
        }
      }
    }

    /** The flags of `nice`, `renice`, `sudo` and `time` that take a value. */
    private val WRAPPER_FLAG_SPECS =
        mapOf(
            "nice" to FlagSpec(parameterized = "n", requiredParamLongFlags = setOf("adjustment")),
            "renice" to FlagSpec(parameterized = "n", requiredParamLongFlags = setOf("priority")),
            "sudo" to
                FlagSpec(
                    safeShortFlags = "AbBEeHiKklNnPSsVv",
                    parameterized = "aCcDgpRrTtUu",
                    requiredParamLongFlags =
                        setOf(
                            "auth-type", "chdir", "chroot", "close-from", "command-timeout",
                            "group", "login-class", "other-user", "prompt", "role", "type", "user",
                        ),
                ),
            "time" to
                FlagSpec(
                    safeShortFlags = "apqv",
                    parameterized = "fo",
                    requiredParamLongFlags = setOf("format", "output"),
                ),
        )

    /**
     * Returns the command a wrapper runs, rebuilt as text from the tokens after the wrapper. The
     * result is null when the wrapper assigns a sensitive environment variable, and an empty
     * string when nothing is nested. The assert requires an invocation command; e.g. `nice -n 5
     * make` gives `make`.
     */
    private fun skipInvocationFlags(
        command: String,
        tokens: List<String>,
        shellDialect: ShellDialect,
    ): String? {
      assert(isInvocationCommand(command, shellDialect))

      // A wrapper with no arguments nests nothing.
      if (tokens.isEmpty()) return ""

      var i = 0

      when (command) {
        "source",
        "&",
        ".",
        -> {
          // Do not skip any flags
        }
        "env" -> {
          // The command name is put back in front so the check sees a full `env ...` part.
          if (ShellCommandParser.isSensitiveEnvVarAssignment(listOf(command) + tokens, shellDialect))
            return null
          i = SafeCommandMatcher.ENV_SPEC.skipFlags(tokens, 0, shellDialect)
        }
        "eval" -> {
          // The arguments are passed on unescaped
          return tokens.joinToString(" ")
        }
        "xargs" -> {
          i = SafeCommandMatcher.XARGS_SPEC.skipFlags(tokens, 0, shellDialect)
        }
        "set-variable",
        "export",
        "setenv",
        "set",
        "new-item",
        "set-item",
        "new-variable" ->
            if (
                ShellCommandParser.isSensitiveEnvVarAssignment(
                    listOf(command) + tokens,
                    shellDialect,
                )
            ) {
              // A sensitive assignment makes matchPart return MatchResult.NONE for the whole part.
              return null
            } else {
              // The remaining tokens are assignments, so there is no nested command.
              i = tokens.size
            }
        "renice",
        "nice",
        "sudo",
        "time",
        "nohup" -> {
          while (i < tokens.size) {
            val token = tokens[i]
            // `--` ends the wrapper's flags, and the next token is the command.
            if (token == "--") {
              i++
              break
            }
            if (!token.startsWith("-")) break
            // A flag's value is skipped with it, e.g. `5` in `nice -n 5 make`.
            i += 1 + maxOf(0, WRAPPER_FLAG_SPECS[command]?.validateFlag(token, shellDialect) ?: 0)
          }
        }
        "sh",
        "cmd",
        "ksh",
        "zsh",
        "bash",
        "dash",
        "pwsh",
        "powershell" -> {
          while (i < tokens.size) {
            val token = tokens[i]
            if (token == "--") {
              i++
              break
            }
            // The token after `-c`, or CMD's `/c` and `/k`, is the script itself and is returned
            // unescaped so it is parsed as shell code; `-c` as the last token yields an empty
            // string.
            if (
                token == "-c" ||
                    ((shellDialect == ShellDialect.CMD) && (token == "/c" || token == "/k"))
            ) {
              i++
              return tokens.getOrNull(i) ?: ""
            }
            // In CMD, `/` also starts a flag; the first other token begins a script file and its
            // arguments.
            if (
                !token.startsWith("-") &&
                    ((shellDialect != ShellDialect.CMD) || !token.startsWith("/"))
            ) {
              break
            }
            i++
          }
        }
        else -> {}
      }

      // The remaining tokens are escaped for the dialect before joining, since match tokenizes the
      // text again.
      return tokens.drop(i).joinToString(" ") { token ->
        shellDialect.escapeToken(token)
      }
    }

    /**
     * Determines if a command part represents a non-sensitive variable assignment that should be
     * implicitly approved. This covers standard assignments (e.g. `MY_VAR=value`) and exporting
     * non-sensitive variables.
     */
    private fun isImplicitlyAllowedAssignment(
        part: String,
        tokens: List<String>,
        shellDialect: ShellDialect,
    ): Boolean {
      if (tokens.isEmpty()) return false

      // Every token must be an assignment or one of `export`, `set` or `setenv`; e.g. `FOO=1 make`
      // fails on `make`.
      val allAssignments =
          tokens.all {
            it.contains("=") || it == "export" || it == "set" || it == "setenv"
          }
      // A bare `export` or `set` assigns nothing; it prints the whole environment.
      if (!allAssignments || tokens.none { it.contains("=") }) return false

      if (ShellCommandParser.isSensitiveEnvVarAssignment(tokens, shellDialect)) {
        return false
      }

      // A value containing shell syntax is never approved silently.
      if (ShellCommandParser.containsSpecialShellCharacters(part, shellDialect)) {
        return false
      }

      return true
    }

    /** Returns true if the command is dangerous and requires asking for permission. */
    private fun isDangerous(part: String, partTokens: List<String>, shellDialect: ShellDialect): Boolean {
      if (isDangerousFind(partTokens, shellDialect)) return true
      if (ShellCommandParser.containsSpecialShellCharacters(part, shellDialect)) return true

      return false
    }

    /**
     * True for `find` with an action that runs programs, deletes or writes files; the flags are
     * looked for anywhere after the command name, e.g. `find . -name x -delete`.
     */
    private fun isDangerousFind(tokens: List<String>, shellDialect: ShellDialect): Boolean {
      if (tokens.isEmpty()) return false

      val i = ShellCommandParser.skipAssignments(tokens, shellDialect)
      if (i >= tokens.size) return false
      val commandName = tokens[i]
      if (ShellUtils.normalizeCommandName(commandName, shellDialect) != "find") return false

      return tokens.drop(i).any { token ->
        token in
            setOf(
                "-exec",
                "-execdir",
                "-ok",
                "-okdir",
                "-delete",
                "-fprint",
                "-fprint0",
                "-fprintf",
            )
      }
    }

    /**
     * Tells whether a command name includes a directory; `\` counts as a separator only outside
     * SH.
     */
    fun hasPath(name: String, shellDialect: ShellDialect): Boolean {
      return if (shellDialect == ShellDialect.SH) {
        name.contains("/")
      } else {
        name.contains("/") || name.contains("\\")
      }
    }

    /**
     * Equal text matches. Otherwise the normalized names must match ignoring case, and when both
     * names carry a directory the parent directories must match exactly. A pattern with a
     * directory never matches a bare request name, while a bare pattern matches the name at any
     * path.
     */
    private fun isSameCommand(
        requested: String,
        pattern: String,
        shellDialect: ShellDialect,
    ): Boolean {
      if (requested == pattern) return true
      if (
          !ShellUtils.normalizeCommandName(requested, shellDialect)
              .equals(ShellUtils.normalizeCommandName(pattern, shellDialect), ignoreCase = true)
      ) {
        return false
      }

      if (hasPath(requested, shellDialect) && hasPath(pattern, shellDialect)) {
        // Outside SH, the last separator is whichever of `/` and `\` comes later.
        val lastRequested =
            if (shellDialect == ShellDialect.SH) requested.lastIndexOf('/')
            else requested.lastIndexOf('/').coerceAtLeast(requested.lastIndexOf('\\'))
        val requestedParent = if (lastRequested == -1) "" else requested.substring(0, lastRequested)
        val lastPattern =
            if (shellDialect == ShellDialect.SH) pattern.lastIndexOf('/')
            else pattern.lastIndexOf('/').coerceAtLeast(pattern.lastIndexOf('\\'))
        val patternParent = if (lastPattern == -1) "" else pattern.substring(0, lastPattern)
        if (requestedParent != patternParent) return false
      }

      if (!hasPath(requested, shellDialect) && hasPath(pattern, shellDialect)) {
        return false
      }

      return true
    }

    /**
     * Recognises the rationale built by alreadyApproved; this prefix must stay the same as the
     * text built there.
     */
    fun isAlreadyApprovedCommandMessage(message: String): Boolean {
      return message.startsWith("You have already allowed the command ")
    }

    private fun alreadyApproved(command: String): PermissionDecision.Approved {
      return PermissionDecision.Approved("You have already allowed the command `$command`.")
    }
  }
}
