/*
 * Binds the network tools layout, a NestedScrollView root with two required buttons,
 * probeCertificate and stunTest, resolved once in bind and kept as final fields. Both inflate
 * overloads funnel into bind. bind throws a NullPointerException naming the missing ID if either
 * button is absent, checking probeCertificate first.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutNetworkBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button probeCertificate;

  @NonNull
  public final Button stunTest;

  private LayoutNetworkBinding(@NonNull NestedScrollView rootView,
      @NonNull Button probeCertificate, @NonNull Button stunTest) {
    this.rootView = rootView;
    this.probeCertificate = probeCertificate;
    this.stunTest = stunTest;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and the caller
    // must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNetworkBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // These resource IDs are camelCase, so the field names match them exactly and a failure
      // message shows the same spelling.
      id = R.id.probeCertificate;
      Button probeCertificate = ViewBindings.findChildViewById(rootView, id);
      if (probeCertificate == null) {
        break missingId;
      }

      id = R.id.stunTest;
      // stunTest is reached only after probeCertificate is found, so it is reported only when it
      // alone is missing.
      Button stunTest = ViewBindings.findChildViewById(rootView, id);
      if (stunTest == null) {
        break missingId;
      }

      // The cast requires a NestedScrollView root; another root type throws ClassCastException
      // after both buttons were found.
      return new LayoutNetworkBinding((NestedScrollView) rootView, probeCertificate, stunTest);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
