/*
 * Routes every StudioBotFlags query to whichever StudioBotFlags implementation is registered for
 * the running IDE, so callers use one internal object instead of resolving the extension point
 * themselves. Each override calls flagsForCurrentIde() afresh and forwards its arguments
 * unchanged, so no flag value is cached here and each answer comes from the provider found at the
 * moment of the call. When no extension is registered, the lookup falls back to
 * DefaultToDisabledStudioBotFlags, so a provider object is always available to delegate to. No
 * call order is required; any member may be queried at any time.
 */
package com.android.studio.ml.bot

/**
 * As a Kotlin object this is one shared instance, and since it declares no fields, callers share
 * no mutable state through it beyond the extension lookup itself.
 */
internal object CurrentStudioBotFlags : StudioBotFlags {

  /**
   * Like every member below, this repeats the extension lookup on each call; a caller that stores
   * the returned value will not see a later change of provider or flag.
   */
  override fun alwaysShareContext(): Boolean = flagsForCurrentIde().alwaysShareContext()
  override fun isIdeHistoryEventsInContext(): Boolean =
    flagsForCurrentIde().isIdeHistoryEventsInContext()

  override fun isEditorActionContextEnabled(): Boolean =
    flagsForCurrentIde().isEditorActionContextEnabled()
  /**
   * The transform switches from here down are independent queries: this object does not make
   * isTransformHistoryEnabled() or the others depend on areTransformsEnabled(), so any such
   * dependency has to live in the provider or in the callers.
   */
  override fun areTransformsEnabled(): Boolean =
    flagsForCurrentIde().areTransformsEnabled()
  override fun isTransformHistoryEnabled(): Boolean =
    flagsForCurrentIde().isTransformHistoryEnabled()
  override fun showTransformHistoryForwardBack(): Boolean =
    flagsForCurrentIde().showTransformHistoryForwardBack()
  override fun allowTransformsWithCitations(): Boolean =
    flagsForCurrentIde().allowTransformsWithCitations()

  override fun isMultiFileTransformOutputEnabled(): Boolean =
    flagsForCurrentIde().isMultiFileTransformOutputEnabled()

  override fun isTransformSessionDiffEditorViewerEnabled(): Boolean =
    flagsForCurrentIde().isTransformSessionDiffEditorViewerEnabled()

  override fun areFlexibleTransformSuggestionsEnabled(): Boolean =
    flagsForCurrentIde().areFlexibleTransformSuggestionsEnabled()

  override fun areExperimentalSlashActionsEnabled(): Boolean =
    flagsForCurrentIde().areExperimentalSlashActionsEnabled()

  override fun isContextAttachmentEnabled(): Boolean =
    flagsForCurrentIde().isContextAttachmentEnabled()

  override fun isAttachmentSupportEnabled(): Boolean =
    flagsForCurrentIde().isAttachmentSupportEnabled()

  override fun isTestGenerationEnabled(): Boolean =
    flagsForCurrentIde().isTestGenerationEnabled()

  override fun isTestScenarioGenerationEnabled(): Boolean =
    flagsForCurrentIde().isTestScenarioGenerationEnabled()

  override fun useCurrentFileContext(): Boolean =
    flagsForCurrentIde().useCurrentFileContext()

  override fun useRecentFilesContext(): Boolean =
    flagsForCurrentIde().useRecentFilesContext()

  override fun useAgentsMdContext(): Boolean =
    flagsForCurrentIde().useAgentsMdContext()

  override fun isAgentsMdGenerationEnabled(): Boolean =
    flagsForCurrentIde().isAgentsMdGenerationEnabled()

  /**
   * Names such as Kb, Bm25, Gias, Aida, GCA, G1 and Lucindex are passed through as they stand;
   * this object attaches no meaning to them and only forwards the call.
   */
  override fun isKbEnabled(): Boolean =
    flagsForCurrentIde().isKbEnabled()

  override fun useBm25ForFindFilesTool(): Boolean =
    flagsForCurrentIde().useBm25ForFindFilesTool()

  override fun useBm25ForGrepTool(): Boolean =
    flagsForCurrentIde().useBm25ForGrepTool()


  override fun isCompilerErrorContextEnabled(): Boolean =
    flagsForCurrentIde().isCompilerErrorContextEnabled()

  override fun isProjectFactsContextEnabled(): Boolean =
    flagsForCurrentIde().isProjectFactsContextEnabled()

  override fun isFolderContextSelectionEnabled(): Boolean =
    flagsForCurrentIde().isFolderContextSelectionEnabled()

