/*
 * Serves pager pages built from a PageSource array. The constructor records each non-null source's
 * fragment class name and title resource, in array order. getItem creates a fresh fragment from
 * that class name, and getPageTitle resolves the title through the activity. instantiateItem and
 * destroyItem keep a weak reference to the live fragment for each position in fragmentRefs.
 * getItemPosition always answers POSITION_UNCHANGED, so a notifyDataSetChanged call never makes
 * the pager drop or re-create existing pages.
 */
package app.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pages.PageSource;

/**
 * Sections Pager adapter
 */

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds the fully qualified fragment class name and the string resource id used for the tab
     * title.
     */
    public static final class PageInfo {

        public String fragmentClass;

        public int titleRes;
    }

    public final AppCompatActivity activity;

    public final List<PageInfo> pages = new ArrayList<>();

    /**
     * Keyed by page position. The references are weak, so this map alone does not keep a destroyed
     * fragment in memory.
     */
    public final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();

    public SectionsPagerAdapter(AppCompatActivity activity, FragmentManager fm,
                                PageSource[] pageSources) {
        super(fm);
        this.activity = activity;
        for (int i = 0; i < pageSources.length; i++) {
            // Null sources are skipped, so positions are compacted. For [A, null, B] there are two
            // pages, with B at position 1.
            if (pageSources[i] != null) {
                PageInfo pageInfo = new PageInfo();
                pageInfo.fragmentClass = pageSources[i].getFragmentClass().getName();
                pageInfo.titleRes = pageSources[i].getTitleResId();
                pages.add(pages.size(), pageInfo);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // An IllegalStateException from the superclass is swallowed. Because it jumps past the
        // lines below, the weak reference is cleared only when super.destroyItem succeeds.
        try {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        } catch (IllegalStateException exc) {
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        PageInfo pageInfo = pages.get(position);
        // Fragment.instantiate creates the fragment by reflection from the stored class name, so
        // each page class needs a public no-argument constructor.
        return Fragment.instantiate(activity, pageInfo.fragmentClass);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(pages.get(position).titleRes);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Any earlier reference held for this position is cleared before it is replaced with the
        // fragment the superclass returned.
        WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
        if (fragmentRef != null) {
            fragmentRef.clear();
        }
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }
}
