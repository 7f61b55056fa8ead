/*
 * Shows a dialog anchored to the bottom of the screen with five NumberPickers for year, month,
 * day, hour and minute, all set to the current time. initDidlog must be called before showDate,
 * because it creates the dialog and the pickers that showDate and onClick use; setChoice supplies
 * the callback. A shared listener keeps the day picker's maximum in step with the chosen year and
 * month. The confirm button formats the five values into one string.
 */
package com.telrara;

import java.util.Calendar;
import java.util.Locale;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.zendenor.order.R;

/**
 * 选择日期时间（年、月、日、时、分）。确定后回调 "yyyy-MM-dd-HH-mm"，各段补零。
 */
public class DateDialog implements View.OnClickListener {

	/**
	 * Receives the chosen value with the year unpadded and the other four parts as two digits
	 * each.
	 */
	public interface onDateChoice {
		void event(String date);
	}

	private Context context;
	private Dialog dialog;
	private NumberPicker year, month, day, hour, minute;
	private onDateChoice choice;

	public DateDialog(Context context) {
		this.context = context;
	}

	public void initDidlog() {
		dialog = new Dialog(context, R.style.fabu_date_style);
		dialog.setContentView(R.layout.date_picker);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		year = (NumberPicker) dialog.findViewById(R.id.year);
		month = (NumberPicker) dialog.findViewById(R.id.month);
		day = (NumberPicker) dialog.findViewById(R.id.day);
		hour = (NumberPicker) dialog.findViewById(R.id.hour);
		minute = (NumberPicker) dialog.findViewById(R.id.minute);

		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		// Years run from the current year to two years ahead, so past years cannot be picked.
		setup(year, y, y + 2, y);
		// Calendar months are 0-based, so +1 maps them to the 1..12 shown.
		setup(month, 1, 12, c.get(Calendar.MONTH) + 1);
		// The starting day range is the current month's length, e.g. 1..30 in a 30-day month.
		setup(day, 1, c.getActualMaximum(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_MONTH));
		setup(hour, 0, 23, c.get(Calendar.HOUR_OF_DAY));
		setup(minute, 0, 59, c.get(Calendar.MINUTE));

		// 年、月变化时调整当月天数
		NumberPicker.OnValueChangeListener days = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Calendar m = Calendar.getInstance();
				// clear() drops the current time fields, so only year, month and day 1 are set,
				// and getActualMaximum returns that month's length; for example, February in a
				// leap year gives 29. If the new maximum is below the current day, NumberPicker
				// lowers the value to the maximum.
				m.clear();
				m.set(year.getValue(), month.getValue() - 1, 1);
				day.setMaxValue(m.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		// Only year and month change a month's length, so day, hour and minute need no listener.
		year.setOnValueChangedListener(days);
		month.setOnValueChangedListener(days);

		dialog.findViewById(R.id.date_sure).setOnClickListener(this);
		dialog.findViewById(R.id.date_cancel).setOnClickListener(this);
	}

	private void setup(NumberPicker picker, int min, int max, int value) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		// The formatter shows single digits with a leading zero, e.g. 7 as 07.
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return two(value);
			}
		});
	}

	private static String two(int value) {
		// Locale.US keeps ASCII digits whatever the device locale.
		return String.format(Locale.US, "%02d", value);
	}

	public void setChoice(onDateChoice choice) {
		this.choice = choice;
	}

	public void showDate() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only the confirm button reports a choice, and only when a callback is set; both buttons
		// dismiss the dialog.
		if (v.getId() == R.id.date_sure && choice != null) {
			choice.event(year.getValue() + "-" + two(month.getValue()) + "-" + two(day.getValue()) + "-"
					+ two(hour.getValue()) + "-" + two(minute.getValue()));
		}
		dialog.dismiss();
	}
}
