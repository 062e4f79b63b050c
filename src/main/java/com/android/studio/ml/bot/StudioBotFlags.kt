/*
 * Declares the plug-in's feature flags as an interface in which every member has a default body,
 * so an implementer overrides only the flags it turns on and inherits false, 0 or DISABLED for the
 * rest. The example IDE's ExampleIdeFlags delegates to DefaultToDisabledStudioBotFlags and
 * overrides three flags, and main registers it on EP_NAME before the window is built. The one
 * derived flag, areExternalModelsEnabled, calls two other flags through the interface, so an
 * override of either of those also changes its answer unless it is overridden as well.
 */
package com.android.studio.ml.bot

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * The feature flags of the plug-in. The IDE that hosts the plug-in registers its own answers on
 * [EP_NAME]; [getInstance] reads them through [CurrentStudioBotFlags]. Every default here is the
 * disabled answer, which is what [DefaultToDisabledStudioBotFlags] gives when no IDE registers any.
 */
interface StudioBotFlags {
  /**
   * Every Boolean flag in this run defaults to false, so a flag added here leaves existing
   * implementers compiling and keeps the feature off until an IDE overrides it.
   */
  fun alwaysShareContext(): Boolean = false
  fun isIdeHistoryEventsInContext(): Boolean = false
  fun isEditorActionContextEnabled(): Boolean = false
  fun areTransformsEnabled(): Boolean = false
  fun isTransformHistoryEnabled(): Boolean = false
  fun showTransformHistoryForwardBack(): Boolean = false
  fun allowTransformsWithCitations(): Boolean = false
  fun isMultiFileTransformOutputEnabled(): Boolean = false
  fun isTransformSessionDiffEditorViewerEnabled(): Boolean = false
  fun areFlexibleTransformSuggestionsEnabled(): Boolean = false
  fun areExperimentalSlashActionsEnabled(): Boolean = false
  fun isContextAttachmentEnabled(): Boolean = false
  fun isAttachmentSupportEnabled(): Boolean = false
  fun isTestGenerationEnabled(): Boolean = false
  fun isTestScenarioGenerationEnabled(): Boolean = false
  fun useCurrentFileContext(): Boolean = false
  fun useRecentFilesContext(): Boolean = false
  fun useAgentsMdContext(): Boolean = false
  fun isAgentsMdGenerationEnabled(): Boolean = false
  fun isKbEnabled(): Boolean = false
  fun useBm25ForFindFilesTool(): Boolean = false
  fun useBm25ForGrepTool(): Boolean = false
  fun isCompilerErrorContextEnabled(): Boolean = false
  fun isProjectFactsContextEnabled(): Boolean = false
  fun isFolderContextSelectionEnabled(): Boolean = false
  fun isCommitMessageSuggestionEnabled(): Boolean = false
  fun isCommitMessageSuggestionOverrideEnabled(): Boolean = false
  fun isRethinkVariableNamesActionEnabled(): Boolean = false
  fun isRenameActionEnabled(): Boolean = false
  fun isPromptLibraryEnabled(): Boolean = false
  fun usePromptLibraryBuiltInPrompts(): Boolean = false
  fun isPromptLibraryRulesEnabled(): Boolean = false
  fun isPromptLibraryChatLookupEnabled(): Boolean = false
  fun isAgentNotificationsEnabled(): Boolean = false
  /**
   * ExampleIdeFlags turns this on, along with isAgentCriticEnabled and isPermissionModelEnabled;
   * in that IDE every other flag keeps its default.
   */
  fun isMcpHostEnabled(): Boolean = false
  fun isMcpAuthEnabled(): Boolean = false
  fun isMcpSettingsEnabled(): Boolean = false
  fun isMcpRegistryEnabled(): Boolean = false
  fun isStudiobotMcpUiServersEnabled(): Boolean = false
  fun isAutoScrollButtonEnabled(): Boolean = false
  fun isApplyChangesActionEnabled(): Boolean = false
  fun isReplaceTextToolEnabled(): Boolean = false
  fun isAcceptChangesActionEnabled(): Boolean = false
  /**
   * debounceAfterFetchingMs below gives the delay this flag gates, and that delay also defaults to
   * 0.
   */
  fun isDebounceAfterFetchingEnabled(): Boolean = false
  fun isSuggestionSmartGroupingEnabled(): Boolean = false
  fun isQueryCodeCompletionEnabled(): Boolean = false
  fun isQueryCyclicExpandEnabled(): Boolean = false
  fun isIncludeSymbolReferences(): Boolean = false
  fun isReadOutlineToolEnabled(): Boolean = false
  fun isFindDeclarationToolEnabled(): Boolean = false
  fun isReadUrlToolEnabled(): Boolean = false
  fun isShowThoughts(): Boolean = false
  fun isCodeSearchPaginationEnabled(): Boolean = false
  fun isFixWithGeminiEditorActionEnabled(): Boolean = false
  fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean = false
  fun supportGiasEnterprise(): Boolean = false
  fun isShowShimmeringPlaceholder(): Boolean = false
  fun isSlashCommandEnabled(): Boolean = false
  fun isJpsToolEnabled(): Boolean = false
  fun isAgentModeEnabled(): Boolean = false
  fun isAskModeInDropdownEnabled(): Boolean = false
  fun isNewProjectAgentEnabled(): Boolean = false
  fun isWebSearchToolEnabled(): Boolean = false
  fun isAdvertiserEnabled(): Boolean = false
  fun isBringYourOwnKeyEnabled(): Boolean = false
  fun verifyUserTierInAidaRpcs(): Boolean = false
  fun isNextPredictionEnabled(): Boolean = false
  fun isNextPredictionDebugSettingsEnabled(): Boolean = false
  fun isPlanToolEnabled(): Boolean = false
  fun isNewProjectAgentUiPlanEnabled(): Boolean = false
  fun isTlDrModeEnabled(): Boolean = false
  fun isMultiSessionChatEnabled(): Boolean = false
  fun isStopButtonEnabled(): Boolean = false
  fun deleteResponseAfterStop(): Boolean = false
  fun isEditChatRequestButtonEnabled(): Boolean = false
  fun isDeleteChatRequestButtonEnabled(): Boolean = false
  fun isRegenerateChatRequestButtonEnabled(): Boolean = false
  /**
   * This flag and isRemoteModelsEnabled both feed areExternalModelsEnabled. For example, local
   * true and remote false gives true there, and only both false gives false.
   */
  fun isLocalModelsEnabled(): Boolean = false
  fun isRemoteModelsEnabled(): Boolean = false
  fun isGCAModelPickerEnabled(): Boolean = false
  fun isVerboseBackendTracingEnabled(): Boolean = false
  fun isTerminalSelectionEnabled(): Boolean = false
  fun isAgentChangesDrawerEnabled(): Boolean = false
  fun isChatCheckpointEnabled(): Boolean = false
  fun isTipsCardEnabled(): Boolean = false
  fun isMessageQueueEnabled(): Boolean = false
  fun isAgentCriticEnabled(): Boolean = false
  fun isAgentCriticViaMainPassesEnabled(): Boolean = false
  fun isAskUserToolEnabled(): Boolean = false
  fun isRunShellCommandEnabled(): Boolean = false
  fun isPermissionModelEnabled(): Boolean = false
  fun useLucindexForRag(): Boolean = false
  fun isInlineDiffEnabled(): Boolean = false
  fun isWordDiffEnabled(): Boolean = false
  fun isInlineDiffWordDiffIgnoreWhitespaceEnabled(): Boolean = false
  fun isRemoveRedundantToolCalls(): Boolean = false
  fun isContextCompressionEnabled(): Boolean = false
  fun isG1IntegrationEnabled(): Boolean = false
  fun isSkillsEnabled(): Boolean = false
  fun isQuickEditEnabled(): Boolean = false
  fun isPlanningModeEnabled(): Boolean = false
  fun isAiCodeBackendEnabled(): Boolean = false
  fun isUserQuotaUiEnabled(): Boolean = false
  fun isContextAttachmentChangesEnabled(): Boolean = false

