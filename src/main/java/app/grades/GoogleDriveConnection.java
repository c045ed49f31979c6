/*
 * Connects an Activity to the Google Drive app-data folder so that files can be listed, created,
 * read and deleted. Each public operation shows a progress dialog, calls signIn, and continues in
 * a callback that starts a background thread for the blocking Drive call. Results come back to the
 * caller's ResultCallback on the UI thread. Sign-in first tries silently and falls back to an
 * interactive sign-in Activity, so the host Activity must pass its onActivityResult calls here for
 * request codes 1001 to 1003. The driveService built after the first sign-in is kept and reused,
 * so later signIn calls finish at once.
 */
package app.grades;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import res.StringIds;

import java.io.IOException;
import java.util.Collections;

public class GoogleDriveConnection
{
	/**
	 * Continuation to run once sign-in has produced driveService; every signIn call sets it, and
	 * createDriveService clears it after delivering it.
	 */
	private ResultCallback pendingCallback = null;
	/**
	 * Callback of a folder fetch that needed user consent, kept so request code 1003 can restart
	 * the fetch with it.
	 */
	private ResultCallback resumeCallback = null;
	private Activity activity;
	/**
	 * Null until createDriveService runs; signIn uses that to decide whether a sign-in is needed.
	 */
	private Drive driveService;
	/**
	 * Created lazily by showProgress and then reused for every operation.
	 */
	private ProgressDialog progressDialog = null;

