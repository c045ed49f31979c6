package dialogs;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * Picks a date, starting at the given one. The month is reported as the picker gives it (0 to 11).
 */
public class DateSelectDialog
{
	private final Context context;
	private final Calendar calendar;
	private OnDateSelected listener;

	public interface OnDateSelected
	{
		void onDateSelected(int year, int month, int day);
	}

	public DateSelectDialog(Context context, Calendar calendar)
	{
		this.context = context;
		this.calendar = calendar;
	}

	public DateSelectDialog setOnDateSelected(OnDateSelected listener)
	{
		this.listener = listener;
		return this;
	}

	public void show()
	{
		new DatePickerDialog(context, (view, year, month, day) -> listener.onDateSelected(year, month, day),
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}
}
