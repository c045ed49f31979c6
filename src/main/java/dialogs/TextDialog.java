package dialogs;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for one line of text. The dialog shows as soon as it is constructed; OK hands the text to
 * onTextEntered.
 */
public abstract class TextDialog
{
	protected TextDialog(Context context, String title, String message, String initialText, int inputType)
	{
		final EditText input = new EditText(context);
		input.setInputType(inputType);
		input.setText(initialText);

		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setView(input)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> onTextEntered(input.getText().toString()))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public abstract void onTextEntered(String text);
}
