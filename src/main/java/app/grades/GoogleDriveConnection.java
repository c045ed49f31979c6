package app.grades;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.q_2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import j1.StringIds;

import java.io.IOException;
import java.util.Collections;

import v0.c_2;

/**
 * Every public operation shows progress, signs in, then runs its Drive request on a new thread.
 * Callbacks always reach the UI thread through deliverResult.
 */
public class GoogleDriveConnection
{
	private ResultCallback pendingCallback = null;
	private ResultCallback resumeCallback = null;
	private Activity activity;
	private d1.a_2 driveService;
	private ProgressDialog progressDialog = null;

	public GoogleDriveConnection(Activity activity)
	{
		this.activity = activity;
	}

	private void readFileInDrive(e1.a_2 file, ResultCallback callback)
	{
		final String contentsAsString;
		
		try
		{
			contentsAsString = TextUtils2.readStream(driveService.m().c(file.i()).i());
			activity.runOnUiThread(() -> deliverFileContent(callback, contentsAsString));
		}
		catch (q0.d_2 e)
		{
			e.printStackTrace();
			// The exception's intent is started with code 1002, so onActivityResult only reports
			// an error instead of retrying.
			activity.startActivityForResult(e.c(), 1002);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showError(e.getMessage());
		}

		hideProgress();
	}

	/**
	 * The unused argument is the null token from signIn.
	 */
	private void readFileInDriveAsync(e1.a_2 file,
			ResultCallback callback, String unused)
	{
		new Thread(() -> readFileInDrive(file, callback)).start();
	}

	private void dismissProgress()
	{
		progressDialog.dismiss();
	}

	private void fetchAppDataFolder(ResultCallback callback)
	{
		try
		{
			q_2.a(driveService.m().d().y("appDataFolder").g());
			// A successful fetch has no further handling and ends in a NullPointerException
			throw null;
		}
		catch (q0.d_2 e)
		{
			e.printStackTrace();
			resumeCallback = callback;
			activity.startActivityForResult(e.c(), 1003);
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

	public void createFile(String fileTitle, String fileMimeType,
			String contents, ResultCallback callback)
	{
		showProgressSafely();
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
			e1.a_2 file = new e1.a_2();
			// The file is placed in the app data folder, which is what the drive.appdata scope
			// covers.
			file.n(Collections.singletonList("appDataFolder"));
			file.l(fileMimeType);
			file.m(fileTitle);

			file = (e1.a_2) driveService.m().a(file).g();

			if (file == null)
			{
				throw new IOException("Unable to create file");
			}

			e1.a_2 updatedMetadata = new e1.a_2();
			// The contents go in a second call keyed by file.i() of the file just created, with
			// empty metadata.
			c_2 content = c_2.i(fileMimeType, contents);
			driveService.m().e(file.i(), updatedMetadata, content).g();
			
			activity.runOnUiThread(() -> onFileCreated(callback));
		}
		catch (q0.d_2 e)
		{
			e.printStackTrace();
			activity.startActivityForResult(e.c(), 1002);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showError(e.getMessage());
		}

		hideProgress();
	}

	private static void invokeCallback(ResultCallback callback, String result)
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
	 * One dialog is made and then reused. It cannot be cancelled, so only hideProgress removes it.
	 */
	private void showProgress()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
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

	private void signIn(ResultCallback callback)
	{
		// Only one sign-in waits at a time. A second call before the first finishes replaces
		// pendingCallback. The token handed on is always null.
		pendingCallback = callback;
		
		if (driveService != null)
		{
			Log.d("GoogleDriveConnection", "Already logged in");
			deliverResult(pendingCallback, null);
			return;
		}
		
		Log.d("GoogleDriveConnection", "Requesting sign-in");
		Scope scope = new Scope("https://www.googleapis.com/auth/drive.appdata");
		GoogleSignInOptions signInOptions = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(scope)
				.requestEmail()
				.build();
		GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
		// Silent sign-in is tried first. Only if it fails is the sign-in screen started, and its
		// result returns through onActivityResult with code 1001.
		signInClient.silentSignIn()
				.addOnSuccessListener(signedInAccount -> onSilentSignInSuccess(signedInAccount))
				.addOnFailureListener(e -> onSilentSignInFailure(signInClient, e));
	}
	
	private void createDriveService(GoogleSignInAccount signedInAccount)
	{
		// Must match the scope requested in signIn.
		String[] scopes = {"https://www.googleapis.com/auth/drive.appdata"};
		q0.a_2 credential =
				q0.a_2.d(activity, Collections.singleton(scopes[0]));
		credential.c(signedInAccount.getAccount());
		driveService = new d1.a_2.a_3(
				n0.a_2.a(),
				new a1.a_2(),
				credential)
		.i("SchoolMarks")
		.h();
		
		deliverResult(pendingCallback, null);
		// Cleared after delivery so a later sign-in cannot run the same operation twice.
		pendingCallback = null;
	}
	
	/**
	 * A null callback is ignored. Otherwise it is posted to the UI thread, so it never runs on a
	 * worker thread.
	 */
	private void deliverResult(ResultCallback callback, String result)
	{
		if (callback != null)
			activity.runOnUiThread(() -> invokeCallback(callback, result));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1001:
				// Only an OK result with data completes sign-in. Any other result leaves
				// pendingCallback waiting.
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					GoogleSignIn.getSignedInAccountFromIntent(data)
							.addOnSuccessListener((signedInAccount) ->
									onSignInSuccess(signedInAccount))
							.addOnFailureListener((e) -> onSignInFailure(e));
				}
				break;
			case 1002:
				// The failed operation is not repeated here; the user has to start it again.
				showError("Please try again");
				break;
			case 1003:
				// Restarts the folder fetch from sign-in with the saved callback, whatever
				// resultCode is.
				connectAndFetchFolder(resumeCallback);
				break;
		}
	}

	/**
	 * Progress is hidden first because the non-cancelable dialog would otherwise stay over the
	 * error.
	 */
	private void showError(String message)
	{
		hideProgress();
		activity.runOnUiThread(() -> showErrorDialog(message));
	}

	public void deleteFile(e1.a_2 file, ResultCallback callback)
	{
		showProgressSafely();
		signIn((token) -> deleteFileInDriveAsync(file, callback, (String) token));
	}

	private void showProgressSafely()
	{
		activity.runOnUiThread(() -> showProgress());
	}

	private void deleteFileInDriveAsync(e1.a_2 file,
			ResultCallback callback, String unused)
	{
		new Thread(() -> deleteFileInDrive(file, callback)).start();
	}

	private void onFileDeleted(ResultCallback callback)
	{
		deliverResult(callback, null);
	}
	
	private void deleteFileInDrive(e1.a_2 file, ResultCallback callback)
	{
		try
		{
			driveService.m().b(file.i()).g();
			activity.runOnUiThread(() -> onFileDeleted(callback));
		}
		catch (q0.d_2 e)
		{
			e.printStackTrace();
			activity.startActivityForResult(e.c(), 1002);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showError(e.getMessage());
		}

		hideProgress();
	}

	/**
	 * Also called from worker threads, so the dismissal is posted. It does nothing before the
	 * first showProgress.
	 */
	private void hideProgress()
	{
		if (progressDialog != null)
		{
			activity.runOnUiThread(() -> dismissProgress());
		}
	}

	public void readFile(e1.a_2 file, ResultCallback callback)
	{
		showProgressSafely();
		signIn((token) -> readFileInDriveAsync(file, callback, (String) token));
	}
	
	private void deliverFileContent(ResultCallback callback, String contents)
	{
		deliverResult(callback, contents);
	}
}
