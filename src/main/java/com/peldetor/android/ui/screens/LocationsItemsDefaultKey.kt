/*
 * Ignores whatever item it is given and always returns null.
 */
package com.peldetor.android.ui.screens

// Default content type of the lazy list items: none.
object LocationsItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(any: Any?): Any? = null
}
