/*
 * Asks once for consent to personalised ads, but only when the device's advertising ID can be read
 * and ad tracking is not limited. onCreate starts a background lookup and leaves the screen empty.
 * When the result arrives, the activity either finishes at once or inflates its layout and wires
 * the buttons. Accept and decline store the choice in private shared preferences and close the
 * screen. Back is ignored, and a true BooleanBox posted on the EventBus while the activity is
 * registered also closes it.
 */
package com.norrirex.android.soundseeder.player.ui;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.norrirex.android.common.UpgradeDialog;
import com.norrirex.android.soundseeder.player.R;

import player.state.BooleanBox;
import ads.AdvertisingIdListener;

public class GDPRActivity extends AppCompatActivity implements AdvertisingIdListener {

	public AppCompatButton acceptButton;
	public TextView upgradeTextView;
	public TextView declineButton;
	public TextView policyTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered so that a BooleanBox event carrying true closes the screen. It is
		// unregistered in onStop and registered again in onStart.
		EventBus.getDefault().register(this);
		// The task keeps this activity as its listener and uses it as the context for the lookup;
		// the result comes back on the main thread in onAdvertisingIdLoaded.
		new AdvertisingIdTask(this).execute(this);
	}

	private void onDeclineClicked(View view) {
		saveGdprResult(this, false);
		finish();
	}

	private void onUpgradeClicked(View view) {
		showUpgradeDialog();
	}

	private void onAcceptClicked(View view) {
		saveGdprResult(this, true);
		finish();
	}

	/**
	 * Uses contains, so a stored false counts as an answer just as true does, and the screen is
	 * not shown again either way.
	 */
	public final boolean hasGdprResult(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("appodeal", Context.MODE_PRIVATE);
		return preferences.contains("result_gdpr");
	}

	public final void showUpgradeDialog() {
		// A visible upgrade dialog that already exists is left alone rather than stacked with a
		// second one.
		Fragment previous = getSupportFragmentManager().findFragmentByTag("UpgradeDialog");
		if(previous!=null && previous.isVisible()) {
			return;
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack(null);
		DialogFragment newFragment = new UpgradeDialog();
		if(!isFinishing()) {
			newFragment.show(fragmentTransaction, "UpgradeDialog");
		}
	}

	public final void setupViews() {
		final String toHighlight = getString(R.string.privacy_policy);
		final String text = getString(R.string.gdpr_message);
		// If the message text does not contain the policy phrase, indexOf gives -1 and the message
		// is shown without a link.
		int start = text.indexOf(toHighlight);
		SpannableString policyText = new SpannableString(text);
		if(start >= 0) {
			policyText.setSpan(new URLSpan("https://app-vendor.example/privacy_policy_app.html"), start, start + toHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The movement method is what makes the URLSpan respond to taps.
		policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		policyTextView.setText(policyText);
		acceptButton.setOnClickListener(this::onAcceptClicked);

		final String decline = getString(R.string.lbl_decline);
		SpannableString declineText = new SpannableString(decline);
		declineText.setSpan(new UnderlineSpan(), 0, declineText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		declineButton.setText(declineText, TextView.BufferType.SPANNABLE);
		declineButton.setOnClickListener(this::onDeclineClicked);

		final String upgrade = getString(R.string.lbl_upgrade_to_prp);
		SpannableString upgradeText = new SpannableString(upgrade);
		upgradeText.setSpan(new UnderlineSpan(), 0, upgrade.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		upgradeTextView.setText(upgradeText, TextView.BufferType.SPANNABLE);
		upgradeTextView.setOnClickListener(this::onUpgradeClicked);
	}



	/**
	 * apply writes to disk asynchronously, but the in-memory preferences update at once, so
	 * hasGdprResult sees the answer immediately.
	 */
	public final void saveGdprResult(Context context, boolean allowPersonalizedAds) {
		SharedPreferences preferences = context.getSharedPreferences("appodeal", Context.MODE_PRIVATE);
		preferences.edit().putBoolean("result_gdpr", allowPersonalizedAds).apply();
	}

	/**
	 * Must run before setupViews, which uses the four fields assigned here; setContentView waits
	 * until this point so nothing is shown before the advertising ID check allows it.
	 */
	public final void bindViews() {
		setContentView(R.layout.activity_gdpr);
		policyTextView = (TextView) findViewById(R.id.policy_view);
		acceptButton = (AppCompatButton) findViewById(R.id.accept_button);
		declineButton = (TextView) findViewById(R.id.decline_button);
		upgradeTextView = (TextView) findViewById(R.id.upgrade_button);
	}

	/**
	 * Back is swallowed, so the screen can only be left through accept, decline or a true event.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * EventBus delivers posted BooleanBox events to this method by its name; a false value is
	 * ignored.
	 */
	public void onEvent(BooleanBox result) {
		if (result.getValue()) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the first start, onCreate has already registered, and EventBus throws when a
		// subscriber registers twice, hence the check.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		// While stopped, the activity receives no BooleanBox events.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onAdvertisingIdLoaded(AdvertisingIdClient.Info idInfo) {
		// A failed lookup yields null and is treated like limited tracking: the screen closes
		// without saving any answer.
		if(idInfo==null || idInfo.isLimitAdTrackingEnabled()) {
			finish();
		} else {
			if(!hasGdprResult(this)) {
				bindViews();
				setupViews();
			} else {
				finish();
			}
		}
	}

	/**
	 * Static, so it reaches the screen only through the listener field.
	 */
	public static class AdvertisingIdTask extends AsyncTask<Context, Void, AdvertisingIdClient.Info> {
		public AdvertisingIdListener activity;

		public AdvertisingIdTask(AdvertisingIdListener activity) {
			this.activity = activity;
		}

		@Override
		public void onPostExecute(AdvertisingIdClient.Info o) {
			super.onPostExecute(o);
			activity.onAdvertisingIdLoaded(o);
		}

		@Override
		public AdvertisingIdClient.Info doInBackground(Context... contexts) {
			try {
				// getAdvertisingIdInfo blocks and must not run on the main thread, which is why it
				// sits in doInBackground; contexts[0] is the activity passed to execute.
				return AdvertisingIdClient.getAdvertisingIdInfo(contexts[0]);
			} catch (Exception e) {
				// Any failure becomes null, which onPostExecute hands to the listener like any
				// other result.
				e.printStackTrace();
				return null;
			}
		}
	}
}
