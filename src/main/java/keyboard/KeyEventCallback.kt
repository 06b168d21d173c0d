/*
 * Being a fun interface, it can be given as a Kotlin lambda.
 */
package keyboard

// Told whether the Dart side handled a key event.
fun interface KeyEventCallback {
    fun onKeyEventHandled(handled: Boolean)
}
