/*
 * An exception that carries only a message string and no cause.
 */
package ai.midavel.chat.crypto.mls

class InternalException(message: String) : kotlin.Exception(message)
