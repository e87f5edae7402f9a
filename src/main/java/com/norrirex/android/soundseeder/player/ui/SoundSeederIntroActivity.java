/*
 * Sets up a three-slide onboarding flow on top of BaseIntroActivity: a discovery slide, a
 * local-files slide that asks for audio read permission, and a final slide that allows finishing.
 * A page listener adjusts the next and CTA buttons as the user moves between pages.
 * onRequestPermissionsResult ends the activity with a result code once an audio or storage
 * permission is granted. onResume jumps to a slide index passed in the launching intent.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.norrirex.android.soundseeder.player.R;

import intro.BaseIntroActivity;

import slides.IntroSlide;

public class SoundSeederIntroActivity extends BaseIntroActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setFullscreen(true);

		setNextButtonMode(2);
		setBackButtonVisible(true);
		setCtaButtonVisible(false);

		setCtaButtonLabel(R.string.intro_cta);

		setBackButtonMode(2);

		addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only pages 0 and 1 change button state. Page 0 hides the CTA again and resets
				// the next mode, so going back from page 1 undoes its mode-1 setting, while later
				// pages keep whatever state they had.
				switch(position) {
					case 0:
						setCtaButtonVisible(false);
						setNextButtonMode(2);
						break;
					case 1:
						setNextButtonMode(1);
						break;
					default:
						break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The discovery slide has only a description and an image, with no title.
		addSlide(new IntroSlide.Builder()

				.description(R.string.slide_discover)

				.image(R.drawable.ic_cast_white_96dp)
				.background(R.color.color_pager_background)
				.backgroundDark(R.color.color_white)
				.scrollable(false)
				.build());

		// API 33 and later ask for READ_MEDIA_AUDIO, older releases for READ_EXTERNAL_STORAGE.
		// Both use request code 100, and the result handler matches by permission name rather than
		// by code.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
			addSlide(new IntroSlide.Builder()

					.title(R.string.slide_localfiles)
					.description(R.string.slide_localfiles_details)
					.image(R.drawable.ic_folder_music_white_96dp)
					.background(R.color.color_pager_background)
					.backgroundDark(R.color.color_white)
					.scrollable(false)
					.permission(Manifest.permission.READ_MEDIA_AUDIO)
					.permissionRequestCode(100)
					.build());
		} else {
			addSlide(new IntroSlide.Builder()

					.title(R.string.slide_localfiles)
					.description(R.string.slide_localfiles_details)
					.image(R.drawable.ic_folder_music_white_96dp)
					.background(R.color.color_pager_background)
					.backgroundDark(R.color.color_white)
					.scrollable(false)
					.permission(Manifest.permission.READ_EXTERNAL_STORAGE)
					.permissionRequestCode(100)
					.build());
		}

		// Only this last slide calls finishEnabled(true), and it does not call scrollable.
		addSlide(new IntroSlide.Builder()

				.title(R.string.slide_accuratesync)
				.description(R.string.slide_accuratesync_details)
				.image(R.drawable.ic_cellphone_arrow_down)
				.background(R.color.color_pager_background)
				.backgroundDark(R.color.color_white)
                .finishEnabled(true)
				.build());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// permissions and grantResults are parallel arrays, so index i pairs each name with its
		// outcome. A denial leaves the activity open.
		for (int i=0; i<permissions.length; i++) {
			if ((Manifest.permission.READ_MEDIA_AUDIO.equals(permissions[i]) ||
				Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) &&
					grantResults[i]==PackageManager.PERMISSION_GRANTED) {

				setResult(19191);
				Toast.makeText(this, "Restarting...", Toast.LENGTH_LONG).show();

				// finish is posted with a 300 ms delay on the main looper instead of being called
				// inside the result callback.
				new Handler().postDelayed(this::finish, 300);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restoring the slide is deferred by 50 ms instead of running inside onResume.
		new Handler().postDelayed(this::restoreSlide, 50);
	}

	private void restoreSlide() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A bundle without a "slide" key yields 0, the first slide. The key is removed right
			// after reading so a later onResume does not jump to it again.
			int slide = bundle.getInt("slide", 0);
			getIntent().removeExtra("slide");
			try {
				// An empty pager is skipped, and an index that goToSlide rejects with
				// IndexOutOfBoundsException is ignored.
				if (getSlideCount() > 0) {
					goToSlide(slide);
				}
			} catch (IndexOutOfBoundsException e) {}
		}
	}
}
