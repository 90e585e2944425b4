/*
 * Binds one asset entry card showing a name, a status, an edit icon, an update button and a linear
 * progress indicator. inflate builds R.layout.layout_asset_item and calls bind. bind finds the
 * five children by id and reuses the root card as content. Construction happens only after every
 * lookup succeeds. A missing child throws a NullPointerException naming the id that failed.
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

public final class LayoutAssetItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView assetName;

  @NonNull
  public final TextView assetStatus;

  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final AppCompatImageView edit;

  @NonNull
  public final MaterialButton rulesUpdate;

  /**
   * The only progress view in this layout, bound like the rest and required to be present for bind
   * to succeed.
   */
  @NonNull
  public final LinearProgressIndicator subscriptionUpdateProgress;

  /**
   * Private. bind is the sole caller and passes the same card as rootView and content.
   */
  private LayoutAssetItemBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView assetName, @NonNull TextView assetStatus,
      @NonNull MaterialCardView content, @NonNull AppCompatImageView edit,
      @NonNull MaterialButton rulesUpdate,
      @NonNull LinearProgressIndicator subscriptionUpdateProgress) {
    this.rootView = rootView;
    this.assetName = assetName;
    this.assetStatus = assetStatus;
    this.content = content;
    this.edit = edit;
    this.rulesUpdate = rulesUpdate;
    this.subscriptionUpdateProgress = subscriptionUpdateProgress;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAssetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with parent but attach false keeps the parent's layout parameters. The optional
   * addView then attaches the root, which needs a non-null parent.
   */
  @NonNull
  public static LayoutAssetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_asset_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAssetItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.asset_name;
      TextView assetName = ViewBindings.findChildViewById(rootView, id);
      if (assetName == null) {
        break missingId;
      }

      id = R.id.asset_status;
      TextView assetStatus = ViewBindings.findChildViewById(rootView, id);
      if (assetStatus == null) {
        break missingId;
      }

      // Assigned between lookups without touching id, so a later failure still reports the view
      // being searched, not the root.
      MaterialCardView content = (MaterialCardView) rootView;

      id = R.id.edit;
      AppCompatImageView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.rules_update;
      MaterialButton rulesUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rulesUpdate == null) {
        break missingId;
      }

      // Last check. If only this view is missing, the message names subscription_update_progress
      // after the four earlier lookups succeeded.
      id = R.id.subscription_update_progress;
      LinearProgressIndicator subscriptionUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionUpdateProgress == null) {
        break missingId;
      }

      // Both rootView and content receive the card, since the casts above refer to the same
      // object.
      return new LayoutAssetItemBinding((MaterialCardView) rootView, assetName, assetStatus,
          content, edit, rulesUpdate, subscriptionUpdateProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
