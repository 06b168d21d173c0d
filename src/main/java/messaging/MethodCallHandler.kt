/*
 * Answers one named call from the Dart side through its MethodResult.
 */
package messaging

import channel.MethodCall
import results.MethodResult

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
