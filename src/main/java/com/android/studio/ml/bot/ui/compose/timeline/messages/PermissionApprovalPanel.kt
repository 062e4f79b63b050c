/*
 * Renders the approval prompt shown when a tool handler waits for the user to grant permissions,
 * plus reusable layouts for lists of approval options. The first overload watches the handler's
 * state and, when the flag is on and the status asks for permission, passes down a callback that
 * turns a decision into an approval status on the handler's provider. The other overloads unwrap
 * the missing permissions and wrap them in an animated bordered container, which shows a header,
 * the three `PermissionAction` buttons and one description row per permission. The later layouts
 * (boolean, radio-like and simple) draw `ApprovalOption` lists through `OptionButton` and
 * `OptionCheckboxes`, each turning a click into a decision via the option's `handle`.
 * `ChoiceCircle` animates the radio indicator.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.AnimatedGradientBorderContainer
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.permissions.PermissionRequest.ApprovalOptions
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.circularProgressStyle

@Composable
fun PermissionApprovalPanel(toolHandler: ToolHandlerWithApproval){
    // Collecting the handler's state flow makes this composable recompose whenever the handler
    // emits a new state.
    val state = toolHandler.state.collectAsState().value
    // The flag is read on every recomposition; while it is off, nothing is drawn, even if the
    // handler is asking for permission.
    if(StudioBotFlags.getInstance().isPermissionModelEnabled()) {
        val status = state.approvalStatus
        if (status is ApprovalStatus.AskForPermission) {
            // Keyed on the handler, so the same lambda is reused across recompositions and rebuilt
            // only when a different handler is passed.
            val onChoice: (PermissionDecision) -> Unit = remember(toolHandler) {
                { userChoice: PermissionDecision ->
                    if (userChoice is PermissionDecision.Approved) {
                        // If the handler has no approval provider, the safe call turns the choice
                        // into a no-op.
                        toolHandler.approvalProvider?.setApprovalStatus(ApprovalStatus.ManuallyApproved)
                    } else if (userChoice is PermissionDecision.Denied) {
                        // Only `Approved` and `Denied` are mapped; any other decision subtype is
                        // dropped without changing the status.
                        toolHandler.approvalProvider?.setApprovalStatus(ApprovalStatus.Rejected)
                    }
                }
            }
            // Passing the smart-cast status selects the `AskForPermission` overload below.
            PermissionApprovalPanel(status, onChoice)
        }
    }
}

@Composable
fun PermissionApprovalPanel(
    approval: ApprovalStatus.AskForPermission,
    onChoice: (PermissionDecision) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null list renders nothing, so the panel appears only when there are missing permissions to
    // show.
    approval.missingPermissions?.let {
        PermissionApprovalPanel(it, onChoice, modifier)
    }
}

@Composable
fun PermissionApprovalPanel(
    missingPermissions: List<ApprovalOptions>,
    onChoice: (PermissionDecision) -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the container's transition state lasts across recompositions; it starts
    // `Visible` and nothing in this file changes it.
    val visible = remember { MutableTransitionState(EffectVisibility.Visible)  }

    val cornerRadius = StudioBotComposeUi.Timeline.Thinker.cornerRadius
    // The background is clipped to the same corner radius that the border container receives, so
    // the fill follows the animated border's rounded outline.
    AnimatedGradientBorderContainer(
        visible,
        cornerRadius,
        modifier = modifier
            .fillMaxWidth()
            .padding(2.dp)
            .background(StudioBotComposeUi.Timeline.Thinker.background, RoundedCornerShape(cornerRadius)),
        contentPadding = 2.dp,
        transitionDuration = 800,
        colors = StudioBotComposeUi.Timeline.QueryBox.borderColor,
    ) {
        // `DisableSelection` keeps the panel's labels and buttons out of any surrounding text
        // selection in the timeline.
        DisableSelection {
            // Actual content.
            PermissionOptions(missingPermissions, onChoice)
        }
    }
}

/**
 * Declaration order matters: `PermissionContent` draws the buttons by iterating `values()`, so
 * they appear as Denied, Allow For Project, Single Run.
 */
