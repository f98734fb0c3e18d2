/*
 * Shows a date picker dialog that opens on today's date. When a date is set, it toasts the date as
 * year / month / day, adding 1 to the zero-based month.
 */
package com.beltevio.skypoker.components

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class MyDatePickerFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return DatePickerDialog(context!!, dateSetListener, year, month, day)
    }

    /**
     * This property is built when the fragment is constructed, so it already exists when
     * onCreateDialog passes it to the dialog.
     */
    private val dateSetListener: DatePickerDialog.OnDateSetListener =
                            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        val date = "selected date is " + view.year + " / " + (view.month + 1) + " / " + view.dayOfMonth
        Toast.makeText(context, date, Toast.LENGTH_SHORT).show()
    }

}
