/*
 * A handler replies with a value, or says it knows no such method.
 */
package results

// The reply to one method call from the Dart side.
interface MethodResult {
    fun success(result: Any?)

    fun notImplemented()
}
