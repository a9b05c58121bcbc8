/*
 * Shows an ad-removal screen whose title, HTML body, button label, image and support link are read
 * from default shared preferences, and lets the user unlock patron status for a Google account
 * e-mail. That happens in one of two ways: the e-mail is found in a server allowlist, or a code is
 * registered for it. The enter-code button opens a consent dialog, then an account pick, then a
 * GraphQL allowlist query on a worker thread; with no match, a code dialog leads to a second POST
 * on another worker thread. Worker threads never touch views; they post results through
 * runOnUiThread, and skip this once the activity is finishing. Both success paths store
 * PREF_PATRON=true and show a dialog whose OK closes the activity.
 */
package se.talbevex.sprinttimer.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.util.AnalyticsLogger;
import se.talbevex.sprinttimer.util.AppUtils;

public class RemoveAdsActivity extends AppCompatActivity {
	/**
	 * Shown before each network thread starts and hidden by every UI-thread result handler, so any
	 * new result path must call showLoading(false) or the overlay stays up.
	 */
	private void showLoading(boolean show) {
		View loadingView = findViewById(R.id.loading_layout);
		loadingView.setVisibility(show ? View.VISIBLE : View.GONE );
	}

	/**
	 * A null or empty URL hides the image view at once. Otherwise the fetch runs on a new thread,
	 * because Android rejects network reads on the main thread.
	 */
	private void loadAdRemovalImage(String imgUrl, String imgAlt) {
		ImageView imgView = findViewById(R.id.iv_image);

		if ((imgUrl == null) || imgUrl.isEmpty()) {
			imgView.setVisibility(View.GONE);
			return;
		}

		new Thread(() -> loadImage(imgUrl, imgView, imgAlt)).start();
	}

