/*
 * Address suggestions for the store editor: the addresses already given to other stores.
 */
package com.pelvovan.hub

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView

object Address {
    fun attach(a: Activity, field: AutoCompleteTextView) {
        val known = StoreRepo.get(a).list().map { it.address.trim() }.filter { it.isNotEmpty() }.distinct()
        field.threshold = 1
        field.setAdapter(ArrayAdapter(a, android.R.layout.simple_dropdown_item_1line, known))
    }
}
