/*
 * Declares the public database entry point, whose schema and driver-based factory delegate to the
 * internal implementation through the KClass extensions in the shared package.
 */
package ai.midavel.chat.client.shared.chat.db

import ai.midavel.chat.client.shared.chat.db.shared.newInstance
import ai.midavel.chat.client.shared.chat.db.shared.schema

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

public interface MidavelChatDatabase : Transacter {
  public val chatQueries: ChatQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = MidavelChatDatabase::class.schema

    /**
     * Each call builds a new database on the given driver.
     */
    public operator fun invoke(driver: SqlDriver): MidavelChatDatabase =
        MidavelChatDatabase::class.newInstance(driver)
  }
}
