/*
 * Binds a dialog body laid out inside a ScrollView: a message TextView, a TextInputLayout and a
 * TextInputEditText. Inflation ends in bind, which resolves edit, input_layout and message in that
 * order. Two of these, edit and message, are platform IDs and one is an app ID. bind throws a
 * NullPointerException naming the first ID it cannot find; on success all three views and the root
 * become final fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutLinkDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText edit;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final TextView message;

  private LayoutLinkDialogBinding(@NonNull ScrollView rootView, @NonNull TextInputEditText edit,
      @NonNull TextInputLayout inputLayout, @NonNull TextView message) {
    this.rootView = rootView;
    this.edit = edit;
    this.inputLayout = inputLayout;
    this.message = message;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLinkDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLinkDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent passed here only supplies layout params; the view is added to it on the next step,
    // and only when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_link_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLinkDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The edit text and the input layout are found independently by ID, so binding succeeds
      // regardless of which one contains the other in the tree.
      id = android.R.id.edit;
      TextInputEditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.input_layout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = android.R.id.message;
      // message is the last lookup, so its name appears in a failure only when edit and
      // input_layout were both found.
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // The cast requires the dialog root to be a ScrollView; another root type throws
      // ClassCastException.
      return new LayoutLinkDialogBinding((ScrollView) rootView, edit, inputLayout, message);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