  /**
   * Returns a Long count taken straight from the provider; no bound or check is applied here, so a
   * zero or negative value reaches callers exactly as the provider gives it.
   */
  override fun folderContextMaxIncludedFiles(): Long =
    flagsForCurrentIde().folderContextMaxIncludedFiles()

  override fun isCommitMessageSuggestionEnabled(): Boolean =
    flagsForCurrentIde().isCommitMessageSuggestionEnabled()

  override fun isCommitMessageSuggestionOverrideEnabled(): Boolean =
    flagsForCurrentIde().isCommitMessageSuggestionOverrideEnabled()

  override fun isRethinkVariableNamesActionEnabled(): Boolean =
    flagsForCurrentIde().isRethinkVariableNamesActionEnabled()

  override fun isRenameActionEnabled(): Boolean =
    flagsForCurrentIde().isRenameActionEnabled()

  override fun isPromptLibraryEnabled(): Boolean =
    flagsForCurrentIde().isPromptLibraryEnabled()

  /**
   * The prompt library switches are forwarded separately, so a provider may report built-in
   * prompts, rules or chat lookup as enabled even when isPromptLibraryEnabled() is false;
   * combining them is left to callers.
   */
  override fun usePromptLibraryBuiltInPrompts(): Boolean =
    flagsForCurrentIde().usePromptLibraryBuiltInPrompts()

  override fun isPromptLibraryRulesEnabled(): Boolean =
    flagsForCurrentIde().isPromptLibraryRulesEnabled()

  override fun isPromptLibraryChatLookupEnabled(): Boolean =
    flagsForCurrentIde().isPromptLibraryChatLookupEnabled()

  override fun isAgentNotificationsEnabled(): Boolean =
    flagsForCurrentIde().isAgentNotificationsEnabled()

  /**
   * The MCP switches here are one-line forwards like the rest; keeping host, auth, settings,
   * registry and UI servers as separate calls lets a provider turn each on without the others.
   */
  override fun isMcpHostEnabled(): Boolean = flagsForCurrentIde().isMcpHostEnabled()
  override fun isMcpAuthEnabled(): Boolean = flagsForCurrentIde().isMcpAuthEnabled()
  override fun isMcpSettingsEnabled(): Boolean = flagsForCurrentIde().isMcpSettingsEnabled()
  override fun isMcpRegistryEnabled(): Boolean = flagsForCurrentIde().isMcpRegistryEnabled()
  override fun isStudiobotMcpUiServersEnabled(): Boolean = flagsForCurrentIde().isStudiobotMcpUiServersEnabled()
  override fun isAutoScrollButtonEnabled(): Boolean = flagsForCurrentIde().isAutoScrollButtonEnabled()

  override fun isApplyChangesActionEnabled(): Boolean = flagsForCurrentIde().isApplyChangesActionEnabled()

  override fun isReplaceTextToolEnabled(): Boolean = flagsForCurrentIde().isReplaceTextToolEnabled()

  override fun isAcceptChangesActionEnabled(): Boolean =
    flagsForCurrentIde().isAcceptChangesActionEnabled()

  override fun isDebounceAfterFetchingEnabled(): Boolean =
    flagsForCurrentIde().isDebounceAfterFetchingEnabled()

  /**
   * The millisecond value is forwarded untouched; this object does not tie it to
   * isDebounceAfterFetchingEnabled(), so callers decide whether to read it at all when debouncing
   * is off.
   */
  override fun debounceAfterFetchingMs(): Long =
    flagsForCurrentIde().debounceAfterFetchingMs()

  override fun isSuggestionSmartGroupingEnabled(): Boolean =
    flagsForCurrentIde().isSuggestionSmartGroupingEnabled()

  override fun isQueryCodeCompletionEnabled(): Boolean =
    flagsForCurrentIde().isQueryCodeCompletionEnabled()

  override fun isQueryCyclicExpandEnabled(): Boolean =
    flagsForCurrentIde().isQueryCyclicExpandEnabled()

  override fun isIncludeSymbolReferences(): Boolean =
    flagsForCurrentIde().isIncludeSymbolReferences()

  override fun isReadOutlineToolEnabled(): Boolean =
    flagsForCurrentIde().isReadOutlineToolEnabled()

  override fun isFindDeclarationToolEnabled(): Boolean =
    flagsForCurrentIde().isFindDeclarationToolEnabled()

  override fun isReadUrlToolEnabled(): Boolean =
    flagsForCurrentIde().isReadUrlToolEnabled()

  override fun isShowThoughts(): Boolean =
    flagsForCurrentIde().isShowThoughts()

