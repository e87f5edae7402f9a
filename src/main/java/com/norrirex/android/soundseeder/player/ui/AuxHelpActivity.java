/*
 * Shows a help screen with an OK button that closes it and a help button that opens the help page
 * in a browser; clicks reach the two handlers through the matching view binding.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrirex.android.soundseeder.player.R;

public class AuxHelpActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_download_unavailable);
		// Must follow setContentView, because binding looks up the buttons in the content that was
		// just set.
		ButterKnife.bind(this);
	}

	@OnClick
	public void onHelpButtonClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.app-vendor.example/help"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
			// With no app able to open the link, the address is shown in a long toast instead.
			Toast.makeText(getApplicationContext(), "WebBrowser not available.\nPlease visit: https://www.app-vendor.example/help", Toast.LENGTH_LONG).show();
		}
	}

	@OnClick
	public void onOkButtonClick() {
		finish();
	}

}
