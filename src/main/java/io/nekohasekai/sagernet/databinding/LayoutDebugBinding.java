/*
 * Binds the debug layout, a LinearLayout root holding one required button, by inflating it and
 * resolving that button once so callers can read it as a field. bind throws a NullPointerException
 * naming reset_settings when the button is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutDebugBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button resetSettings;

  private LayoutDebugBinding(@NonNull LinearLayout rootView, @NonNull Button resetSettings) {
    this.rootView = rootView;
    this.resetSettings = resetSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation; attachment happens on the next line, so bind
    // still gets the inflated root and not the parent.
    View root = inflater.inflate(R.layout.layout_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDebugBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.reset_settings;
      // The lookup searches the views below the root, so the root itself cannot satisfy
      // reset_settings even if it carries that ID.
      Button resetSettings = ViewBindings.findChildViewById(rootView, id);
      if (resetSettings == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type raises ClassCastException instead of
      // the missing-ID error.
      return new LayoutDebugBinding((LinearLayout) rootView, resetSettings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
