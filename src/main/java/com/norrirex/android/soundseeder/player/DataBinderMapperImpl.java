/*
 * Supplies data-binding lookups for this module while knowing no layouts of its own. It lists the
 * base-adapters mapper as its one dependency, names only BR id 0, and resolves every layout tag to
 * 0. Both binder lookups only enforce the tag requirement and then return null, so actual bindings
 * must come from the dependency mappers.
 */
package com.norrirex.android.soundseeder.player;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Empty, so get() returns the default 0 for every layout id and neither tag check below ever
   * throws.
   */
  public static final SparseIntArray tagRequiredLayouts = new SparseIntArray(0);

  public DataBinderMapperImpl() {
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single dependency added next.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String localizedName = null;
    localizedName = BrIdNames.names.get(localId);
    return localizedName;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
       int layoutId) {
    // SparseIntArray.get yields 0 for absent keys, so only a layout stored with a positive value
    // demands a tagged view.
    if(tagRequiredLayouts.get(layoutId) > 0) {
      if(view.getTag() == null) {
          throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
       int layoutId) {
    // A null or empty array returns before views[0] is read; only the first view's tag is checked.
    if(views == null || views.length == 0) {
        return null;
    }
    if(tagRequiredLayouts.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
          throw new RuntimeException("view must have a tag");
      }
    }
    
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same answer as a tag absent from the empty id map.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIds.ids.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

    public static abstract class LayoutIds {

        public static final HashMap<String,Integer> ids = new HashMap<String,Integer>(0);
    }

    public static abstract class BrIdNames {

        /**
         * Capacity 1 for the single entry added in the static block.
         */
        public static final SparseArray<String> names = new SparseArray<String>(1);

        static {
            names.put(0, "_all");
        }
    }

}
