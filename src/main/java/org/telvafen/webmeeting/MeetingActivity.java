/*
 * Hosts the app's fragments in R.id.main_fragment and switches between login, settings and meeting
 * screens through setView. onCreate fills version and user agent in WebMeetingInfo, sets
 * full-screen wake-up window flags, then calls checkPermissions; the login screen is added
 * directly below API 23, or only after every requested permission is granted. Each screen pushes a
 * named back-stack entry that onBackPressed reads to decide between logout, pop and finish.
 * onNewIntent forwards new meeting links to the login fragment, asking first when a meeting
 * fragment exists.
 */
package org.telvafen.webmeeting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class MeetingActivity extends Activity {
	private MeetingFragment meetingFragment;
	private LoginFragment loginFragment;
	private Toast logToast;
	/**
	 * Requested together on API 23 and later; the result handler expects one grant result per
	 * entry.
	 */
	private final static String[] DANGEROUS_PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Unknown names do nothing and leave the transaction uncommitted. "meeting" hides the login
	 * fragment and adds a fresh MeetingFragment, keeping it for logout; the tags pushed here are
	 * what onBackPressed checks.
	 */
	public void setView(String name) {
		FragmentTransaction fts = getFragmentManager().beginTransaction();
		switch (name) {
			case "settings":
				fts.add(R.id.main_fragment, new SettingsFragment());
				fts.addToBackStack("SETTINGS");
				fts.commit();
				break;
			case "login":
				fts.add(R.id.main_fragment, loginFragment);
				fts.addToBackStack("ROOT");
				fts.commit();
				break;
			case "meeting":
				fts.hide(loginFragment);
				meetingFragment = new MeetingFragment();
				fts.add(R.id.main_fragment, meetingFragment);
				fts.addToBackStack("MEETING");
				fts.commit();
				break;
		}
	}

	public void logAndToast(String msg) {
		Log.d("org.telvafen.webmeeting", msg);
		// Cancelling the previous toast makes a new message replace it instead of queuing behind
		// it.
		if (logToast != null)
			logToast.cancel();
		logToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		logToast.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed first, so later uncaught exceptions, including the one thrown from
		// alertDialog, reach this handler.
		Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
		loginFragment = new LoginFragment();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Log.e("org.telvafen.webmeeting", "webmeeting app for android version: "
					+ pInfo.versionName + " SDK " + android.os.Build.VERSION.SDK_INT);
			WebMeetingInfo.getInstance().version = pInfo.versionName;
			// If the package lookup fails, version and ua are not set here.
			WebMeetingInfo.getInstance().ua = "Mozilla/5.0 (" + System.getProperty("os.name")
					+ "; Android " + Build.VERSION.RELEASE + "; "
					+ System.getProperty("os.arch") + " Build/LRX22G) AppleWebKit/537.36 "
					+ "(KHTML, like Gecko) Version/" + WebMeetingInfo.getInstance().version
					+ " " + "WebMeeting/" + WebMeetingInfo.getInstance().version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Must run before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		getWindow().addFlags(flags);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		setContentView(R.layout.activity_meeting);
		checkPermissions();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		setIntent(newIntent);
		Log.w("org.telvafen.webmeeting", "onNewIntent::INTENT "
				+ ((newIntent.getAction() != null) ? newIntent.getAction() : "null") + "@"
				+ ((newIntent.getData() != null) ? newIntent.getData() : "null"));
		if (Intent.ACTION_VIEW.equals(newIntent.getAction())) {
			Uri data = newIntent.getData();
			// Same rebuild as in LoginFragment: https, host, optional port and path only.
			final String url = "https://" + data.getHost() + (data.getPort() > 0 ? ":" + data.getPort() : "") + data.getPath();
			if (meetingFragment != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you want to logout from current meeting and join the new one?")
						.setNegativeButton("no", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton("yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Both runnables are queued on the UI thread in order, so logout
								// runs before the new connect.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (meetingFragment != null)
											meetingFragment.logout();
									}
								});
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loginFragment != null)
											loginFragment.connect(url);
									}
								});
							}
						}).show();
			} else {
				if (loginFragment != null)
					loginFragment.connect(url);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void checkPermissions() {
		int apiLevel = android.os.Build.VERSION.SDK_INT;
		if (apiLevel >= android.os.Build.VERSION_CODES.M)
			ActivityCompat.requestPermissions(this, DANGEROUS_PERMISSIONS, 0);
		else
			setView("login");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The actual permission state is checked again per permission instead of reading
		// grantResults; the first missing one shows the closing dialog and stops before the login
		// screen is added.
		if (grantResults.length == DANGEROUS_PERMISSIONS.length) {
			for (int i = 0; i < DANGEROUS_PERMISSIONS.length; i++) {
				if (checkCallingOrSelfPermission(DANGEROUS_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
					alertDialog(DANGEROUS_PERMISSIONS[i] + " is not granted. The application cannot be used");
					return;
				}
			}
		} else {
			alertDialog("Permission length mismatch expected=" + DANGEROUS_PERMISSIONS.length
					+ " actual=" + grantResults.length);
			return;
		}

		setView("login");
	}

	/**
	 * Pressing OK finishes the activity and throws a RuntimeException carrying the message, which
	 * goes to the handler installed in onCreate.
	 */
	public void alertDialog(final String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				MeetingActivity.this.finish();
				throw new RuntimeException(message);
			}
		});
		alertDialogBuilder.show();
	}

	@Override
	public void onBackPressed() {
		// No entries means no screen was added yet, so back simply closes the activity.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			finish();
			return;
		}
		String tag = getFragmentManager().getBackStackEntryAt(getFragmentManager()
				.getBackStackEntryCount() - 1).getName();
		Log.i("org.telvafen.webmeeting", "BACK from " + tag);
		// The meeting screen is not popped here; logout is asked of the fragment. ROOT is the
		// login screen at the bottom and finishes the activity, while other tags such as SETTINGS
		// are popped.
		if (tag.equals("MEETING")) {
			if (meetingFragment != null)
				meetingFragment.logout();
		} else if (!tag.equals("ROOT"))
			getFragmentManager().popBackStack();
		else
			finish();
	}
}