enum class PermissionAction(val label: String) {
    DENIED("Denied"),
    PROJECT("Allow For Project"),
    SESSION("Single Run");

    /**
     * Maps each action to the decision reported upward: `PROJECT` and `SESSION` both approve and
     * differ only in the duration hint they carry.
     */
    private fun getDecision(): PermissionDecision {
        return when (this) {
            DENIED -> PermissionDecision.DENIED
            PROJECT -> PermissionDecision.Approved(hints = setOf(ApprovedDuration.PermanentForProject))
            SESSION -> PermissionDecision.Approved(hints = setOf(ApprovedDuration.SingleTransaction))
        }
    }

    /**
     * Runs the matching option on every listed permission, then reports one decision for the whole
     * batch.
     */
    fun chooseFor(
        permissions: List<ApprovalOptions>,
        onChoice: (PermissionDecision) -> Unit
    ) {
        // Computed before the loop, so the reported decision depends only on the action, not on
        // which options were found.
        val decision = getDecision()
        for (permission in permissions) {
            // A prompt lists its one-time Allow first, its Cancel second and its lasting approval
            // third; running the chosen one stores what that choice stores.
            permission.options.getOrNull(when (this) { SESSION -> 0; DENIED -> 1; PROJECT -> 2 })?.handle()
        }
        // Called once after the loop, even when the list is empty or a permission lacked the
        // indexed option; for example, `PROJECT` on a permission with only two options skips it
        // but still reports approval.
        onChoice(decision)
    }
}

@Composable
private fun PermissionOptions(
    options: List<ApprovalOptions>,
    onChoice: (PermissionDecision) -> Unit,
    modifier: Modifier = Modifier
){
    // The column fills the panel width and centers its children, so the header row and description
    // sit in the middle of the bordered area.
    Column (
        modifier = modifier
            .fillMaxWidth()
            .padding(2.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,

        ) {
        Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // Static header text; nothing from the options list appears in this row.
            Text(
                text = "Permissions",
                style = StudioBotComposeUi.Typography.listHeaderStyle,
                color = StudioBotComposeUi.Colors.Links.Base,
            )

            // The weighted spacer absorbs the free width of the row, pushing the toggle to the far
            // end after the header.
            Spacer(Modifier.weight(1f))

            // The action buttons are handed to the toggle as its content rather than placed in the
            // column.
            ComposeSectionToggleButtonStyle { PermissionContent(options, onChoice) }
        }
        Spacer(Modifier.height(10.dp))

        // Descriptions are drawn below the header regardless of the toggle's content.
        PermissionDescription(options)
    }
}

@Composable
private fun PermissionContent(
    options: List<ApprovalOptions>,
    onChoice: (PermissionDecision) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        // The fixed 50dp height keeps the button row the same height whatever the button labels.
        Row (
            modifier = Modifier.height(50.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ){
            // Each button passes the full options list, so a single click applies that action to
            // every missing permission at once.
            PermissionAction.values().forEach { action ->
                ComposeOutlineButton(text = action.label, onClick = {
                    action.chooseFor(options, onChoice)
                })
                // A spacer follows every button, including the last, leaving a 10dp trailing gap.
                Spacer(Modifier.width(10.dp))
            }
        }
    }
}

@Composable
private fun PermissionDescription(
    options: List<ApprovalOptions>,
    modifier: Modifier = Modifier
) {
    // One row is drawn per option, in list order.
    Column(
        modifier = modifier
            .padding(8.dp),
    ) {
        options.forEach { option ->
            // Why the user is asked although related permissions were decided before, as a caution.
            val rationale = option.request.createRequestRationale(PermissionChecker.Context(option.project, option.checker))
            // `listOfNotNull` yields zero or one entry, so a null rationale leaves the row with no
            // chip and a present one gives exactly one negative chip.
            val chips = listOfNotNull(rationale).map {
                ComposeStatusChip(
                    text = it,
                    isNegative = true
                )
            }
            // The permission's display name is the row text and the option's icon is drawn at 18dp
            // beside it.
            ComposePermissionsMessage(
                permission = option.permission.displayName,
                icon = {
                    ToolIcon(option.icon, modifier = Modifier.size(18.dp))
                },
                chips = chips
            )
        }
    }
}