  override fun isCodeSearchPaginationEnabled(): Boolean =
    flagsForCurrentIde().isCodeSearchPaginationEnabled()

  override fun isFixWithGeminiEditorActionEnabled(): Boolean =
    flagsForCurrentIde().isFixWithGeminiEditorActionEnabled()

  override fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean =
    flagsForCurrentIde().areBuildConfigFilesInAskGeminiContextIncluded()

  override fun supportGiasEnterprise(): Boolean =
    flagsForCurrentIde().supportGiasEnterprise()

  /**
   * Unlike the Boolean members, this returns a StudioBotFlags.Companion.DasherAccountSupportMode,
   * so every provider, the fallback included, has to supply a mode value rather than a plain on or
   * off answer.
   */
  override fun supportGiasDasherAccounts(): StudioBotFlags.Companion.DasherAccountSupportMode =
    flagsForCurrentIde().supportGiasDasherAccounts()

  override fun isShowShimmeringPlaceholder(): Boolean =
    flagsForCurrentIde().isShowShimmeringPlaceholder()

  override fun isSlashCommandEnabled(): Boolean =
    flagsForCurrentIde().isSlashCommandEnabled()

  override fun isJpsToolEnabled(): Boolean =
    flagsForCurrentIde().isJpsToolEnabled()

  override fun isAgentModeEnabled(): Boolean =
    flagsForCurrentIde().isAgentModeEnabled()

  override fun isAskModeInDropdownEnabled(): Boolean =
    flagsForCurrentIde().isAskModeInDropdownEnabled()

  override fun isNewProjectAgentEnabled(): Boolean =
    flagsForCurrentIde().isNewProjectAgentEnabled()

  override fun isWebSearchToolEnabled(): Boolean =
    flagsForCurrentIde().isWebSearchToolEnabled()

  override fun isAdvertiserEnabled(): Boolean =
    flagsForCurrentIde().isAdvertiserEnabled()

  override fun isBringYourOwnKeyEnabled(): Boolean =
    flagsForCurrentIde().isBringYourOwnKeyEnabled()

  override fun verifyUserTierInAidaRpcs(): Boolean =
    flagsForCurrentIde().verifyUserTierInAidaRpcs()

  override fun isNextPredictionEnabled(): Boolean =
    flagsForCurrentIde().isNextPredictionEnabled()

  override fun isNextPredictionDebugSettingsEnabled(): Boolean =
    flagsForCurrentIde().isNextPredictionDebugSettingsEnabled()

  /**
   * The only member with a parameter: isAgentMode is handed to the provider unchanged, so a
   * provider can give different answers for agent and non-agent callers, for example true when
   * passed true and false when passed false.
   */
  override fun isQueryStateInTimelineEnabled(isAgentMode: Boolean): Boolean =
    flagsForCurrentIde().isQueryStateInTimelineEnabled(isAgentMode)

  override fun isPlanToolEnabled(): Boolean =
    flagsForCurrentIde().isPlanToolEnabled()

  override fun isNewProjectAgentUiPlanEnabled(): Boolean =
    flagsForCurrentIde().isNewProjectAgentUiPlanEnabled()

  override fun isTlDrModeEnabled(): Boolean =
    flagsForCurrentIde().isTlDrModeEnabled()

  override fun isMultiSessionChatEnabled(): Boolean =
    flagsForCurrentIde().isMultiSessionChatEnabled()

  override fun isStopButtonEnabled(): Boolean =
    flagsForCurrentIde().isStopButtonEnabled()

  /**
   * Forwarded independently of isStopButtonEnabled(); this object does not check that stopping is
   * possible before reporting whether a stopped response is deleted.
   */
  override fun deleteResponseAfterStop(): Boolean =
    flagsForCurrentIde().deleteResponseAfterStop()

  override fun isEditChatRequestButtonEnabled(): Boolean =
    flagsForCurrentIde().isEditChatRequestButtonEnabled()

  override fun isDeleteChatRequestButtonEnabled(): Boolean =
    flagsForCurrentIde().isDeleteChatRequestButtonEnabled()

  override fun isRegenerateChatRequestButtonEnabled(): Boolean =
    flagsForCurrentIde().isRegenerateChatRequestButtonEnabled()

  override fun isLocalModelsEnabled(): Boolean =
    flagsForCurrentIde().isLocalModelsEnabled()

  override fun isRemoteModelsEnabled(): Boolean =
    flagsForCurrentIde().isRemoteModelsEnabled()

  override fun isGCAModelPickerEnabled(): Boolean =
    flagsForCurrentIde().isGCAModelPickerEnabled()

