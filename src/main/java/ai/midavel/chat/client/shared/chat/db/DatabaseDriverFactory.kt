package ai.midavel.chat.client.shared.chat.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

/**
 * Android driver for the chat database, opened with the given [Context].
 */
class DatabaseDriverFactory(private val context: Context) {
    /**
     * Each call opens a new driver; the schema is created when the file is new.
     */
    fun create(): SqlDriver = AndroidSqliteDriver(
        schema = MidavelChatDatabase.Schema,
        context = context,
        name = DB_NAME,
    )

    private companion object {
        // Changing this name opens a different file and leaves existing data behind.
        const val DB_NAME = "midavel-chat.db"
    }
}
