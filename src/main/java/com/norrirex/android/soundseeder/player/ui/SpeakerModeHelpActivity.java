/*
 * Help screen for speaker mode. It fills the shared help layout with a speaker-specific image,
 * title and text, closes on the OK button, and opens the online help page in a browser from the
 * help button. SpeakerModeHelpActivity_ViewBinding wires the two click methods to the ok_button
 * and help_button views.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrirex.android.soundseeder.player.R;

public class SpeakerModeHelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ButterKnife.bind(this);

        ImageView image = (ImageView)findViewById(R.id.help_image);
        image.setImageResource(R.drawable.ic_sorry_enter_speaker);

        TextView title = (TextView)findViewById(R.id.help_title);
        title.setText(R.string.help_speaker_title);

        TextView message = (TextView)findViewById(R.id.help_text_1);
        message.setText(R.string.help_speaker_text);
    }

    @OnClick
    public void onOkButtonClick() {
        finish();
    }

    @OnClick
    public void onHelpButtonClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.player-vendor.example/help"));

        // If no app can handle the view intent, startActivity throws, and a long toast gives the
        // address to visit instead.
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "WebBrowser not available.\nPlease visit: https://www.player-vendor.example/help", Toast.LENGTH_LONG).show();
        }
    }

}
