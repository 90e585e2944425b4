/*
 * Binds one group list item: a MaterialCardView root holding name, status and traffic text views,
 * an update button, edit and options image views, and a linear progress indicator. bind resolves
 * seven children by ID in a fixed order and throws a NullPointerException naming the first missing
 * one. The card itself needs no lookup because it is the root. The root is therefore stored twice:
 * once privately for getRoot and once as the public content field, both referring to the same
 * card.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutGroupItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same instance as rootView; exposed as a field so callers can reach the card through the
   * binding like any other child.
   */
  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final AppCompatImageView edit;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextView groupStatus;

  @NonNull
  public final TextView groupTraffic;

  @NonNull
  public final MaterialButton groupUpdate;

  @NonNull
  public final AppCompatImageView options;

  @NonNull
  public final LinearProgressIndicator subscriptionUpdateProgress;

  private LayoutGroupItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView content, @NonNull AppCompatImageView edit,
      @NonNull TextView groupName, @NonNull TextView groupStatus, @NonNull TextView groupTraffic,
      @NonNull MaterialButton groupUpdate, @NonNull AppCompatImageView options,
      @NonNull LinearProgressIndicator subscriptionUpdateProgress) {
    this.rootView = rootView;
    this.content = content;
    this.edit = edit;
    this.groupName = groupName;
    this.groupStatus = groupStatus;
    this.groupTraffic = groupTraffic;
    this.groupUpdate = groupUpdate;
    this.options = options;
    this.subscriptionUpdateProgress = subscriptionUpdateProgress;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the list's parent but attach=false lets the card receive that container's
    // layout params while leaving attachment to the caller, or to the next line when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.layout_group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGroupItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // content needs no ID lookup: the root is taken as-is, and the cast throws
      // ClassCastException before any child lookup if the root is not a MaterialCardView.
      MaterialCardView content = (MaterialCardView) rootView;

      // Lookups run edit, group_name, group_status, group_traffic, group_update, options,
      // subscription_update_progress; if group_status and options are both absent, id equals
      // group_status when the break runs, so only that name appears in the message.
      id = R.id.edit;
      AppCompatImageView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.group_status;
      TextView groupStatus = ViewBindings.findChildViewById(rootView, id);
      if (groupStatus == null) {
        break missingId;
      }

      id = R.id.group_traffic;
      TextView groupTraffic = ViewBindings.findChildViewById(rootView, id);
      if (groupTraffic == null) {
        break missingId;
      }

      id = R.id.group_update;
      MaterialButton groupUpdate = ViewBindings.findChildViewById(rootView, id);
      if (groupUpdate == null) {
        break missingId;
      }

      id = R.id.options;
      AppCompatImageView options = ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }

      id = R.id.subscription_update_progress;
      // The progress indicator is required like every other child; a layout without it fails
      // binding even when the other six views were found.
      LinearProgressIndicator subscriptionUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionUpdateProgress == null) {
        break missingId;
      }

      // rootView is cast again here; this cast and the one stored in content yield the same card
      // instance.
      return new LayoutGroupItemBinding((MaterialCardView) rootView, content, edit, groupName,
          groupStatus, groupTraffic, groupUpdate, options, subscriptionUpdateProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