	public GoogleDriveConnection(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Runs on a background thread started by readFileInDriveAsync. It downloads the file's media
	 * content by id, turns it into a String and posts it to the callback on the UI thread.
	 */
	private void readFileInDrive(File file, ResultCallback callback)
	{
		final String contentsAsString;
		
		try
		{
			contentsAsString = TextUtils2.readStream(
					driveService.files().get(file.getId()).executeMediaAsInputStream());
			activity.runOnUiThread(() -> deliverFileContent(callback, contentsAsString));
		}
		catch (UserRecoverableAuthIOException e)
		{
			e.printStackTrace();
			// When the consent screen returns, request code 1002 only shows a retry message, so
			// the read is not repeated automatically.
			activity.startActivityForResult(e.getIntent(), 1002);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showError(e.getMessage());
		}

		// Reached after success and after either failure, so the dialog is dismissed on every
		// path.
		hideProgress();
	}

	private void readFileInDriveAsync(File file,
			ResultCallback callback, String unused)
	{
		// The Drive call blocks on network I/O, so it runs off the UI thread.
		new Thread(() -> readFileInDrive(file, callback)).start();
	}

	private void dismissProgress()
	{
		progressDialog.dismiss();
	}

	/**
	 * Lists the files in the appDataFolder space, so only files this app stored there are
	 * returned.
	 */
	private void fetchAppDataFolder(ResultCallback callback)
	{
		try
		{
			// The listed files (a List of Drive File objects) go to the callback on the UI thread.
			deliverResult(callback,
					driveService.files().list().setSpaces("appDataFolder").execute().getFiles());
		}
		catch (UserRecoverableAuthIOException e)
		{
			e.printStackTrace();
			// Saved so onActivityResult can rerun connectAndFetchFolder with the same callback
			// after consent.
			resumeCallback = callback;
			activity.startActivityForResult(e.getIntent(), 1003);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showError(e.getMessage());
		}

		hideProgress();
	}

	private void fetchAppDataFolderAsync(ResultCallback callback, String unused)
	{
		new Thread(() -> fetchAppDataFolder(callback)).start();
	}

	private void onSilentSignInSuccess(GoogleSignInAccount signedInAccount)
	{
		Log.d("GoogleDriveConnection", "Signed in to Google silently");
		createDriveService(signedInAccount);
	}

	private void onSilentSignInFailure(GoogleSignInClient signInClient, Exception exception)
	{
		Log.e("GoogleDriveConnection", "Unable to sign in silently.", exception);
		// Falls back to the interactive sign-in screen; its result arrives through
		// onActivityResult with request code 1001.
		activity.startActivityForResult(signInClient.getSignInIntent(), 1001);
	}

	private void onSignInSuccess(GoogleSignInAccount signedInAccount)
	{
		Log.d("GoogleDriveConnection", "Signed in to Google");
		createDriveService(signedInAccount);
	}

	private void onSignInFailure(Exception e)
	{
		Log.e("GoogleDriveConnection", "Unable to sign in.", e);
		showError(e.getLocalizedMessage());
	}

	public void release()
	{

	}

	/**
	 * Creates a file named fileTitle in the app data folder; the callback gets null once both the
	 * metadata and the contents are stored.
	 */
	public void createFile(String fileTitle, String fileMimeType,
			String contents, ResultCallback callback)
	{
		showProgressSafely();
		// signIn always delivers null, so token is null and the last argument is ignored.
		signIn((token) ->
				createFileInDriveAsync(fileMimeType, fileTitle, contents, callback, (String) token));
	}

	private void createFileInDriveAsync(String fileMimeType, String fileTitle, String contents,
			ResultCallback callback, String unused)
	{
		new Thread(() -> createFileInDrive(fileMimeType, fileTitle, contents, callback)).start();
	}
	
	private void onFileCreated(ResultCallback callback)
	{
		deliverResult(callback, null);
	}
	
	private void createFileInDrive(String fileMimeType, String fileTitle, String contents,
			ResultCallback callback)
	{
		try
		{
			File file = new File();
			// Placing the file under appDataFolder puts it where fetchAppDataFolder lists files.
			file.setParents(Collections.singletonList("appDataFolder"));
			file.setMimeType(fileMimeType);
			file.setName(fileTitle);

			file = driveService.files().create(file).execute();

			if (file == null)
			{
				throw new IOException("Unable to create file");
			}

			File updatedMetadata = new File();
			// The contents go in a second call keyed by file.getId() of the file just created, with
			// empty metadata.
			ByteArrayContent content = ByteArrayContent.fromString(fileMimeType, contents);
			driveService.files().update(file.getId(), updatedMetadata, content).execute();
			
			activity.runOnUiThread(() -> onFileCreated(callback));
		}
		catch (UserRecoverableAuthIOException e)
		{
			e.printStackTrace();
			activity.startActivityForResult(e.getIntent(), 1002);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showError(e.getMessage());
		}

		hideProgress();
	}

	/**
	 * Static helper that deliverResult runs inside runOnUiThread.
	 */
	private static void invokeCallback(ResultCallback callback, Object result)
	{
		callback.onResult(result);
	}

	private void showErrorDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(StringIds.error_title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/**
	 * Must run on the UI thread; showProgressSafely posts it there.
	 */
	private void showProgress()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot close it while a Drive call is still running;
			// hideProgress closes it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getResources().getString(StringIds.progress_message));
		}

		progressDialog.show();
	}

	public void connectAndFetchFolder(ResultCallback callback)
	{
		showProgressSafely();
		signIn((token) -> fetchAppDataFolderAsync(callback, (String) token));
	}

	/**
	 * Continues with callback once driveService exists: at once if it is already built, otherwise
	 * after silent or interactive sign-in reaches createDriveService. The callback always receives
	 * null.
	 */
	private void signIn(ResultCallback callback)
	{
		pendingCallback = callback;
		
		if (driveService != null)
		{
			Log.d("GoogleDriveConnection", "Already logged in");
			deliverResult(pendingCallback, null);
			return;
		}
		
		Log.d("GoogleDriveConnection", "Requesting sign-in");
		// Only the drive.appdata scope is requested, matching the app-data folder used by every
		// Drive call here; createDriveService asks for the same scope for its credential.
		Scope scope = new Scope("https://www.googleapis.com/auth/drive.appdata");
		GoogleSignInOptions signInOptions = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(scope)
				.requestEmail()
				.build();
		GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
		signInClient.silentSignIn()
				.addOnSuccessListener(signedInAccount -> onSilentSignInSuccess(signedInAccount))
				.addOnFailureListener(e -> onSilentSignInFailure(signInClient, e));
	}
	