  override fun isVerboseBackendTracingEnabled(): Boolean =
    flagsForCurrentIde().isVerboseBackendTracingEnabled()

  override fun isTerminalSelectionEnabled(): Boolean =
    flagsForCurrentIde().isTerminalSelectionEnabled()

  override fun isAgentChangesDrawerEnabled(): Boolean =
    flagsForCurrentIde().isAgentChangesDrawerEnabled()

  override fun isChatCheckpointEnabled(): Boolean =
    flagsForCurrentIde().isChatCheckpointEnabled()

  override fun isTipsCardEnabled(): Boolean = flagsForCurrentIde().isTipsCardEnabled()

  override fun isMessageQueueEnabled(): Boolean =
    flagsForCurrentIde().isMessageQueueEnabled()

  override fun isAgentCriticEnabled(): Boolean =
    flagsForCurrentIde().isAgentCriticEnabled()

  override fun isAgentCriticViaMainPassesEnabled(): Boolean =
    flagsForCurrentIde().isAgentCriticViaMainPassesEnabled()

  override fun isAskUserToolEnabled(): Boolean =
    flagsForCurrentIde().isAskUserToolEnabled()

  override fun isRunShellCommandEnabled(): Boolean =
    flagsForCurrentIde().isRunShellCommandEnabled()

  override fun isPermissionModelEnabled(): Boolean =
    flagsForCurrentIde().isPermissionModelEnabled()

  override fun useLucindexForRag(): Boolean =
    flagsForCurrentIde().useLucindexForRag()

  /**
   * The diff switches are separate queries; the whitespace option below is not gated here on
   * isInlineDiffEnabled() or isWordDiffEnabled().
   */
  override fun isInlineDiffEnabled(): Boolean =
    flagsForCurrentIde().isInlineDiffEnabled()

  override fun isWordDiffEnabled(): Boolean =
    flagsForCurrentIde().isWordDiffEnabled()

  override fun isInlineDiffWordDiffIgnoreWhitespaceEnabled(): Boolean =
    flagsForCurrentIde().isInlineDiffWordDiffIgnoreWhitespaceEnabled()

  /**
   * Declared as a property with a custom getter instead of a stored value, so each read repeats
   * the lookup just as the functions do; an initializer here would keep the first provider's
   * answer for the life of the object.
   */
  override val isModelIdHintEnabled: Boolean
    get() = flagsForCurrentIde().isModelIdHintEnabled

  override fun isRemoveRedundantToolCalls(): Boolean =
    flagsForCurrentIde().isRemoveRedundantToolCalls()

  /**
   * The return type is inferred from the delegate, so it follows whatever the interface declares
   * for isDisplayTokenUsage without being restated here.
   */
  override fun isDisplayTokenUsage() = flagsForCurrentIde().isDisplayTokenUsage()

  override fun isContextCompressionEnabled(): Boolean =
    flagsForCurrentIde().isContextCompressionEnabled()

  override fun isG1IntegrationEnabled(): Boolean =
    flagsForCurrentIde().isG1IntegrationEnabled()

  override fun isSkillsEnabled(): Boolean =
    flagsForCurrentIde().isSkillsEnabled()

  override fun isQuickEditEnabled(): Boolean =
    flagsForCurrentIde().isQuickEditEnabled()

  override fun isPlanningModeEnabled(): Boolean =
    flagsForCurrentIde().isPlanningModeEnabled()

  /**
   * The Int limit is forwarded without clamping; callers receive the provider's number, including
   * any zero or negative value, unchanged.
   */
  override fun maxAgentLlmCalls(): Int =
    flagsForCurrentIde().maxAgentLlmCalls()

  override fun isAiCodeBackendEnabled(): Boolean =
    flagsForCurrentIde().isAiCodeBackendEnabled()

  override fun isUserQuotaUiEnabled(): Boolean =
    flagsForCurrentIde().isUserQuotaUiEnabled()

  override fun isContextAttachmentChangesEnabled(): Boolean =
    flagsForCurrentIde().isContextAttachmentChangesEnabled()

  override fun areExternalModelsEnabled(): Boolean =
    flagsForCurrentIde().areExternalModelsEnabled()

  /**
   * Reads the registered StudioBotFlags extensions on every call. When several are registered,
   * only the first in the extension list is used and the rest are ignored; when the list is empty,
   * firstOrNull() yields null and the elvis operator substitutes DefaultToDisabledStudioBotFlags,
   * so the result is never null.
   */
  private fun flagsForCurrentIde(): StudioBotFlags =
    StudioBotFlags.EP_NAME.extensionList.firstOrNull()
      ?: DefaultToDisabledStudioBotFlags
}