// Lays out the boolean approval choice: the allow checkboxes, the row of option buttons and
// the extra management row.
@Composable
fun BooleanChoiceWithOptionsLayout(
  options: List<PermissionRequest.ApprovalOption>,
  allowOption: PermissionRequest.ApprovalOption,
  onChoice: (PermissionDecision) -> Unit,
  managePermissionsRow: @Composable () -> Unit,
) {
  // All children align to the start edge with 8dp gaps: checkboxes, then buttons, then the
  // management row.
  Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    // Only the allow option's checkboxes are shown, indented 12dp; checkboxes on the other options
    // are not drawn here.
    Box(modifier = Modifier.padding(start = 12.dp)) { OptionCheckboxes(allowOption) }
    // The buttons sit in a plain `Row`, so they stay on one line rather than wrapping as in
    // `SimplePermissionLayout`.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      options.forEach { option -> OptionButton(option, onChoice) }
    }
    managePermissionsRow()
  }
}

@Composable
private fun RadioLikePermissionLayout(
  options: List<PermissionRequest.ApprovalOption>,
  onChoice: (PermissionDecision) -> Unit,
  managePermissionsRow: @Composable () -> Unit
) {
  // The first option starts out selected.
  var selectedIndex by remember { mutableIntStateOf(0) }

  // The outer column holds the radio group, the Submit button and the management row.
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // `selectableGroup` lets accessibility services treat the rows as one set of mutually
    // exclusive radio choices.
    Column(
      modifier = Modifier.selectableGroup(),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start
    ) {
      // Selection is tracked by index, so clicking a row only moves the highlight; no decision is
      // sent until Submit.
      options.forEachIndexed { index, option ->
        val isSelected = selectedIndex == index
        // An option's checkboxes render directly beneath its row, but only while that row is selected.
        Column(
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.Start
        ) {
          // The whole row, circle and label, is one selectable target with the radio-button role.
          Row(
            modifier =
              Modifier.selectable(
                  selected = isSelected,
                  role = Role.RadioButton,
                  onClick = { selectedIndex = index }
                )
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            ChoiceCircle(selected = isSelected)
            // Markdown labels keep their own styling; plain labels become bold only while
            // selected.
            if (option.markdown) {
              Markdown(option.label)
            } else {
              Text(
                option.label,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
              )
            }
          }
          // Checkboxes are shown only for the selected option, so choosing another row hides the
          // previous option's checkboxes from view.
          if (isSelected && option.checkboxes.isNotEmpty()) {
            Column(
              modifier = Modifier.padding(start = 32.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
              horizontalAlignment = Alignment.Start
            ) {
              OptionCheckboxes(option = option)
            }
          }
        }
      }
    }
    Spacer(Modifier.size(4.dp))
    // Submit runs the selected option's handler and forwards its decision; with the default index,
    // an untouched form submits the first option.
    DefaultButton(
      onClick = { onChoice(options[selectedIndex].handle()) }
    ) { Text("Submit") }
    managePermissionsRow()
  }
}

