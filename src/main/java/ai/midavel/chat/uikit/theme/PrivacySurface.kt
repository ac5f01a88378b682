package ai.midavel.chat.uikit.theme

/** Who can read what a tab shows. */
enum class PrivacySurface {
    /** End-to-end encrypted personal content. */
    PersonalE2ee,

    /** Business content the business side can read. */
    BusinessReadable,

    /** App-owned content, such as updates and settings. */
    System,
}
