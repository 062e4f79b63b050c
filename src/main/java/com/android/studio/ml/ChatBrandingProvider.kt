/*
 * Wraps three branding providers and answers every branding property and function from
 * defaultBranding alone, so using this object directly always gives the default look and text.
 * Callers that know which chat model provider classes are active call forModelProviderClasses to
 * get one of the three wrapped providers instead. The object holds no state beyond the three
 * provider references, and as a data class it compares equal to another with the same three
 * providers.
 */
package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * A [ProductBrandingProvider] decorator that chooses the appropriate product branding provider based
 * on the active chat model provider classes.
 */
internal data class ChatBrandingProvider(
  val defaultBranding: ProductBrandingProvider,
  val firstPartyBranding: ProductBrandingProvider,
  val thirdPartyBranding: ProductBrandingProvider,
) : ProductBrandingProvider {
  /**
   * Each property below is a getter that reads defaultBranding again on every access, so it
   * reflects whatever that provider returns at that moment. None of these members read
   * firstPartyBranding or thirdPartyBranding; only forModelProviderClasses selects them.
   */
  override val agentsToolsDeprecationMessage: AgentsToolsDeprecationsMessage?
    get() = defaultBranding.agentsToolsDeprecationMessage
  override val releaseChannel: String?
    get() = defaultBranding.releaseChannel
  override val tipsCardInformation: TipsCardInformation?
    get() = defaultBranding.tipsCardInformation
  override val isPreview: Boolean
    get() = defaultBranding.isPreview
  override val announcementCardInformation: AnnouncementCardInformation?
    get() = defaultBranding.announcementCardInformation
  override val toolWindowTitle: String
    get() = defaultBranding.toolWindowTitle
  override val productName: String
    get() = defaultBranding.productName
  override val completionStatusProductPrefix: String
    get() = defaultBranding.completionStatusProductPrefix
  override val diffInEditorKeep: String
    get() = defaultBranding.diffInEditorKeep
  override val diffInEditorKeepToolbarDescription: String
    get() = defaultBranding.diffInEditorKeepToolbarDescription
  override val diffInEditorRevert: String
    get() = defaultBranding.diffInEditorRevert
  override val diffInEditorRevertToolbarDescription: String
    get() = defaultBranding.diffInEditorRevertToolbarDescription
  override val diffKeepAll: String
    get() = defaultBranding.diffKeepAll
  override val diffKeepChange: String
    get() = defaultBranding.diffKeepChange
  override val diffRevertAll: String
    get() = defaultBranding.diffRevertAll
  override val diffRevertChange: String
    get() = defaultBranding.diffRevertChange
  override val responseStoppedText: String
    get() = defaultBranding.responseStoppedText
  override val quickfixText: String
    get() = defaultBranding.quickfixText
  override val settingsMenuText: String
    get() = defaultBranding.settingsMenuText
  override val statusBarMenuText: String
    get() = defaultBranding.statusBarMenuText
  override val editorMenuText: String
    get() = defaultBranding.editorMenuText
  override val editorMenuIcon: Icon
    get() = defaultBranding.editorMenuIcon
  override val statusBarMenuIconOffline: Icon
    get() = defaultBranding.statusBarMenuIconOffline
  override val statusBarMenuIconInActive: Icon
    get() = defaultBranding.statusBarMenuIconInActive
  override val statusBarMenuIconActive: Icon
    get() = defaultBranding.statusBarMenuIconActive
  override val statusBarMenuIconIgnored: Icon
    get() = defaultBranding.statusBarMenuIconIgnored
  override val askText: String
    get() = defaultBranding.askText
  override val askDescription: String
    get() = defaultBranding.askDescription
  override val toolWindowIcon: Icon
    get() = defaultBranding.toolWindowIcon
  override val botAvatarKey: IntelliJIconKey
    get() = defaultBranding.botAvatarKey
  override val suggestCommitMessageIcon: Icon
    get() = defaultBranding.suggestCommitMessageIcon
  override val chatWelcomeInformation: ChatWelcomeInformation?
    get() = defaultBranding.chatWelcomeInformation
  override val releaseNotesUrl: String
    get() = defaultBranding.releaseNotesUrl
  override val documentationUrl: String
    get() = defaultBranding.documentationUrl
  override val agentModePreviewBanner: String
    get() = defaultBranding.agentModePreviewBanner
  override val bringYourOwnKeyMessage: BringYourOwnKeyMessage?
    get() = defaultBranding.bringYourOwnKeyMessage
  override val signInText: String
    get() = defaultBranding.signInText
  override val experimentalNoticeMarkdown: String
    get() = defaultBranding.experimentalNoticeMarkdown
  override val experimentalNoticeHtml: String
    get() = defaultBranding.experimentalNoticeHtml
  override val chatWelcomeMessage: String
    get() = defaultBranding.chatWelcomeMessage

  /**
   * The flags and user info are passed through unchanged, so a null banner from defaultBranding
   * stays null here.
   */
  override fun bottomTimelineTierBannerText(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
  ): String? = defaultBranding.bottomTimelineTierBannerText(studioBotFlags, userInfo)

  /**
   * Calling the default provider's composable from inside this one emits its UI into the caller's
   * composition at the same spot, with the caller's modifier.
   */
  @Composable
  override fun TierBadgeUi(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
    modifier: Modifier,
  ) = defaultBranding.TierBadgeUi(studioBotFlags, userInfo, modifier)

  /**
   * The same modifier is forwarded, so layout is set by the caller as if defaultBranding were used
   * directly.
   */
  @Composable
  override fun UserQuotaIndicatorUi(modifier: Modifier) =
    defaultBranding.UserQuotaIndicatorUi(modifier)

  /**
   * Forwarded with no arguments, so the message depends only on defaultBranding.
   */
  override fun defaultRunningQueryStateMessage(): String =
    defaultBranding.defaultRunningQueryStateMessage()

  /**
   * The greeting follows the response mode given, but always uses defaultBranding's wording.
   */
  override fun greetingSecondLine(responseMode: ResponseMode): String =
    defaultBranding.greetingSecondLine(responseMode)

  /**
   * Named arguments keep the two adjacent Booleans from being swapped when they are forwarded.
   */
  override fun queryBoxHint(
    contextAttachmentEnabled: Boolean,
    folderContextSelectionEnabled: Boolean,
  ): String =
    defaultBranding.queryBoxHint(
      contextAttachmentEnabled = contextAttachmentEnabled,
      folderContextSelectionEnabled = folderContextSelectionEnabled,
    )

  /**
   * The list is returned as defaultBranding builds it, including when it is empty.
   */
  override fun sampleQueries(responseMode: ResponseMode): List<String> =
    defaultBranding.sampleQueries(responseMode)

  /**
   * Returns a wrapped provider, not this decorator, so later calls skip the forwarding above. Only
   * a single active class picks a specific branding. For example, an empty list or a list of two
   * classes returns defaultBranding even if every entry is first party. A list with one
   * first-party class returns firstPartyBranding, and one with any other class returns
   * thirdPartyBranding.
   */
  fun forModelProviderClasses(modelProviderClasses: List<String>): ProductBrandingProvider {
    // Checking the size first also guarantees that index 0 exists before the first-party check
    // reads it.
    return if (modelProviderClasses.size != 1) {
      defaultBranding
    } else if (ChatModelProvider.isProviderClassFirstParty(modelProviderClasses[0])) {
      firstPartyBranding
    } else {
      thirdPartyBranding
    }
  }
}
