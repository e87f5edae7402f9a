/*
 * Reuses the help-screen layout to show a different message: it hides the image, replaces the
 * title and fills the sub-message from an HTML string resource whose links can be tapped. The OK
 * button closes the screen, and the help button opens a topic page, falling back to a toast with
 * an address when no browser is available.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrirex.android.soundseeder.player.R;

import app.streaming.DeviceUtils;

public class DmrHelpActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_download_unavailable);
		ButterKnife.bind(this);

		findViewById(R.id.image).setVisibility(View.GONE);
		((TextView) findViewById(R.id.message)).setText(R.string.drm_sheet_title);
		TextView text = (TextView) findViewById(R.id.submessage);
		// From Nougat on, fromHtml takes a mode flag and the one-argument form is deprecated, so
		// the device check picks the matching overload; both parse the string the same legacy way.
		if(DeviceUtils.isNougatOrNewer()) {
			text.setText(Html.fromHtml(getString(R.string.lbl_dmr_drms), Html.FROM_HTML_MODE_LEGACY));
		} else {
			text.setText(Html.fromHtml(getString(R.string.lbl_dmr_drms)));
		}
		// Without LinkMovementMethod, links parsed from the HTML would be drawn but would not
		// respond to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@OnClick
	public void onHelpButtonClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://app-vendor.example/help/dlna-renderer-mode-drm/"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
			Toast.makeText(getApplicationContext(), "WebBrowser not available.\nPlease visit: https://www.app-vendor.example/help", Toast.LENGTH_LONG).show();
		}
	}

	@OnClick
	public void onOkButtonClick() {
		finish();
	}

}
