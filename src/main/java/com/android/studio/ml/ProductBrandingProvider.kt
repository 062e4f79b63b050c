package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * The texts, icons and links of one branding of the chat: its tool window, menus, diff buttons,
 * welcome, notices and cards.
 */
interface ProductBrandingProvider {
  val agentsToolsDeprecationMessage: AgentsToolsDeprecationsMessage?
  val releaseChannel: String?
  val tipsCardInformation: TipsCardInformation?
  val isPreview: Boolean
  val announcementCardInformation: AnnouncementCardInformation?
  val toolWindowTitle: String
  val productName: String
  val completionStatusProductPrefix: String
  val diffInEditorKeep: String
  val diffInEditorKeepToolbarDescription: String
  val diffInEditorRevert: String
  val diffInEditorRevertToolbarDescription: String
  val diffKeepAll: String
  val diffKeepChange: String
  val diffRevertAll: String
  val diffRevertChange: String
  val responseStoppedText: String
  val quickfixText: String
  val settingsMenuText: String
  val statusBarMenuText: String
  val editorMenuText: String
  val editorMenuIcon: Icon
  val statusBarMenuIconOffline: Icon
  val statusBarMenuIconInActive: Icon
  val statusBarMenuIconActive: Icon
  val statusBarMenuIconIgnored: Icon
  val askText: String
  val askDescription: String
  val toolWindowIcon: Icon
  val botAvatarKey: IntelliJIconKey
  val suggestCommitMessageIcon: Icon
  val chatWelcomeInformation: ChatWelcomeInformation?
  val releaseNotesUrl: String
  val documentationUrl: String
  val agentModePreviewBanner: String
  val bringYourOwnKeyMessage: BringYourOwnKeyMessage?
  val signInText: String
  val experimentalNoticeMarkdown: String
  val experimentalNoticeHtml: String
  val chatWelcomeMessage: String

  /** The text of the banner under the timeline that tells the user's tier, or none. */
  fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo): String?

  @Composable fun TierBadgeUi(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo, modifier: Modifier)

  @Composable fun UserQuotaIndicatorUi(modifier: Modifier)

  fun defaultRunningQueryStateMessage(): String

  fun greetingSecondLine(responseMode: ResponseMode): String

  fun queryBoxHint(contextAttachmentEnabled: Boolean, folderContextSelectionEnabled: Boolean): String

  fun sampleQueries(responseMode: ResponseMode): List<String>
}

/** A tips card of the chat: its [markdown] text, and what a click on one of its links does. */
data class TipsCardInformation(val markdown: String, val onUrlClick: (String) -> Unit)

/** An announcement shown in the empty chat, with an optional title and icon. */
data class AnnouncementCardInformation(
  val title: String?,
  val icon: IconKey?,
  val markdown: String,
  val onUrlClick: (String) -> Unit,
)

/** The notice that agent tools are deprecated. */
class AgentsToolsDeprecationsMessage

/** What the chat shows to welcome the user. */
class ChatWelcomeInformation

/** The message that offers to use the user's own model key. */
class BringYourOwnKeyMessage

/** The signed-in user as the model service knows them (their tier and quota). */
class GeminiUserInfo