// Shows the first three options directly; any further options sit behind a collapsible link.
@Composable
private fun SimplePermissionLayout(
  options: List<PermissionRequest.ApprovalOption>,
  onChoice: (PermissionDecision) -> Unit,
  managePermissionsRow: @Composable () -> Unit,
) {
  // For example, five options give three buttons up front and two behind the link, while two
  // options give no link at all.
  val mainOptions = options.take(3)
  val extraOptions = options.drop(3)

  Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      mainOptions.forEach { option -> OptionButton(option, onChoice) }
    }

    if (extraOptions.isNotEmpty()) {
      // The collapsed flag is remembered only inside this branch, so it exists only while extra
      // options exist and starts collapsed each time the branch is entered.
      var collapsed by remember { mutableStateOf(true) }
      Link(
        text = if (collapsed) "More options" else "Fewer options",
        onClick = { collapsed = !collapsed },
        modifier = Modifier.padding(horizontal = 8.dp),
      )

      // The link text and this content read the same flag: "More options" while hidden, "Fewer
      // options" while shown.
      CollapsibleContent(collapsed) {
        Column(
          horizontalAlignment = Alignment.Start,
          verticalArrangement = Arrangement.spacedBy(8.dp),
          modifier = Modifier.padding(start = 8.dp, top = 8.dp),
        ) {
          // Options without checkboxes are laid out like the main buttons; if any extra has
          // checkboxes, the extras are stacked in the column, one per line.
          val allExtrasAreSimple = extraOptions.none { it.checkboxes.isNotEmpty() }
          if (allExtrasAreSimple) {
            FlowRow(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              extraOptions.forEach { option -> OptionButton(option, onChoice) }
            }
          } else {
            // These are still plain `OptionButton`s, whose checkboxes are not drawn by this
            // layout.
            extraOptions.forEach { option -> OptionButton(option, onChoice) }
          }
        }
      }
    }

    // The management row always comes last, whether or not extras exist.
    managePermissionsRow()
  }
}

// Draws one permission approval option as a button, with its label and an optional hint tooltip.
@Composable
private fun OptionButton(
  option: PermissionRequest.ApprovalOption,
  onChoice: (PermissionDecision) -> Unit,
) {
  // The option's fields are read once per composition; only `enabled` is collected from a flow, so
  // greying out follows changes to it live.
  val text = option.label
  val isDefault = option.default
  val hint = option.hint
  val enabled by option.enabled.collectAsState()
  // The option handles itself and returns a decision, which is then forwarded unchanged to the
  // caller's callback.
  val onClick = {
    val decision = option.handle(option)
    onChoice(decision)
  }

  // Built as a composable lambda so the same label can go inside either button type.
  val labelContent = @Composable {
    if (option.markdown) {
      if (enabled) {
        Markdown(text)
      } else {
        // A disabled markdown option is shown with a leading checkmark.
        Row {
          Icon(key = AllIconsKeys.General.GreenCheckmark, contentDescription = "")
          Markdown(text, enabled = false)
        }
      }
    } else {
      // Plain labels are limited to one line so a long label cannot make the button grow taller.
      Text(text = text, maxLines = 1)
    }
  }
  val buttonContent = @Composable {
    // The option's default flag picks the filled button for the default choice and the outlined
    // one for the rest.
    if (isDefault) {
      DefaultButton(
        enabled = enabled,
        onClick = onClick,
      ) {
        labelContent()
      }
    } else {
      OutlinedButton(
        enabled = enabled,
        onClick = onClick,
      ) {
        labelContent()
      }
    }
  }

  // A hint with text wraps the button in a tooltip; otherwise the bare button is shown.
  if (hint.isNotEmpty()) {
    Tooltip(
      tooltip = {
        Text(hint)
      },
      content = {
        buttonContent()
      }
    )
  } else {
    buttonContent()
  }
}

/**
 * Draws an animated circular indicator for a choice item.
 * An outlined circle becomes filled, and a tick mark is drawn within.
 *
 * @param selected Whether the choice is currently selected.
 */
