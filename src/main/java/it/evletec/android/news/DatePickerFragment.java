/*
 * newInstance stores the title text in the fragment arguments, so it is still there when
 * onCreateDialog builds the dialog. The listener is a plain field set after construction and is
 * not among the arguments, so onDateSet checks it for null before using it.
 */
package it.evletec.android.news;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Dialog fragment showing a DatePickerDialog opened on today's date; the picked date goes to the
 * listener with the month counted from 1 (January) to 12.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	public interface DataPickerFragmentListener
	{
		public void onDatePicked(int day, int month, int year);
	}

	private static final String TITLE = "title";

	private DataPickerFragmentListener mListener;

	/**
	 * The title resource is resolved to text here, with the caller's context.
	 */
	public static DatePickerFragment newInstance(Context context, int titleRes)
	{
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, context.getString(titleRes));
		fragment.setArguments(args);
		return fragment;
	}

	public void setDataPickerFragmentListener(DataPickerFragmentListener listener)
	{
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no shift is needed when
		// opening. The only shift is in onDateSet.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, 
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(getArguments().getString(TITLE));
		return dialog;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// DatePicker counts months from 0, the listener from 1.
		if (mListener != null)
			mListener.onDatePicked(dayOfMonth, monthOfYear + 1, year);
	}
}
