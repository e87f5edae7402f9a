/*
 * Immediately starts PlayerMainActivity and finishes itself, so the splash screen never stays on
 * the back stack.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent i = new Intent(this, PlayerMainActivity.class);
    startActivity(i);
    finish();
  }

}
