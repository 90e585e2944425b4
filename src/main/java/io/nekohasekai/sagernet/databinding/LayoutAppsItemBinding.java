/*
 * Binds one row of the app list, a MaterialCardView holding an icon, title, description and a
 * switch. inflate builds the row from R.layout.layout_apps_item and hands its root to bind. bind
 * resolves the four child views by id, while the card itself serves both as the root and as the
 * content field. Any missing child aborts binding with a NullPointerException naming it.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutAppsItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final TextView desc;

  @NonNull
  public final SwitchCompat itemcheck;

  @NonNull
  public final ImageView itemicon;

  @NonNull
  public final TextView title;

  /**
   * rootView and content receive the same card object from bind, so either reference can be used
   * interchangeably.
   */
  private LayoutAppsItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView content, @NonNull TextView desc, @NonNull SwitchCompat itemcheck,
      @NonNull ImageView itemicon, @NonNull TextView title) {
    this.rootView = rootView;
    this.content = content;
    this.desc = desc;
    this.itemcheck = itemcheck;
    this.itemicon = itemicon;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_apps_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The returned binding's getRoot is the inflated card, which is already in parent when
    // attachToParent was true.
    return bind(root);
  }

  @NonNull
  public static LayoutAppsItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // content needs no lookup because it is the root itself. The cast throws ClassCastException
      // if the layout root is not a MaterialCardView.
      MaterialCardView content = (MaterialCardView) rootView;
      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      // Checks continue in order desc, itemcheck, itemicon, title. The first null breaks out with
      // id still set to that view's id.
      id = R.id.itemcheck;
      SwitchCompat itemcheck = ViewBindings.findChildViewById(rootView, id);
      if (itemcheck == null) {
        break missingId;
      }

      id = R.id.itemicon;
      ImageView itemicon = ViewBindings.findChildViewById(rootView, id);
      if (itemicon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new LayoutAppsItemBinding((MaterialCardView) rootView, content, desc, itemcheck,
          itemicon, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
