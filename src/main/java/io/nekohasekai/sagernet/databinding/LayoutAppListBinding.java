/*
 * Binds the app list layout, which holds a fast-scroll RecyclerView and a loading LinearLayout.
 * Both inflate overloads route through bind, which checks each required child in turn and builds
 * the binding only when all are present. If one is missing, it throws a NullPointerException
 * carrying that view's resource name.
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

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

public final class LayoutAppListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FastScrollRecyclerView list;

  @NonNull
  public final LinearLayout loading;

  private LayoutAppListBinding(@NonNull LinearLayout rootView,
      @NonNull FastScrollRecyclerView list, @NonNull LinearLayout loading) {
    this.rootView = rootView;
    this.list = list;
    this.loading = loading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the inflater has no parent layout parameters to
    // apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_app_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppListBinding bind(@NonNull View rootView) {
    // Lookups run in field order and stop at the first null. If both views are missing, only
    // R.id.list is reported.
    int id;
    missingId: {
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

      // The cast assumes the layout's root is a LinearLayout. Any other root type fails here with
      // ClassCastException.
      return new LayoutAppListBinding((LinearLayout) rootView, list, loading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
