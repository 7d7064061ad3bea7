/*
 * Shows the start screen that takes a meeting URL from a view intent or from the saved preference
 * and resolves it to a meeting server. connect saves the URL, disables the button and starts
 * ConnectionTask. On a background thread the task builds a router query from the URL's last path
 * segment and the saved display name, parses the JSON reply and stores link, meeting server and
 * guest name in the WebMeetingInfo singleton. onPostExecute then re-enables the button and either
 * shows the error or asks MeetingActivity to switch to the meeting view; the task's exception
 * field carries failures between the two threads.
 */
package org.telvafen.webmeeting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	/**
	 * Default shared preferences, holding the saved meeting URL under pref_url_key and the display
	 * name under setting_name.
	 */
	private SharedPreferences sharedPref;
	private TextView connectTitle;
	private RelativeLayout connectPanel;
	private Button connectButton;
	/**
	 * Meeting URL the connect button reuses; set from the intent or preference in onCreateView and
	 * replaced on each connect call.
	 */
	private String url;
	private ImageButton settingsButton;
	private ImageView logo;
	View fragmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With false, defaults from the settings XML are applied only once, so the reads below see
		// defaults without overwriting user values.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.settings, false);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		fragmentView = inflater.inflate(R.layout.fragment_login, container, false);
		logo = (ImageView) fragmentView.findViewById(R.id.connect_logo);
		connectPanel = (RelativeLayout) fragmentView.findViewById(R.id.connect_panel);
		// Runs on every layout pass, so the logo keeps half the panel's width, e.g. an 800 px
		// panel gives a 400 px logo.
		connectPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(connectPanel.getWidth() / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				logo.setLayoutParams(lp);
			}
		});
		connectTitle = (TextView) fragmentView.findViewById(R.id.connect_title);
		connectButton = (Button) fragmentView.findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect(url);
			}
		});
		settingsButton = (ImageButton) fragmentView.findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MeetingActivity) getActivity()).setView("settings");
			}
		});
		Intent intent = getActivity().getIntent();
		Log.i("org.telvafen.webmeeting", "ConnectFragment::onCreate: " + intent.getAction());
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {  // Application is launched from a meeting link
			Uri data = intent.getData();
			Log.w("org.telvafen.webmeeting", "command line URL is " + data);
			url = "https://" + data.getHost();
			if (data.getPort() > 0)
				url += ":" + data.getPort();
			url += data.getPath();
			connect(url);
		} else {                                                // Normal Application startup
			// No saved URL gives an empty string, and the button is hidden because there is
			// nothing to reconnect to.
			url = sharedPref.getString(getString(R.string.pref_url_key), "");
			if (!url.isEmpty()) {
				connectTitle.setText(R.string.app_name);
				connectButton.setVisibility(View.VISIBLE);
			} else
				connectButton.setVisibility(View.GONE);
		}
		return fragmentView;
	}

	/**
	 * Called by the button, by onCreateView and by MeetingActivity for new links; a blank or
	 * whitespace-only URL only shows the alert and leaves the stored URL unchanged.
	 */
	void connect(String url) {
		Log.i("org.telvafen.webmeeting", "CONNECT " + url);
		if (url.trim().isEmpty()) {
			alert("3CX Webmeeting should be launched from invitation eMail or from 3CXPhone QuickLink");
		} else {
			this.url = url;
			// Stays disabled until onPostExecute re-enables it, so the button cannot start a
			// second task while one is running.
			connectButton.setEnabled(false);
			connectButton.setVisibility(View.VISIBLE);
			connectTitle.setText(R.string.app_name);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(getString(R.string.pref_url_key), url);
			// commit writes synchronously, so the URL is saved before the request starts.
			editor.commit();
			new ConnectionTask().execute(url);
			((MeetingActivity) getActivity()).logAndToast(getString(R.string.connecting_to));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Non-cancelable dialog with a single OK button; the returned false is ignored by the callers
	 * here.
	 */
	private boolean alert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message).setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
		return false;
	}

	private class ConnectionTask extends AsyncTask<String, Void, String> {
		/**
		 * Set on the background thread by GET or by JSON parsing and read in onPostExecute to
		 * build the alert.
		 */
		Exception exception = null;

		/**
		 * Reads the whole body line by line, joined without line breaks; on IOException it returns
		 * whatever was read, often empty, and records the message in exception. Only a 10 s
		 * connect timeout is set.
		 */
		private StringBuffer GET(String routerUrl) {
			URL url;
			HttpsURLConnection con = null;
			StringBuffer response = new StringBuffer("");
			try {
				Log.w("org.telvafen.webmeeting", "router " + routerUrl);
				url = new URL(routerUrl);
				con = (HttpsURLConnection) url.openConnection();
				con.setRequestProperty("User-Agent", WebMeetingInfo.getInstance().ua);
				con.setRequestMethod("GET");
				con.setDoInput(true);
				con.setConnectTimeout(10000);
				con.connect();
				InputStream instream = con.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(instream));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				exception = new Exception(e.getMessage());
			} finally {
				if (con != null)
					con.disconnect();
			}
			return response;
		}

		@Override
		protected String doInBackground(String... params) {
			String reference;
			String url_element = "(.+)\\/(.+)";
			Pattern rx = Pattern.compile(url_element);
			Matcher m = rx.matcher(params[0]);
			if (m.find()) {
				reference = m.group(2);
			} else
				reference = "";
			String baseurl = "";
			try {
				URL url = new URL(params[0]);
				// Keeps only scheme, host and port, ending in "/"; a malformed URL leaves baseurl
				// empty, so the router URL is relative and new URL fails inside GET as an
				// IOException.
				baseurl = url.getProtocol() + "://" + url.getHost();
				if (url.getPort() > 0)
					baseurl += ":" + url.getPort();
				baseurl += "/";
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			String username = sharedPref.getString(getString(R.string.setting_name), "");
			try {
				// URLEncoder form-encodes spaces as '+', turned into %20 here, e.g. "Ann Lee"
				// becomes "Ann%20Lee"; the catch runs only if UTF-8 is unsupported.
				username = URLEncoder.encode(username, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				username = username.replaceAll(" ", "%20");
			}
			username = ((username.isEmpty()) ? "Guest" : username);
			StringBuffer response = GET(baseurl + "router?reference=" + reference + "&name=" + username);
			Log.i("org.telvafen.webmeeting", response.toString());
			JSONObject reply = null;
			try {
				// The reply must carry a boolean result; false turns its error string into the
				// shown message. After a failed GET the empty body fails to parse, and the check
				// below keeps the network message instead of the parse one.
				reply = new JSONObject(response.toString());
				if (!reply.getBoolean("result")) {
					exception = new Exception(reply.getString("error"));
					return null;
				}
				String wsslink = reply.getString("link");
				// Stored before onPostExecute switches views, so the values are in place when the
				// meeting view is created; guestname is the raw, unencoded name and may be empty.
				WebMeetingInfo.getInstance().mcu = wsslink;
				WebMeetingInfo.getInstance().meetingServer = reply.getString("meetingserver");
				WebMeetingInfo.getInstance().guestname = sharedPref.getString(getString(R.string.setting_name), "");
				return wsslink;
			} catch (JSONException e) {
				e.printStackTrace();
				if (exception == null)
					exception = new Exception(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String param) {
			// null means failure: the alert shows the recorded message and the button is enabled
			// for another try.
			if (param == null) {
				if (exception != null) {
					alert(exception.getLocalizedMessage());
					exception.printStackTrace();
				}
				connectButton.setEnabled(true);
			} else {
				Log.d("org.telvafen.webmeeting", "Connecting to WSS: " + param);
				connectButton.setEnabled(true);
				((MeetingActivity) getActivity()).setView("meeting");
			}
		}
	}
}