	/**
	 * Builds the Drive client for the signed-in account and then resumes the operation waiting in
	 * pendingCallback.
	 */
	private void createDriveService(GoogleSignInAccount signedInAccount)
	{
		String[] scopes = {"https://www.googleapis.com/auth/drive.appdata"};
		GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(scopes[0]));
		credential.setSelectedAccount(signedInAccount.getAccount());
		// The root URL can be overridden with the drive_root_url preference; without it the
		// standard Drive endpoint is used.
		driveService = new Drive.Builder(
				AndroidHttp.newCompatibleTransport(),
				new GsonFactory(),
				credential)
		.setRootUrl(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
		.setApplicationName("SchoolMarks")
		.build();
		
		deliverResult(pendingCallback, null);
		pendingCallback = null;
	}
	
	/**
	 * A null callback is ignored; otherwise the result is handed over on the UI thread, so callers
	 * may be on any thread.
	 */
	private void deliverResult(ResultCallback callback, Object result)
	{
		if (callback != null)
			activity.runOnUiThread(() -> invokeCallback(callback, result));
	}

	/**
	 * The host Activity must call this with its own onActivityResult arguments. 1001 is the
	 * interactive sign-in, 1002 is consent during a read, create or delete, and 1003 is consent
	 * during a folder fetch.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1001:
				// Only an OK result with data completes sign-in. Any other result hides the
				// progress and leaves pendingCallback waiting.
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					GoogleSignIn.getSignedInAccountFromIntent(data)
							.addOnSuccessListener((signedInAccount) ->
									onSignInSuccess(signedInAccount))
							.addOnFailureListener((e) -> onSignInFailure(e));
				}
				else
					hideProgress();
				break;
			case 1002:
				// The interrupted operation is not retried here; the user has to start it again.
				showError("Please try again");
				break;
			case 1003:
				// Restarts the folder fetch from sign-in with the saved callback once the user
				// has given consent.
				if (resultCode == Activity.RESULT_OK)
					connectAndFetchFolder(resumeCallback);
				break;
		}
	}

	/**
	 * Can be called from the background worker threads, since the dialog is posted to the UI
	 * thread.
	 */
	private void showError(String message)
	{
		hideProgress();
		activity.runOnUiThread(() -> showErrorDialog(message));
	}

	/**
	 * Deletes the given Drive file by id; the callback gets null when the delete succeeds.
	 */
	public void deleteFile(File file, ResultCallback callback)
	{
		showProgressSafely();
		signIn((token) -> deleteFileInDriveAsync(file, callback, (String) token));
	}

	private void showProgressSafely()
	{
		activity.runOnUiThread(() -> showProgress());
	}

	private void deleteFileInDriveAsync(File file,
			ResultCallback callback, String unused)
	{
		new Thread(() -> deleteFileInDrive(file, callback)).start();
	}

	private void onFileDeleted(ResultCallback callback)
	{
		deliverResult(callback, null);
	}
	
	private void deleteFileInDrive(File file, ResultCallback callback)
	{
		try
		{
			driveService.files().delete(file.getId()).execute();
			activity.runOnUiThread(() -> onFileDeleted(callback));
		}
		catch (UserRecoverableAuthIOException e)
		{
			e.printStackTrace();
			activity.startActivityForResult(e.getIntent(), 1002);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showError(e.getMessage());
		}

		hideProgress();
	}

	/**
	 * Only posts a dismiss if showProgress has already created the dialog.
	 */
	private void hideProgress()
	{
		if (progressDialog != null)
		{
			activity.runOnUiThread(() -> dismissProgress());
		}
	}

	/**
	 * Reads the file's contents; the callback receives them as a String.
	 */
	public void readFile(File file, ResultCallback callback)
	{
		showProgressSafely();
		signIn((token) -> readFileInDriveAsync(file, callback, (String) token));
	}
	
	private void deliverFileContent(ResultCallback callback, String contents)
	{
		deliverResult(callback, contents);
	}
}
