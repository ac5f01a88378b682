/*
 * Android composable that hands the root component and URL opener straight to the shared
 * RootContent.
 */
package ai.midavel.chat.android.ui

import ai.midavel.chat.client.shared.nav.RootComponent
import ai.midavel.chat.client.shared.platform.UrlOpener
import androidx.compose.runtime.Composable

@Composable
fun RootContent(component: RootComponent, urlOpener: UrlOpener) {
    ai.midavel.chat.client.shared.ui.RootContent(component, urlOpener)
}