  /**
   * Unlike the flags above, this one takes the chat mode, but the default ignores it and answers
   * false for agent and non-agent mode alike; an override may answer each mode differently.
   */
  fun isQueryStateInTimelineEnabled(isAgentMode: Boolean): Boolean = false

  fun isDisplayTokenUsage(): Boolean = false

  /**
   * A property rather than a function, so an implementer overrides it with an override val or a
   * getter instead of an override fun.
   */
  val isModelIdHintEnabled: Boolean
    get() = false

  /** Upper bound on the files one folder attachment adds to the context. */
  fun folderContextMaxIncludedFiles(): Long = 0

  /** Delay after a fetch before suggestions are shown, when [isDebounceAfterFetchingEnabled]. */
  fun debounceAfterFetchingMs(): Long = 0

  /** Upper bound on the model calls of one agent run. */
  fun maxAgentLlmCalls(): Int = 0

  /**
   * Answers with an enum rather than a Boolean; DISABLED is the off answer, in line with the other
   * defaults.
   */
  fun supportGiasDasherAccounts(): DasherAccountSupportMode = DasherAccountSupportMode.DISABLED

  /** External models are the local and the remote ones, so either flag turns them on. */
  fun areExternalModelsEnabled(): Boolean = isLocalModelsEnabled() || isRemoteModelsEnabled()

  /**
   * The companion holds the extension point and the shared enum, so callers reach them as
   * StudioBotFlags.EP_NAME and StudioBotFlags.getInstance() without an instance.
   */
  companion object {
    // The example IDE's main calls EP_NAME.point.registerExtension(ExampleIdeFlags) on this point
    // before it schedules the window on the Swing thread.
    val EP_NAME: ExtensionPointName<StudioBotFlags> = ExtensionPointName.create("com.android.studio.ml.studioBotFlags")

    /** The flags of the current IDE. */
    fun getInstance(): StudioBotFlags = CurrentStudioBotFlags

    /** Whether accounts of managed (Dasher) domains may use the plug-in. */
    enum class DasherAccountSupportMode {
      /**
       * DISABLED is what the interface's default supportGiasDasherAccounts returns.
       */
      DISABLED,
      ENABLED,
    }
  }
}

/** The flags used when the IDE registers none: every feature is off. */
internal object DefaultToDisabledStudioBotFlags : StudioBotFlags
