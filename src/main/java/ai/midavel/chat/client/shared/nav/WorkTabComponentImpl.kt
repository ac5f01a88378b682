/*
 * Work tab component whose title is the fixed string Work.
 */
package ai.midavel.chat.client.shared.nav

class WorkTabComponentImpl : WorkTabComponent {
    override val title: String = "Work"
}
