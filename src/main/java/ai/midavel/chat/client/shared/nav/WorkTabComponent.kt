package ai.midavel.chat.client.shared.nav

/**
 * Decomposition leaf for the Work bottom-nav tab.
 */
interface WorkTabComponent {
    /**
     * Label for the tab; WorkTabComponentImpl returns the constant "Work".
     */
    val title: String
}