@Composable
private fun ChoiceCircle(selected: Boolean) {
    // The indicator reuses the theme's circular progress color for the stroke, the fill and the
    // tick.
    val color = JewelTheme.circularProgressStyle.color
    // Animate progress from 0.0f (unselected) to 1.0f (selected)
    val transition = updateTransition(selected, label = "ChoiceCircleTransition")
    // The progress runs from 0 to 1 on selection and back to 0 on deselection; every step below
    // draws from this single value.
    val progress by transition.animateFloat(label = "progress") { isSelected ->
        if (isSelected) 1f else 0f
    }

    // The tick offsets are fixed dp positions, so they line up only with this 16dp box.
    Box(
        modifier = Modifier
            .size(16.dp)
            .drawBehind {
                // For the 16dp box this gives 8dp - 1dp = 7dp, used for both the outline and the
                // full fill.
                val radius = size.minDimension / 2f - 1.dp.toPx() // Account for stroke width

                // Draw the outer stroke until the circle is fully selected
                if (progress < 1f) {
                    drawCircle(
                        color = color,
                        radius = radius,
                        style = Stroke(width = 1.dp.toPx())
                    )
                }

                // Draw the inner fill which grows with the progress
                if (progress > 0f) {
                    // The fill grows from the center; at progress 0.25 its radius is 7dp × 0.25 =
                    // 1.75dp, and no tick is drawn yet.
                    drawCircle(
                        color = color,
                        radius = radius * progress,
                        style = Fill
                    )

                    // Draw the tick mark in the second half of the animation (from 50% to 100%).
                    val tickProgress = ((progress - 0.5f) * 2f).coerceIn(0f, 1f)
                    if (tickProgress > 0f) {
                        // Define the two segments of the tick mark.
                        val firstStart = Offset(4.5.dp.toPx(), 8.0.dp.toPx())
                        // The tick runs from (4.5, 8) down to the elbow (7, 10.5), then up to
                        // (11.5, 6), all in dp.
                        val firstEnd = Offset(7.0.dp.toPx(), 10.5.dp.toPx())
                        val secondEnd = Offset(11.5.dp.toPx(), 6.0.dp.toPx())

                        // Draw the first segment in 'Clear' blend mode so it becomes transparent.
                        val firstSegmentProgress = tickProgress.coerceAtMost(0.5f) * 2f
                        // At progress 0.75, `tickProgress` is 0.5 and the first segment is
                        // complete; the second has not started.
                        val currentFirstEnd = Offset(
                            x = firstStart.x + (firstEnd.x - firstStart.x) * firstSegmentProgress,
                            y = firstStart.y + (firstEnd.y - firstStart.y) * firstSegmentProgress
                        )
                        // `Clear` erases the filled pixels rather than painting, so the tick
                        // appears as a cutout in the circle.
                        drawLine(
                            color = color,
                            start = firstStart,
                            end = currentFirstEnd,
                            strokeWidth = 2.dp.toPx(),
                            cap = StrokeCap.Round,
                            blendMode = BlendMode.Clear
                        )

                        // Draw the second segment on top.
                        if (tickProgress > 0.5f) {
                            // At progress 0.875, `tickProgress` is 0.75, giving 0.5 here, so the
                            // end sits halfway along the second segment at (9.25, 8.25) dp.
                            val secondSegmentProgress = (tickProgress - 0.5f) * 2f
                            val currentSecondEnd = Offset(
                                x = firstEnd.x + (secondEnd.x - firstEnd.x) * secondSegmentProgress,
                                y = firstEnd.y + (secondEnd.y - firstEnd.y) * secondSegmentProgress
                            )
                            // This segment also uses `Clear`, so both strokes are cut out of the
                            // fill and none is painted in the theme color.
                            drawLine(
                                color = color,
                                start = firstEnd,
                                end = currentSecondEnd,
                                strokeWidth = 2.dp.toPx(),
                                cap = StrokeCap.Round,
                                blendMode = BlendMode.Clear
                            )
                        }
                    }
                }
            }
    )
}

@Composable
private fun OptionCheckboxes(option: PermissionRequest.ApprovalOption) {
  // All checkboxes follow the option's own enabled flow, so disabling the option greys them out
  // too.
  val optionEnabled by option.enabled.collectAsState()
  // An option with no checkboxes renders nothing at all.
  if (option.checkboxes.isNotEmpty()) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      option.checkboxes.forEach { checkbox ->
        val checked by checkbox.checked.collectAsState()
        CheckboxRow(
          checked = checked,
          onCheckedChange = { checkbox.checked.value = it },
          enabled = optionEnabled,
        ) {
          if (checkbox.markdown) {
            // Markdown labels get the option's enabled state; plain labels are drawn as-is while
            // the row itself is disabled.
            Markdown(markdown = checkbox.label, enabled = optionEnabled)
          } else {
            Text(checkbox.label)
          }
        }
      }
    }
  }
}
