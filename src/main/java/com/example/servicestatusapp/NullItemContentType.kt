/*
 * A content-type function that ignores its item and always returns null.
 */
package com.example.servicestatusapp

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
