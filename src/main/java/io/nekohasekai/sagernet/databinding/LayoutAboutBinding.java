/*
 * Binds the about screen layout. inflate builds the view tree from R.layout.layout_about and
 * passes its root to bind, which looks up each required child by id and keeps it in a final field.
 * A binding exists only when every required view was found; otherwise bind throws and names the
 * first id it could not find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CoordinatorLayout aboutFragmentHolder;

  @NonNull
  public final NestedScrollView layoutAbout;

  /**
   * Private, so every instance comes from bind, after both views have been checked non-null.
   */
  private LayoutAboutBinding(@NonNull LinearLayout rootView,
      @NonNull CoordinatorLayout aboutFragmentHolder, @NonNull NestedScrollView layoutAbout) {
    this.rootView = rootView;
    this.aboutFragmentHolder = aboutFragmentHolder;
    this.layoutAbout = layoutAbout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater use the parent for layout
    // parameters. Attaching happens through addView instead, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.layout_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAboutBinding bind(@NonNull View rootView) {
    // id always holds the id currently being looked up, so after a break it names the missing view
    // for the exception below.
    int id;
    missingId: {
      id = R.id.about_fragment_holder;
      CoordinatorLayout aboutFragmentHolder = ViewBindings.findChildViewById(rootView, id);
      if (aboutFragmentHolder == null) {
        break missingId;
      }

      id = R.id.layout_about;
      NestedScrollView layoutAbout = ViewBindings.findChildViewById(rootView, id);
      if (layoutAbout == null) {
        break missingId;
      }

      return new LayoutAboutBinding((LinearLayout) rootView, aboutFragmentHolder, layoutAbout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
