/*
 * Text-input dialog whose entered name becomes the file name for uploading the activity's document
 * as XML through its cloud connection; when the upload's callback runs, a short saved toast is
 * shown on the activity.
 */
package de.hp.schoolmarks;

import android.content.Context;
import android.widget.Toast;

import res.StringIds;

import dialogs.TextDialog;

import app.grades.XmlStore;

/**
 * Dialog that asks for a backup name and uploads the XML document.
 */

final class BackupDialog extends TextDialog
{
	final ActivityMain main;

	BackupDialog(ActivityMain main, Context context, String title, String message, String initialText, int inputType)
	{
		super(context, title, message, initialText, inputType);

		this.main = main;
	}

	@Override
	public void onTextEntered(String enteredName)
	{
		main.cloudSync.createFile(enteredName, "text/xml", XmlStore.toXmlString(main.document), (result) -> showSaved((String) result));
	}

	private void showSaved(String result)
	{
		Toast.makeText(main.activity, StringIds.file_saved, Toast.LENGTH_SHORT).show();
	}
}