	/**
	 * Only local connectivity is checked here; with no connection there is just a toast and the
	 * loading overlay is never shown.
	 */
	private void startAccountCheck(String chosenEmail) {
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			showLoading(true);
			new Thread(() -> checkServerForAccount(chosenEmail)).start();
		}
		else {
			Toast.makeText(getApplicationContext(), R.string.toast_no_connection, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on a worker thread. The account counts as allowed only if some returned entry's email
	 * equals chosenEmail exactly, case included. A match goes to onWhitelistedAccount. A
	 * successful reply with no match or an unreadable body goes to showPatronCodeDialog. A non-2xx
	 * status goes to showAccountError, and any thrown exception (network failure, timeout) goes to
	 * showServerError.
	 */
	private void checkServerForAccount(final String chosenEmail) {
		try {
			HttpUrl.Builder httpsUrlBuilder = new HttpUrl.Builder();
			httpsUrlBuilder.scheme("https");
			httpsUrlBuilder.host("server.example");
			httpsUrlBuilder.addPathSegment("admin");
			httpsUrlBuilder.addPathSegment("api");
			// 443 is the https default, so the built URL carries no explicit port.
			httpsUrlBuilder.port(443);
			HttpUrl endpoint = httpsUrlBuilder.build();

			final String whitelistQuery =
				"query GetWhitelistedUsers {" +
					"  allWhitelistedUsers (" +
					"where: { email: \"%s\" }" +
					") {" +
					"    email" +
					"  }" +
					"}";

			// escape the e-mail so it cannot break out of the GraphQL string literal
			final String escapedEmail = chosenEmail.replace("\\", "\\\\").replace("\"", "\\\"");

			// Gson wraps the query text as {"query": "..."} and does the JSON-level escaping; the
			// GraphQL-level escaping above is a separate layer.
			HashMap<String, String> postParams = new HashMap<>();
			postParams.put("query", String.format(whitelistQuery, escapedEmail));
			final String postData = new Gson().toJson(postParams);
			final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postData);

			final OkHttpClient httpClient = new OkHttpClient().newBuilder().build();

			Request.Builder okHttpRequestBuilder = new Request.Builder();
			okHttpRequestBuilder.url(endpoint);
			okHttpRequestBuilder.method("POST", body);
			final Request okHttpRequest = okHttpRequestBuilder.build();

			// execute() blocks this worker thread until the reply arrives; a timeout throws and
			// lands in the outer catch.
			Response okHttpResponse = httpClient.newCall(okHttpRequest).execute();
			// The body can be read only once, so all later parsing works from reply.
			String reply = "";
			if (okHttpResponse.body() != null) {
				reply = okHttpResponse.body().string();
			}

			if (okHttpResponse.isSuccessful()) {
				// Stays false unless a match is found. A reply lacking data or allWhitelistedUsers
				// (null dereference), invalid JSON, or a non-string email (cast failure) all end
				// in the swallowed catch. Such replies are treated as "not allowlisted" and lead
				// to the code dialog, not to an error.
				boolean codeFine = false;
				try {
					Map<String, Map<String, List<Map<String, String>>>> replyMap =
						new Gson().fromJson(reply, HashMap.class);

					List<Map<String, String>> userList = replyMap.get("data").get("allWhitelistedUsers");
					// The loop does not stop at the first match; a duplicate entry only sets the
					// flag again.
					for (Map<String, String> user : userList) {
						String email = user.get("email");
						if (chosenEmail.equals(email)) {
							codeFine = true;
						}
					}
				}
				catch (Exception e) { /* ignore */ }

				if (codeFine) {
					AnalyticsLogger.logUserGood(getApplicationContext());
					// The do/while(false) runs once and exists so break can skip the UI hand-off.
					// Once the activity is finishing, no dialog is posted to it and the result is
					// dropped; the same pattern repeats below.
					do {
						if (isFinishing()) {
							break;
						}

						runOnUiThread(this::onWhitelistedAccount);
					} while (false);
				}
				else {
					AnalyticsLogger.logUserBad(getApplicationContext());
					do {
						if (isFinishing()) {
							break;
						}

						runOnUiThread(() -> showPatronCodeDialog(chosenEmail));
					} while (false);
				}
			}
			else {
				// Reachability is probed here on the worker thread, before switching threads, so
				// the UI handler gets only a boolean choosing between the error toast and the
				// not-online toast.
				final boolean isOnline = AppUtils.isInternetReachable(getApplicationContext());
				do {
					if (isFinishing()) {
						break;
					}

					runOnUiThread(() -> showAccountError(isOnline));
				} while (false);
			}
		}
		catch (final Exception excp) {
			// The exception is passed along so showErrorDialog can log it and leave socket
			// timeouts unlogged.
			final boolean isOnline = AppUtils.isInternetReachable(getApplicationContext());
			do {
				if (isFinishing()) {
					break;
				}

				runOnUiThread(() -> showServerError(isOnline, excp));
			} while (false);
		}
	}

	/**
	 * UI-thread target for an accepted code. It does the same grant as the allowlist path but uses
	 * its own log label, so failures from the two paths can be told apart.
	 */
	private void onPatronCodeAccepted() {
		try {
			grantPatronAccess();
		}
		catch (Exception excp) {
			AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #8 (sendPatronCode.onCodeFine)", excp);
		}
	}

	/**
	 * Type 2 shows msg in a dialog; if the server gave no message (msg null), showErrorDialog
	 * falls back to the parsing-error toast.
	 */
	private void showCodeRejectedError(boolean isOnline, String msg) {
		try {
			showLoading(false);

			if (isOnline) {
				showErrorDialog(2, null, msg);
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.toast_not_online, Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception excp2) {
			AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #9 (showError3)", excp2);
		}
	}

	/**
	 * Passed as type 0, so the generic server-contact toast shows and the exception is logged
	 * unless it was a socket timeout.
	 */
	private void showCodeError(boolean isOnline, Exception excp) {
		try {
			showLoading(false);

			if (isOnline) {
				showErrorDialog(0, excp, null);
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.toast_not_online, Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception excp2) {
			AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #10 (showError4)", excp2);
		}
	}

	/**
	 * Runs on the UI thread. If setting the bitmap throws, the view is hidden so no empty frame
	 * remains, and the failure is logged.
	 */
	private void showLoadedImage(ImageView imgView, Bitmap bitmap, String imgAlt) {
		try {
			imgView.setImageBitmap(bitmap);
			if (imgAlt != null) {
				imgView.setContentDescription(imgAlt);
			}
			imgView.setVisibility(View.VISIBLE);
		}
		catch (Exception excp2) {
			if (imgView != null) {
				imgView.setVisibility(View.GONE);
			}

			AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #11 (tryToShowAdRemovalImg)", excp2);
		}
	}

	// this is called on the UI thread
	private void onWhitelistedAccount() {
		try {
			// grantPatronAccess touches views and shows a dialog; the try keeps a failure from
			// propagating out of the posted runnable and logs it instead.
			grantPatronAccess();
		}
		catch (Exception excp) {
			AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #4 (checkServerForAccount.onCodeFine)", excp);
		}
	}

	/**
	 * Reached when the e-mail is not in the allowlist; the code entered next is registered against
	 * this same e-mail, and the dialog also hides the loading overlay.
	 */
	private void showPatronCodeDialog(String email) {
		try {
			showEnterCodeDialog(email);
		}
		catch (Exception excp) {
			AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #5 (showPatronCodeDialog)", excp);
		}
	}

	/**
	 * A non-2xx allowlist reply has no exception, so showErrorDialog takes its default branch and
	 * logs a server error with a null exception.
	 */
	private void showAccountError(boolean isOnline) {
		try {
			showLoading(false);
			if (isOnline) {
				showErrorDialog(0, null, null);
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.toast_not_online, Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception excp2) {
			AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #6 (showError1)", excp2);
		}
	}

	private void showServerError(boolean isOnline, Exception excp) {
		try {
			showLoading(false);
			if (isOnline) {
				showErrorDialog(0, excp, null);
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.toast_not_online, Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception excp2) {
			AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #7 (showError2)", excp2);
		}
	}

	/**
	 * selectedIndex is the tapped row of the pre-API-23 list. That list was built from this same
	 * accountList in order, so the index maps straight to the account.
	 */
	private void onAccountPicked(Account[] accountList, DialogInterface dialog, int selectedIndex) {
		String chosenEmail = accountList[selectedIndex].name;
		startAccountCheck(chosenEmail);
	}

	/**
	 * The success dialog cannot be cancelled, so this button is its only exit, and it closes the
	 * activity.
	 */
	private void onSuccessDialogOk(DialogInterface dialog, int button) {
		finish();
	}

	private void openPatreon(String patreonUrl, View view) {
		AppUtils.openUrl(patreonUrl, this);
	}

	/**
	 * A code is always tied to an account e-mail, so entering one starts with the consent and
	 * account dialog.
	 */
	private void onEnterCodeClicked(View view) {
		showPickAccountDialog();
	}

	/**
	 * On API 23 and later, the system chooser, limited to "com.google" accounts, returns through
	 * onActivityResult with request code 1002. Earlier versions read the accounts directly and
	 * list them here.
	 */
	private void pickAccount(DialogInterface dialog, int button) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // M is API version for Marshmallow (i.e. 23)
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
			startActivityForResult(intent, 1002);
		}
		else {
			// Pre-MarshMallow
			AccountManager manager = AccountManager.get(getApplicationContext());
			final Account[] accountList = manager.getAccountsByType("com.google");

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

			// With no accounts, the dialog has only a title and message and no items or buttons,
			// so the flow stops there.
			if (accountList.length == 0) {
				dialogBuilder.setTitle(R.string.dialog_title_not_logged_in);
				dialogBuilder.setMessage(R.string.dialog_message_not_logged_in);
			}
			else {
				dialogBuilder.setTitle(R.string.dialog_title_pick_account);
				CharSequence[] items = new CharSequence[accountList.length];
				for (int i = 0; i < accountList.length; i++) {
					items[i] = accountList[i].name;
				}
				dialogBuilder.setItems(items, (dialogInterface, i) -> onAccountPicked(accountList, dialogInterface, i));
			}

			dialogBuilder.create().show();
		}
	}

	/**
	 * Worker-thread counterpart of checkServerForAccount for codes. It POSTs {"code","email"} as
	 * JSON to admin/api/register-user. Any 2xx status counts as accepted whatever the body says.
	 * Other statuses log and show the reply's svrbkErrMsg, and thrown exceptions go to
	 * showCodeError.
	 */
	private void registerPatronCode(String code, String chosenEmail) {
		try {
			HttpUrl.Builder httpsUrlBuilder = new HttpUrl.Builder();
			httpsUrlBuilder.scheme("https");
			httpsUrlBuilder.host("server.example");
			httpsUrlBuilder.addPathSegment("admin");
			httpsUrlBuilder.addPathSegment("api");
			httpsUrlBuilder.addPathSegment("register-user");
			httpsUrlBuilder.port(443);
			HttpUrl endpoint = httpsUrlBuilder.build();

			HashMap<String, String> postParams = new HashMap<>();
			postParams.put("code", code);
			postParams.put("email", chosenEmail);
			final String postData = new Gson().toJson(postParams);
			final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postData);

			final OkHttpClient httpClient = new OkHttpClient().newBuilder().build();

			Request.Builder okHttpRequestBuilder = new Request.Builder();
			okHttpRequestBuilder.url(endpoint);
			okHttpRequestBuilder.method("POST", body);
			final Request okHttpRequest = okHttpRequestBuilder.build();

			final Response okHttpResponse = httpClient.newCall(okHttpRequest).execute();
			String replyText = "";
			if (okHttpResponse.body() != null) {
				replyText = okHttpResponse.body().string();
			}

			// The body is parsed before the status is checked so error replies can supply
			// svrbkErrMsg. Invalid JSON, or an empty body for which Gson returns null, leaves an
			// empty map, so the lookup below yields null.
			HashMap<String, String> replyHashMap = null;
			try {
				replyHashMap = new Gson().fromJson(replyText, HashMap.class);
			}
			catch (Exception e) { /* ignore */ }
			if (replyHashMap == null) {
				replyHashMap = new HashMap<>();
			}

			if (okHttpResponse.isSuccessful()) {
				AnalyticsLogger.logPromoCodeGood(getApplicationContext());
				do {
					if (isFinishing()) {
						break;
					}

					runOnUiThread(this::onPatronCodeAccepted);
				} while (false);
			}
			else {
				// For example, a 400 reply {"svrbkErrMsg":"Code used"} shows that text in a
				// dialog; a reply without the key gives null, which becomes the parsing-error
				// toast.
				final String errMsg = replyHashMap.get("svrbkErrMsg");
				AnalyticsLogger.logErrorMessage(getApplicationContext(), "Code bad; svrbkErrMsg=" + errMsg);

				final boolean isOnline = AppUtils.isInternetReachable(getApplicationContext());
				do {
					if (isFinishing()) {
						break;
					}

					runOnUiThread(() -> showCodeRejectedError(isOnline, errMsg));
				} while (false);
			}
		}
		catch (final Exception excp) {
			final boolean isOnline = AppUtils.isInternetReachable(getApplicationContext());
			do {
				if (isFinishing()) {
					break;
				}

				runOnUiThread(() -> showCodeError(isOnline, excp));
			} while (false);
		}
	}

	/**
	 * An empty code just closes the dialog without sending; a non-empty code is sent exactly as
	 * typed, untrimmed.
	 */
	private void onCodeEntered(EditText input, String email, DialogInterface dialog, int button) {
		String code = input.getText().toString();

		if (!code.isEmpty()) {
			sendPatronCode(code, email);
		}
	}

	/**
	 * Runs on the image thread. The inner catch covers fetch and decode failures and hides the
	 * view. The outer catch covers a malformed URL and a failing close(). A null bitmap (data not
	 * decodable) leaves the view unchanged.
	 */
	private void loadImage(final String imgUrl, final ImageView imgView, final String imgAlt) {
		try {
			URL url = new URL(imgUrl);
			InputStream inStream = null;
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// false means full pixel data is decoded, not just the image bounds.
				opts.inJustDecodeBounds = false;
				// For http and https URLs getContent() yields an InputStream; any other content
				// type fails the cast and hides the view.
				inStream = (InputStream) url.getContent();
				final Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, opts);

				do {
					if (bitmap == null) {
						break;
					}
					if (isFinishing()) {
						break;
					}

					runOnUiThread(() -> showLoadedImage(imgView, bitmap, imgAlt));
				} while (false);
			}
			catch (Exception e) {
				/* ignore */
				if (imgView != null) {
					runOnUiThread(() -> imgView.setVisibility(View.GONE));
				}
			}
			finally {
				if (inStream != null) {
					inStream.close();
				}
			}
		}
		catch (Exception e) {
			if (imgView != null) {
				runOnUiThread(() -> imgView.setVisibility(View.GONE));
			}
		}
	}

