package util

import android.view.View
import android.view.inputmethod.InputMethodManager

/** Hides the soft keyboard shown for the window [view] is attached to. */
fun hideKeyboard(view: View) {
    val inputMethodManager = view.context.getSystemService(InputMethodManager::class.java)
    inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
}
