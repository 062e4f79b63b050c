// Stand-in for the Jewel UI library's inline banners (org.jetbrains.jewel): a tinted, bordered box with an
// optional icon and title, the content, a row of link actions and icon actions at the end.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.icon.IconKey

/** Collects a banner's text-link actions. */
class BannerLinkActionScope internal constructor() {
  internal val actions = mutableListOf<Pair<String, () -> Unit>>()

  fun action(text: String, onClick: () -> Unit) {
    actions += text to onClick
  }
}

/** Collects a banner's icon actions, shown at its end. */
class BannerIconActionScope internal constructor() {
  internal val actions = mutableListOf<Triple<IconKey, String?, () -> Unit>>()

  fun iconAction(icon: IconKey, contentDescription: String?, onClick: () -> Unit) {
    actions += Triple(icon, contentDescription, onClick)
  }
}

/** A blue banner that informs. */
@Composable
fun InlineInformationBanner(
  modifier: Modifier = Modifier,
  title: String? = null,
  icon: (@Composable () -> Unit)?,
  iconActions: (BannerIconActionScope.() -> Unit)?,
  content: @Composable () -> Unit,
) = InlineBanner(Color(0xFFF5F8FE), Color(0xFFC2D6FC), Color(0xFF25324D), Color(0xFF35538F), modifier, title, icon, null, iconActions, content)

/** An amber banner that warns. */
@Composable
fun InlineWarningBanner(icon: (@Composable () -> Unit)?, content: @Composable () -> Unit) =
  InlineBanner(Color(0xFFFFF6DE), Color(0xFFFED277), Color(0xFF3D3223), Color(0xFF5E4D33), Modifier, null, icon, null, null, content)

/** A red banner that reports an error. */
@Composable
fun InlineErrorBanner(
  icon: (@Composable () -> Unit)?,
  linkActions: (BannerLinkActionScope.() -> Unit)?,
  content: @Composable () -> Unit,
) = InlineBanner(Color(0xFFFFF7F7), Color(0xFFFAD4D8), Color(0xFF402929), Color(0xFF5E3838), Modifier, null, icon, linkActions, null, content)

/**
 * The banner colours are fixed light and dark literals chosen by JewelTheme.isDark, whereas
 * Jewel's banners take theirs from a theme style. In this stub only the information banner takes a
 * modifier, title and icon actions, and only the error banner takes link actions; Jewel's banners
 * accept these on each kind.
 */
@Composable
private fun InlineBanner(
  lightBackground: Color,
  lightBorder: Color,
  darkBackground: Color,
  darkBorder: Color,
  modifier: Modifier,
  title: String?,
  icon: (@Composable () -> Unit)?,
  linkActions: (BannerLinkActionScope.() -> Unit)?,
  iconActions: (BannerIconActionScope.() -> Unit)?,
  content: @Composable () -> Unit,
) {
  val dark = JewelTheme.isDark
  val shape = RoundedCornerShape(8.dp)
  Row(
    modifier
      .background(if (dark) darkBackground else lightBackground, shape)
      .border(1.dp, if (dark) darkBorder else lightBorder, shape)
      .padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    icon?.invoke()
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      title?.let { Text(it, fontWeight = FontWeight.SemiBold) }
      content()
      linkActions?.let { actions ->
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
          BannerLinkActionScope().apply(actions).actions.forEach { (text, onClick) -> Link(text, onClick) }
        }
      }
    }
    iconActions?.let { actions ->
      Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        BannerIconActionScope().apply(actions).actions.forEach { (key, description, onClick) ->
          Icon(key, description, Modifier.clickable(role = Role.Button, onClick = onClick).padding(2.dp))
        }
      }
    }
  }
}
