/*
 * Help screen that reuses the shared help layout, adds a visible opt-out checkbox and renders HTML
 * help text with clickable links. The OK button stores the opt-out as a boolean preference and
 * then closes, and the help button opens the online guide in a browser.
 * SpotifyHelpActivity_ViewBinding attaches both click methods to the buttons.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrirex.android.soundseeder.player.R;

import app.streaming.DeviceUtils;

public class SpotifyHelpActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read by onOkButtonClick, so it is null until onCreate has run.
     */
    public CheckBox spotifyCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ButterKnife.bind(this);

        ImageView image = (ImageView)findViewById(R.id.help_image);
        image.setImageResource(R.drawable.ic_spotify_help);

        spotifyCheckBox = (CheckBox)findViewById(R.id.hide_spotify_info);
        spotifyCheckBox.setVisibility(View.VISIBLE);
        spotifyCheckBox.setText(R.string.help_spotify_hide);

        TextView title = (TextView)findViewById(R.id.help_title);
        title.setText(R.string.help_spotify_title);

        TextView message = (TextView)findViewById(R.id.help_text_1);

        // Html.fromHtml with a mode flag exists only from API 24, so older devices use the
        // single-argument form.
        if(DeviceUtils.isNougatOrNewer()){
            message.setText(Html.fromHtml(getString(R.string.help_spotify_text), Html.FROM_HTML_MODE_LEGACY));
        } else {
            message.setText(Html.fromHtml(getString(R.string.help_spotify_text)));
        }
        // LinkMovementMethod makes links in the HTML text open when tapped.
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick
    public void
    onOkButtonClick() {
        // If the box is unchecked, the preference is left untouched. If checked, false is written
        // to the support flag in the default preferences through apply(), which saves
        // asynchronously, and then the activity closes.
        if (spotifyCheckBox.isChecked()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("spotifySupport", false);
            editor.apply();
        }
        finish();
    }

    @OnClick
    public void onHelpButtonClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://player-vendor.example/help/spotify-connect-support-new/"));

        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // When no browser can take the intent, a long toast tells the user which address to
            // visit.
            Toast.makeText(getApplicationContext(), "WebBrowser not available.\nPlease visit: https://www.player-vendor.example/help", Toast.LENGTH_LONG).show();
        }
    }

}
