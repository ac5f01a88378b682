package ai.midavel.chat.client.shared.nav

/** Decomposition leaf for the Shop bottom-nav tab. */
interface ShopTabComponent {
    /**
     * Label for the tab; ShopTabComponentImpl returns the constant "Shop".
     */
    val title: String
}
