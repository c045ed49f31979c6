/*
 * Shows the fixed palette as single-choice rows of coloured text. Tapping a row reports that
 * palette entry through OnColorSelected and closes the dialog; Cancel closes it without a report.
 */
package dialogs;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

import res.StringIds;

/**
 * Picks one colour of a fixed palette; each row shows a swatch in its colour, the current one
 * checked.
 */
public class ColorSelectDialog
{
	private static final int[] COLORS = {0xFF3775E6, 0xFFE51C23, 0xFFFF9800, 0xFF259B24, 0xFF9C27B0, 0xFF0099C6, 0xFF795548, 0xFF000000};

	private final Context context;
	private final int color;
	private OnColorSelected listener;

	public interface OnColorSelected
	{
		void onColorSelected(int color);
	}

	public ColorSelectDialog(Context context, int color)
	{
		this.context = context;
		this.color = color;
	}

	public ColorSelectDialog setOnColorSelected(OnColorSelected listener)
	{
		this.listener = listener;
		// Returning this lets the setter be chained before show.
		return this;
	}

	public void show()
	{
		CharSequence[] swatches = new CharSequence[COLORS.length];
		// Stays -1 when the current colour is not in the palette, which leaves every row
		// unchecked.
		int checked = -1;

		for (int i = 0; i < COLORS.length; i++)
		{
			SpannableString swatch = new SpannableString("\u25A0\u25A0\u25A0\u25A0\u25A0\u25A0");
			swatch.setSpan(new ForegroundColorSpan(COLORS[i]), 0, swatch.length(), 0);
			swatches[i] = swatch;

			if (COLORS[i] == color)
				checked = i;
		}

		new AlertDialog.Builder(context)
				.setTitle(StringIds.color_select_title)
				.setSingleChoiceItems(swatches, checked, (dialog, which) -> onChosen(dialog, which))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * which is the tapped row's index, and rows are built in COLORS order, so COLORS[which] is the
	 * chosen colour; a listener must be set before a row is tapped.
	 */
	private void onChosen(android.content.DialogInterface dialog, int which)
	{
		listener.onColorSelected(COLORS[which]);
		dialog.dismiss();
	}
}
