package ai.midavel.chat.client.shared.nav.settings

import ai.midavel.chat.android.MainActivity
import ai.midavel.chat.client.shared.nav.AppShellComponent
import ai.midavel.chat.client.shared.nav.RootComponent
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import kotlin.math.abs

/** Opens the Settings tab of the running app and waits for its sections. */
fun ComposeTestRule.openSettings() {
    onNodeWithContentDescription("Settings").performClick()
    waitForText("Appearance")
}

/** Opens the Chat tab and waits for the chat list. */
fun ComposeTestRule.openChats() {
    onNodeWithContentDescription("Chat").performClick()
    waitForText("New chat")
}

/** Taps a node of the settings column, scrolled into view first as a person would. */
fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction = performScrollTo().performClick()

/**
 * The switch on the row labelled [label]. The rows carry no semantics of their own, so label and
 * switch are not parent and child: the switch is the toggleable node nearest the label vertically.
 */
fun ComposeTestRule.switchBeside(label: String): SemanticsNodeInteraction {
    // A section shows its switches once it has loaded its stored values.
    waitForText(label)
    // Positions, not bounds: bounds are clipped to the screen, and most rows lie below it.
    fun SemanticsNode.middle() = positionInRoot.y + size.height / 2f
    val labels = onAllNodesWithText(label).fetchSemanticsNodes().map { it.middle() }
    val id = onAllNodes(isToggleable()).fetchSemanticsNodes()
        .minBy { node -> labels.minOf { abs(it - node.middle()) } }.id
    return onNode(SemanticsMatcher("switch beside $label") { it.id == id })
}

/**
 * The Settings tab component as the app shell built it, for the jobs the screen offers no control
 * for. MainActivity keeps the root component private, hence the reflection.
 */
fun settingsTab(): SettingsTabComponent {
    val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
    val root = MainActivity::class.java.getDeclaredField("root").apply { isAccessible = true }.get(activity) as RootComponent
    val shell = (root.childStack.value.active.instance as RootComponent.Child.AppShell).component
    return shell.pages.value.items.firstNotNullOf { (it.instance as? AppShellComponent.Tab.Settings)?.component }
}
