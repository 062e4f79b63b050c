package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.AnimatedGradientBorderContainer
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest.ApprovalOptions
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import org.jetbrains.jewel.ui.component.Text

@Composable
fun PermissionApprovalPanel(toolHandler: ToolHandlerWithApproval){
    val state = toolHandler.state.collectAsState().value as ToolStateWithApproval
    // With the flag off, nothing is drawn, even while the tool is asking for permission.
    if(StudioBotFlags.getInstance().isPermissionModelEnabled()) {
        val status = state.approvalStatus
        if (status is ApprovalStatus.AskForPermission) {
            // Keyed on toolHandler, so the same lambda is reused across recompositions and rebuilt
            // only when the handler changes.
            val onChoice = remember(toolHandler) {
                { userChoice: PermissionDecision ->
                    if (userChoice is PermissionDecision.Approved) {
                        toolHandler.approvalProvider?.setApprovalStatus(ApprovalStatus.ManuallyApproved)
                    } else if (userChoice is PermissionDecision.Denied) {
                        toolHandler.approvalProvider?.setApprovalStatus(ApprovalStatus.Rejected)
                    }
                }
            }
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
    // A null list draws no panel at all, so no choice can be made here.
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
    // Not keyed on missingPermissions, so the border state survives a change of options.
    val visible = remember { MutableTransitionState(EffectVisibility.Visible)  }

    val cornerRadius = StudioBotComposeUi.Timeline.Thinker.cornerRadius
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
        DisableSelection {
            // Actual content.
            PermissionOptions(missingPermissions, onChoice)
        }
    }
}

enum class PermissionAction(val label: String) {
    DENIED("Denied"),
    PROJECT("Allow For Project"),
    SESSION("Single Run");

    /**
     * The when covers every constant with no else, so a new constant will not compile until it
     * gets a decision here.
     */
    private fun getDecision(): PermissionDecision {
        return when (this) {
            DENIED -> PermissionDecision.Denied
            PROJECT -> PermissionDecision.Approved(ApprovedDuration.PermanentForProject)
            SESSION -> PermissionDecision.Approved(ApprovedDuration.SingleTransaction)
        }
    }

    fun chooseFor(
        permissions: List<ApprovalOptions>,
        onChoice: (PermissionDecision) -> Unit
    ) {
        val decision = getDecision()
        // Each option is granted before onChoice runs, so the callback sees the options already
        // granted. An empty list grants nothing but still reports the decision.
        for (permission in permissions) {
            permission.grant(decision)
        }
        onChoice(decision)
    }
}

@Composable
private fun PermissionOptions(
    options: List<ApprovalOptions>,
    onChoice: (PermissionDecision) -> Unit,
    modifier: Modifier = Modifier
){
    Column (
        modifier = modifier
            .fillMaxWidth()
            .padding(2.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,

        ) {
        Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Text(
                text = "Permissions",
                style = StudioBotComposeUi.Typography.listHeaderStyle,
                color = StudioBotComposeUi.Colors.Links.Base,
            )

            // The weighted spacer takes the free width and pushes the toggle to the right edge.
            Spacer(Modifier.weight(1f))

            ComposeSectionToggleButtonStyle { PermissionContent(options, onChoice) }
        }
        Spacer(Modifier.height(10.dp))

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
        Row (
            modifier = Modifier.height(50.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ){
            // Buttons follow the enum's declaration order, so reordering the constants reorders
            // the buttons.
            PermissionAction.values().forEach { action ->
                ComposeOutlineButton(text = action.label, onClick = {
                    action.chooseFor(options, onChoice)
                })
                // The gap follows every button, including the last one.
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
    Column(
        modifier = modifier
            .padding(8.dp),
    ) {
        options.forEach { option ->
            val chips = option.disclaimers.map {
                ComposeStatusChip(
                    text = it.text,
                    isNegative = it.negativeConsequence != null
                )
            }
            ComposePermissionsMessage(
                permission = option.metadata.title,
                icon = {
                    ToolIcon(option.metadata.group, modifier = Modifier.size(18.dp))
                },
                chips = chips
            )
        }
    }
}
