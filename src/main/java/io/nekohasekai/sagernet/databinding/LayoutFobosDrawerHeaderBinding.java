/*
 * Binds the drawer header layout, a LinearLayout root with one TextView, so callers can set that
 * text through the fobosDrawerVersion field instead of looking it up. The inflate overloads
 * delegate to bind, which fails with a NullPointerException naming fobos_drawer_version when the
 * text view is missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutFobosDrawerHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fobosDrawerVersion;

  private LayoutFobosDrawerHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fobosDrawerVersion) {
    this.rootView = rootView;
    this.fobosDrawerVersion = fobosDrawerVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFobosDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the header detached; the caller must add getRoot to its container, for example a
    // navigation view's header area.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFobosDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_fobos_drawer_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFobosDrawerHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fobos_drawer_version;
      // Only views below the root are searched, so the root cannot stand in for this text view
      // even if it carried the same ID.
      TextView fobosDrawerVersion = ViewBindings.findChildViewById(rootView, id);
      if (fobosDrawerVersion == null) {
        break missingId;
      }

      // The cast requires the header root to be a LinearLayout, or ClassCastException is thrown.
      return new LayoutFobosDrawerHeaderBinding((LinearLayout) rootView, fobosDrawerVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
