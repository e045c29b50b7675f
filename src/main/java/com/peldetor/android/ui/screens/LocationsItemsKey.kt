/*
 * Looks up the item at the index and passes it to the supplied key function. An index outside the
 * list throws.
 */
package com.peldetor.android.ui.screens

// Maps an item index to the key of the item at that index.
class LocationsItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
