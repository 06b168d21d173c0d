/*
 * Receives one message of any type, possibly null, with no reply.
 */
package messaging

interface MessageHandler {
    fun onMessage(message: Any?)
}
