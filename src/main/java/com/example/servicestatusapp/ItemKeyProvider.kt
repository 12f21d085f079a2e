/*
 * Turns a per-item key function into an index lookup over the given list.
 */
package com.example.servicestatusapp

private class ItemKeyProvider(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
