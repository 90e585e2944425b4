/*
 * Binds the layout_profile tree, whose MaterialCardView root holds text views for name, type,
 * address, status and traffic, three image views and several linear layouts. inflate builds the
 * tree and passes it to bind; bind may also be called directly on an existing tree. bind resolves
 * each child once by id and either returns a complete binding or throws naming the first missing
 * view. Fields are final and set only through the private constructor, so a binding never changes
 * after creation.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutProfileBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout container;

  /**
   * Same object as the root: bind assigns the cast root here instead of looking up a child.
   */
  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final LinearLayout contentLin;

  @NonNull
  public final AppCompatImageView deleteIcon;

  @NonNull
  public final AppCompatImageView edit;

  @NonNull
  public final TextView profileAddress;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profileStatus;

  @NonNull
  public final TextView profileType;

  @NonNull
  public final LinearLayout selectedView;

  @NonNull
  public final LinearLayout share;

  @NonNull
  public final AppCompatImageView shareIcon;

  @NonNull
  public final LinearLayout shareLayer;

  @NonNull
  public final TextView trafficText;

  private LayoutProfileBinding(@NonNull MaterialCardView rootView, @NonNull LinearLayout container,
      @NonNull MaterialCardView content, @NonNull LinearLayout contentLin,
      @NonNull AppCompatImageView deleteIcon, @NonNull AppCompatImageView edit,
      @NonNull TextView profileAddress, @NonNull TextView profileName,
      @NonNull TextView profileStatus, @NonNull TextView profileType,
      @NonNull LinearLayout selectedView, @NonNull LinearLayout share,
      @NonNull AppCompatImageView shareIcon, @NonNull LinearLayout shareLayer,
      @NonNull TextView trafficText) {
    this.rootView = rootView;
    this.container = container;
    this.content = content;
    this.contentLin = contentLin;
    this.deleteIcon = deleteIcon;
    this.edit = edit;
    this.profileAddress = profileAddress;
    this.profileName = profileName;
    this.profileStatus = profileStatus;
    this.profileType = profileType;
    this.selectedView = selectedView;
    this.share = share;
    this.shareIcon = shareIcon;
    this.shareLayer = shareLayer;
    this.trafficText = trafficText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated without attaching so the parent only provides layout parameters; addView
    // then attaches on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProfileBinding bind(@NonNull View rootView) {
    int id;
    // The block exits early on the first null lookup, and id is set before each search so it names
    // the view that was not found.
    missingId: {
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // Uses the root itself and leaves id unchanged; a root that is not a MaterialCardView throws
      // ClassCastException instead of the missing-view error.
      MaterialCardView content = (MaterialCardView) rootView;

      id = R.id.content_lin;
      LinearLayout contentLin = ViewBindings.findChildViewById(rootView, id);
      if (contentLin == null) {
        break missingId;
      }

      id = R.id.deleteIcon;
      AppCompatImageView deleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteIcon == null) {
        break missingId;
      }

      id = R.id.edit;
      AppCompatImageView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.profile_address;
      TextView profileAddress = ViewBindings.findChildViewById(rootView, id);
      if (profileAddress == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profile_status;
      TextView profileStatus = ViewBindings.findChildViewById(rootView, id);
      if (profileStatus == null) {
        break missingId;
      }

      id = R.id.profile_type;
      TextView profileType = ViewBindings.findChildViewById(rootView, id);
      if (profileType == null) {
        break missingId;
      }

      id = R.id.selected_view;
      LinearLayout selectedView = ViewBindings.findChildViewById(rootView, id);
      if (selectedView == null) {
        break missingId;
      }

      id = R.id.share;
      LinearLayout share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.shareIcon;
      AppCompatImageView shareIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }

      id = R.id.share_layer;
      LinearLayout shareLayer = ViewBindings.findChildViewById(rootView, id);
      if (shareLayer == null) {
        break missingId;
      }

      id = R.id.traffic_text;
      TextView trafficText = ViewBindings.findChildViewById(rootView, id);
      if (trafficText == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups are non-null; the root appears twice, as rootView
      // and as content.
      return new LayoutProfileBinding((MaterialCardView) rootView, container, content, contentLin,
          deleteIcon, edit, profileAddress, profileName, profileStatus, profileType, selectedView,
          share, shareIcon, shareLayer, trafficText);
    }
    // Example: if profile_status is missing, the checks for container through profile_name pass,
    // id stays R.id.profile_status, profile_type onward are skipped, and the message ends with a
    // name of the form package:id/profile_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
