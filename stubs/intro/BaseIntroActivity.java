// Stand-in for material-intro's intro activity (material-intro is not served): a pager of slides
// with a back (or skip) button, an optional call-to-action button and a next (or done) button. A
// slide with a permission asks for it before the user moves on; the intro ends with RESULT_OK from
// a slide that allows finishing (or the last one in next-and-finish mode), and with
// RESULT_CANCELED when the user backs out of the first slide.
package intro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import slides.IntroSlide;

public class BaseIntroActivity extends AppCompatActivity {

    /** Next button modes: only go to the next slide, or also finish on the last one. */
    public static final int BUTTON_NEXT = 1, BUTTON_NEXT_FINISH = 2;
    /** Back button modes: go to the previous slide, or skip to the last one. */
    public static final int BUTTON_BACK = 1, BUTTON_SKIP = 2;

    private final List<IntroSlide> slides = new ArrayList<>();
    private ViewPager pager;
    private Button backButton, ctaButton, nextButton;
    private int nextMode = BUTTON_NEXT_FINISH, backMode = BUTTON_BACK;
    private boolean backVisible = true;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = slideView(slides.get(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        // Swiping is not checked here, so a slide whose permission is not granted can be swiped
        // past; material-intro keeps the user from moving forward until the slide allows it.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        backButton = new Button(this);
        ctaButton = new Button(this);
        nextButton = new Button(this);
        backButton.setOnClickListener(v -> onBackButton());
        nextButton.setOnClickListener(v -> onNextButton());
        bar.addView(backButton);
        bar.addView(ctaButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton);
        // The bottom bar holds only the three buttons, without the row of page dots that
        // material-intro shows between its back and next buttons.
        root.addView(bar);
        setContentView(root);
        updateButtons();
    }

    private View slideView(IntroSlide slide) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        if (slide.background != 0) {
            page.setBackgroundColor(ContextCompat.getColor(this, slide.background));
        }
        if (slide.image != 0) {
            ImageView image = new ImageView(this);
            image.setImageResource(slide.image);
            page.addView(image);
        }
        for (int text : new int[]{slide.title, slide.description}) {
            if (text != 0) {
                TextView view = new TextView(this);
                view.setGravity(Gravity.CENTER);
                view.setText(text);
                if (slide.backgroundDark != 0) {
                    view.setTextColor(ContextCompat.getColor(this, slide.backgroundDark));
                }
                page.addView(view);
            }
        }
        if (!slide.scrollable) {
            return page;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        return scroll;
    }

    private void updateButtons() {
        int current = pager.getCurrentItem();
        boolean last = current >= slides.size() - 1;
        backButton.setText(backMode == BUTTON_SKIP ? "Skip" : "Back");
        backButton.setVisibility(backVisible && !(backMode == BUTTON_BACK && current == 0)
                && !(backMode == BUTTON_SKIP && last) ? View.VISIBLE : View.INVISIBLE);
        nextButton.setText(last && canFinish(current) ? "Done" : "Next");
    }

    private boolean canFinish(int position) {
        return position >= 0 && position < slides.size()
                && (slides.get(position).finishEnabled || nextMode == BUTTON_NEXT_FINISH);
    }

    private void onNextButton() {
        int current = pager.getCurrentItem();
        if (current >= slides.size()) {
            return;
        }
        IntroSlide slide = slides.get(current);
        if (slide.permission != null && ContextCompat.checkSelfPermission(this, slide.permission)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{slide.permission}, slide.permissionRequestCode);
        } else if (current < slides.size() - 1) {
            pager.setCurrentItem(current + 1);
        } else if (canFinish(current)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onBackButton() {
        if (backMode == BUTTON_SKIP) {
            pager.setCurrentItem(slides.size() - 1);
        } else if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /** After the answer to a slide's permission request the intro moves on, granted or not. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int current = pager.getCurrentItem();
        if (current < slides.size() - 1 && slides.get(current).permissionRequestCode == requestCode) {
            pager.setCurrentItem(current + 1);
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setNextButtonMode(int mode) {
        nextMode = mode;
        updateButtons();
    }

    public void setBackButtonMode(int mode) {
        backMode = mode;
        updateButtons();
    }

    public void setBackButtonVisible(boolean visible) {
        backVisible = visible;
        updateButtons();
    }

    /**
     * The call-to-action button never gets a click listener in this stub, so tapping it does
     * nothing; in material-intro it runs the click listener that the slide supplies.
     */
    public void setCtaButtonVisible(boolean visible) {
        ctaButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setCtaButtonLabel(int labelRes) {
        ctaButton.setText(labelRes);
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void addSlide(IntroSlide slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public int getSlideCount() {
        return slides.size();
    }

    public void goToSlide(int position) {
        if (position < 0 || position >= slides.size()) {
            throw new IndexOutOfBoundsException("slide " + position);
        }
        pager.setCurrentItem(position);
    }
}
