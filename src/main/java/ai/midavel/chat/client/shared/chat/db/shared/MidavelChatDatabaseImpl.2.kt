package ai.midavel.chat.client.shared.chat.db.shared

import ai.midavel.chat.client.shared.chat.db.MidavelChatDatabase
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass

/**
 * Top-level extension accessors for the generated database: expose the schema of
 * `MidavelChatDatabaseImpl` and build a new instance on a given [SqlDriver].
 */
public val KClass<MidavelChatDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = MidavelChatDatabaseImpl.Schema

/**
 * Each call returns a new instance over the given driver and does not run the schema's create or
 * migrate.
 */
public fun KClass<MidavelChatDatabase>.newInstance(driver: SqlDriver): MidavelChatDatabase =
    MidavelChatDatabaseImpl(driver)