	/**
	 * Must run on the UI thread. It is the shared end of both unlock paths: the preference is
	 * written with apply(), which updates memory at once and persists in the background, and then
	 * the success dialog is shown.
	 */
	private void grantPatronAccess() {
		showLoading(false);

		final Context appContext = getApplicationContext();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		final SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putBoolean("PREF_PATRON", true);
		prefEdit.apply();

		androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.dialog_title_patron_code_successful);
		dialogBuilder.setMessage(R.string.dialog_message_patron_code_successful);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.button_ok, (dialog, button) -> onSuccessDialogOk(dialog, button));
		dialogBuilder.show();
	}

	/**
	 * A null e-mail is sent as an empty string.
	 */
	private void sendPatronCode(final String code, final String chosenEmail) {
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			showLoading(true);

			new Thread(() -> registerPatronCode(code, chosenEmail != null ? chosenEmail : "")).start();
		}
		else {
			Toast.makeText(getApplicationContext(), R.string.toast_no_connection, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * message is HTML; LinkMovementMethod makes its links tappable. A transparent background is
	 * attempted only below API 21, and any failure there is ignored.
	 */
	private void showMessageDialog(String message, String dialogTitle) {
		RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_our_message, null);
		final TextView text = layout.findViewById(R.id.tv_our_message);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // N is API version for Nougat (i.e. 24)
			//noinspection deprecation
			text.setText(Html.fromHtml(message));
		}
		else {
			text.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
		}
		text.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(dialogTitle)
			.setView(layout)
			.setCancelable(true)
			.setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
		final Dialog dialog = builder.create();

		// Try to make the background transparent, if we can do this without failing
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Lollipop is API version 21
			try {
				Window window = dialog.getWindow();
				if (window != null) {
					window.setBackgroundDrawableResource(R.color.transparent);
				}
			}
			catch (Exception excp) {
				// ignore
			}
		}

		dialog.show();
	}

	/**
	 * errType 0 is a server or other failure, 1 means the chooser returned no account name, and 2
	 * is a server-supplied code message. Type 2 with a null msg becomes 3; for example,
	 * showCodeRejectedError(true, null) gives errString 3, the parsing-error toast, and an
	 * account-error log. Only errString 2 opens a dialog, everything else toasts. Socket timeouts
	 * are never logged in cases 3 and default.
	 */
	private void showErrorDialog(final int errType, final Exception excp, final String msg) {
		final int errString = ((errType == 2) && (msg == null) ? 3 : errType);

		int msgId = R.string.toast_error_contacting_server;

		switch (errString) {
		case 1:
			msgId = R.string.toast_error_getting_account;
			AnalyticsLogger.logAccountError(getApplicationContext());
			break;

		case 3:
			msgId = R.string.toast_error_parsing_response;
			if (!(excp instanceof SocketTimeoutException)) {
				AnalyticsLogger.logAccountError(getApplicationContext());
			}
			break;

		default:
			if (!(excp instanceof SocketTimeoutException)) {
				AnalyticsLogger.logServerError(getApplicationContext(), excp);
			}
			break;
		}

		if (errString == 2) {
			showMessageDialog(msg, getString(R.string.dialog_title_promo_code_error));
		}
		else {
			Toast.makeText(getApplication(), msgId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The positive button hands the EditText and the e-mail to onCodeEntered. The dialog is
	 * cancelable, so back dismisses it without sending anything.
	 */
	private void showEnterCodeDialog(final String email) {
		showLoading(false);

		RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_enter_code, null);
		final EditText input = layout.findViewById(R.id.et_code);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle(R.string.dialog_title_enter_code)
				.setView(layout)
				.setCancelable(true)
				.setPositiveButton(R.string.button_ok, (dialog, which) -> onCodeEntered(input, email, dialog, which));
		final Dialog dialog = builder.create();

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Lollipop is API version 21
				Window window = dialog.getWindow();
				if (window != null) {
					window.setBackgroundDrawableResource(R.color.transparent);
				}
			}
		}
		catch(Exception excp) {
			// ignore
		}

		dialog.show();
	}

	/**
	 * Handles only the chooser result from pickAccount. resultCode 0 is RESULT_CANCELED, meaning
	 * the chooser was dismissed, and ends silently. Any other result without the "authAccount"
	 * extra (the account-name key) shows the account-error toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != 1002) {
			return;
		}

		if (resultCode == 0) {
			return;
		}

		String chosenAccount = null;
		if ((data != null) && (data.getExtras() != null)) {
			chosenAccount = data.getExtras().getString("authAccount", null);
		}
		if (chosenAccount != null) {
			startAccountCheck(chosenAccount);
		}
		else {
			showErrorDialog(1, null, null);
		}
	}

	/**
	 * Fills the screen from preferences; each missing text pref leaves the layout's default in
	 * place. The support link falls back to a fixed URL, and the image load starts its own thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_bar_remove_ads);

		Context appContext = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

		// load data
		final String adRemoveTitle = prefs.getString("PREF_AD_REMOVAL_MSG_TITLE", null);
		final String adRemoveBody = prefs.getString("PREF_AD_REMOVAL_MSG_BODY", null);
		final String adRemoveUrl = prefs.getString("PREF_AD_REMOVAL_MSG_URL", "https://www.patreon.com/example");
		final String adRemoveButtonText = prefs.getString("PREF_AD_REMOVAL_MSG_TEXT", null);
		final String adRemoveImgUrl = prefs.getString("PREF_AD_REMOVAL_MSG_IMG_URL", null);
		final String adRemoveImgAlt = prefs.getString("PREF_AD_REMOVAL_MSG_IMG_ALT", null);

		// apply data
		if (adRemoveTitle != null) {
			TextView title = findViewById(R.id.tv_title);
			title.setText(adRemoveTitle);
		}
		if (adRemoveBody != null) {
			TextView description = findViewById(R.id.tv_description);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // N is API version for Nougat (i.e. 24)
				//noinspection deprecation
				description.setText(Html.fromHtml(adRemoveBody));
			}
			else {
				description.setText(Html.fromHtml(adRemoveBody, Html.FROM_HTML_MODE_LEGACY));
			}
			description.setMovementMethod(LinkMovementMethod.getInstance());
		}

		loadAdRemovalImage(adRemoveImgUrl, adRemoveImgAlt);

		// fire up Patreon button
		Button goToPatreon = findViewById(R.id.button_go_to_patreon);
		// An empty label keeps the layout's text, unlike title and body, which are applied even
		// when empty.
		if ((adRemoveButtonText != null) && !adRemoveButtonText.isEmpty()) {
			goToPatreon.setText(adRemoveButtonText);
		}
		goToPatreon.setOnClickListener(v -> openPatreon(adRemoveUrl, v));
		goToPatreon.setOnTouchListener(AppUtils.createPressTouchListener(R.drawable.button_make_purchase));

		// fire up enter code button
		Button enterCodeButton = findViewById(R.id.button_enter_code);
		enterCodeButton.setOnClickListener(v -> onEnterCodeClicked(v));
		enterCodeButton.setOnTouchListener(AppUtils.createPressTouchListener(R.drawable.button_make_purchase));

		AnalyticsLogger.logActivityStart(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Consent gate before any account is read. The privacy link comes from
	 * PREF_PRIVACY_POLICY_URL, or a fixed fallback when that is null or empty. It is formatted as
	 * an anchor and inserted into a string resource. The pick button stays disabled until the
	 * checkbox is ticked.
	 */
	public void showPickAccountDialog() {
		Context appContext = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		final String analyticsLinkHref = prefs.getString("PREF_PRIVACY_POLICY_URL", null);

		final String privacyPolicyLinkFmt = getString(R.string.dialog_pick_account_privacy_policy_link,
			String.format(
				"<a href=\"%s\">%s</a>", (
					(analyticsLinkHref == null) || analyticsLinkHref.isEmpty() ?
					"https://server.example/privacy/app" :
					analyticsLinkHref
				), getString(R.string.dialog_pick_account_privacy_policy_link_href_text)));

		Spanned privacyPolicyLink = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // N is API version for Nougat (i.e. 24)
			//noinspection deprecation
			privacyPolicyLink = Html.fromHtml(privacyPolicyLinkFmt);
		}
		else {
			privacyPolicyLink = Html.fromHtml(privacyPolicyLinkFmt, Html.FROM_HTML_MODE_LEGACY);
		}

		ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_pick_account, null);
		TextView privacyPolicyLinkView = layout.findViewById(R.id.tv_privacy_policy_link);
		privacyPolicyLinkView.setText(privacyPolicyLink);
		privacyPolicyLinkView.setMovementMethod(LinkMovementMethod.getInstance());
		TextView consentDescriptionView = layout.findViewById(R.id.tv_consent_description);
		consentDescriptionView.setText(R.string.dialog_message_pick_account);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(R.string.dialog_title_pick_account)
			.setView(layout)
			.setCancelable(false)
			.setPositiveButton(R.string.button_pick_account, (dialog, which) -> pickAccount(dialog, which))
			.setNeutralButton(R.string.button_cancel, (dialog, which) -> { /* do nothing */ });
		final AlertDialog dialog = builder.create();

		dialog.show();
		// getButton returns null until show() has run, so disabling must come after show().
		// Unticking the box below disables the button again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

		CheckBox consentCheckBox = layout.findViewById(R.id.cb_consent);
		consentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setEnabled(isChecked);
		});
	}
}
