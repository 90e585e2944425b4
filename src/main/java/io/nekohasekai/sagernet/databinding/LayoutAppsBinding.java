/*
 * Binds the per-app proxy settings layout: three mode chips, their ChipGroup, a fast-scroll list
 * and a loading container. inflate inflates R.layout.layout_apps without attaching, optionally
 * adds the root to parent, then calls bind. bind resolves the six children one at a time. It
 * returns a binding only when all six are found and otherwise throws with the name of the first
 * missing one.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

/**
 * Fields are public and final, so callers reach the views directly and the references never change
 * after construction.
 */
public final class LayoutAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Chip appProxyModeBypass;

  @NonNull
  public final Chip appProxyModeDisable;

  @NonNull
  public final Chip appProxyModeOn;

  @NonNull
  public final ChipGroup bypassGroup;

  @NonNull
  public final FastScrollRecyclerView list;

  @NonNull
  public final LinearLayout loading;

  private LayoutAppsBinding(@NonNull LinearLayout rootView, @NonNull Chip appProxyModeBypass,
      @NonNull Chip appProxyModeDisable, @NonNull Chip appProxyModeOn,
      @NonNull ChipGroup bypassGroup, @NonNull FastScrollRecyclerView list,
      @NonNull LinearLayout loading) {
    this.rootView = rootView;
    this.appProxyModeBypass = appProxyModeBypass;
    this.appProxyModeDisable = appProxyModeDisable;
    this.appProxyModeOn = appProxyModeOn;
    this.bypassGroup = bypassGroup;
    this.list = list;
    this.loading = loading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_apps, parent, false);
    // Attaching after inflation rather than during it keeps a single code path through bind. A
    // null parent with attachToParent set fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppsBinding bind(@NonNull View rootView) {
    // Each step stores the next id before the lookup. When, for example, appProxyModeOn is absent,
    // the break leaves id equal to R.id.appProxyModeOn and the message names it.
    int id;
    missingId: {
      id = R.id.appProxyModeBypass;
      Chip appProxyModeBypass = ViewBindings.findChildViewById(rootView, id);
      if (appProxyModeBypass == null) {
        break missingId;
      }

      id = R.id.appProxyModeDisable;
      Chip appProxyModeDisable = ViewBindings.findChildViewById(rootView, id);
      if (appProxyModeDisable == null) {
        break missingId;
      }

      id = R.id.appProxyModeOn;
      Chip appProxyModeOn = ViewBindings.findChildViewById(rootView, id);
      if (appProxyModeOn == null) {
        break missingId;
      }

      id = R.id.bypassGroup;
      ChipGroup bypassGroup = ViewBindings.findChildViewById(rootView, id);
      if (bypassGroup == null) {
        break missingId;
      }

      id = R.id.list;
      FastScrollRecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      return new LayoutAppsBinding((LinearLayout) rootView, appProxyModeBypass,
          appProxyModeDisable, appProxyModeOn, bypassGroup, list, loading);
    }
    // Reached only through a break. getResourceName turns the int id into its package:type/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
