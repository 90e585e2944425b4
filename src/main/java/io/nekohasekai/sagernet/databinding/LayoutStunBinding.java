/*
 * Holds typed references to the views of the layout_stun tree: a STUN server text field, two radio
 * buttons in a radio group, a test button, four result text views each paired with a card, a
 * result scroll view and a wait layout. inflate builds the tree and passes it to bind, or bind
 * runs on an existing tree. bind looks each view up once and returns a complete binding or throws
 * naming the first one missing. Fields are final and set only in the private constructor.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutStunBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not a separate child: bind sets this to the root view, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout coordinator;

  @NonNull
  public final TextView natExternalAddress;

  @NonNull
  public final MaterialCardView natExternalAddressCard;

  @NonNull
  public final TextView natFilteringBehaviour;

  @NonNull
  public final MaterialCardView natFilteringBehaviourCard;

  @NonNull
  public final TextView natMappingBehaviour;

  @NonNull
  public final MaterialCardView natMappingBehaviourCard;

  @NonNull
  public final EditText natStunServer;

  @NonNull
  public final TextView natType;

  @NonNull
  public final MaterialCardView natTypeCard;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final NestedScrollView resultLayout;

  @NonNull
  public final RadioButton stunLegacyRB;

  @NonNull
  public final RadioButton stunRB;

  @NonNull
  public final Button stunTest;

  @NonNull
  public final LinearLayout waitLayout;

  private LayoutStunBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout coordinator,
      @NonNull TextView natExternalAddress, @NonNull MaterialCardView natExternalAddressCard,
      @NonNull TextView natFilteringBehaviour,
      @NonNull MaterialCardView natFilteringBehaviourCard,
      @NonNull TextView natMappingBehaviour, @NonNull MaterialCardView natMappingBehaviourCard,
      @NonNull EditText natStunServer, @NonNull TextView natType,
      @NonNull MaterialCardView natTypeCard, @NonNull RadioGroup radioGroup,
      @NonNull NestedScrollView resultLayout, @NonNull RadioButton stunLegacyRB,
      @NonNull RadioButton stunRB, @NonNull Button stunTest, @NonNull LinearLayout waitLayout) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.natExternalAddress = natExternalAddress;
    this.natExternalAddressCard = natExternalAddressCard;
    this.natFilteringBehaviour = natFilteringBehaviour;
    this.natFilteringBehaviourCard = natFilteringBehaviourCard;
    this.natMappingBehaviour = natMappingBehaviour;
    this.natMappingBehaviourCard = natMappingBehaviourCard;
    this.natStunServer = natStunServer;
    this.natType = natType;
    this.natTypeCard = natTypeCard;
    this.radioGroup = radioGroup;
    this.resultLayout = resultLayout;
    this.stunLegacyRB = stunLegacyRB;
    this.stunRB = stunRB;
    this.stunTest = stunTest;
    this.waitLayout = waitLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutStunBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutStunBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters during inflation; attaching happens below on
    // request, and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_stun, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutStunBinding bind(@NonNull View rootView) {
    int id;
    // Inside this block every lookup sets id first, so a break carries the id of the first view
    // not found out to the error message.
    missingId: {
      // Runs before any lookup, so a root that is not a LinearLayout throws ClassCastException
      // before any view is searched.
      LinearLayout coordinator = (LinearLayout) rootView;

      id = R.id.nat_external_address;
      // findChildViewById searches the children of rootView and their descendants and returns null
      // when none has the id.
      TextView natExternalAddress = ViewBindings.findChildViewById(rootView, id);
      if (natExternalAddress == null) {
        break missingId;
      }

      id = R.id.natExternalAddressCard;
      MaterialCardView natExternalAddressCard = ViewBindings.findChildViewById(rootView, id);
      if (natExternalAddressCard == null) {
        break missingId;
      }

      id = R.id.nat_filtering_behaviour;
      TextView natFilteringBehaviour = ViewBindings.findChildViewById(rootView, id);
      if (natFilteringBehaviour == null) {
        break missingId;
      }

      id = R.id.natFilteringBehaviourCard;
      MaterialCardView natFilteringBehaviourCard = ViewBindings.findChildViewById(rootView, id);
      if (natFilteringBehaviourCard == null) {
        break missingId;
      }

      // Resource ids mix spellings such as nat_filtering_behaviour and natMappingBehaviour; the
      // error message uses the resource name, not the field name.
      id = R.id.natMappingBehaviour;
      TextView natMappingBehaviour = ViewBindings.findChildViewById(rootView, id);
      if (natMappingBehaviour == null) {
        break missingId;
      }

      id = R.id.natMappingBehaviourCard;
      MaterialCardView natMappingBehaviourCard = ViewBindings.findChildViewById(rootView, id);
      if (natMappingBehaviourCard == null) {
        break missingId;
      }

      id = R.id.nat_stun_server;
      EditText natStunServer = ViewBindings.findChildViewById(rootView, id);
      if (natStunServer == null) {
        break missingId;
      }

      id = R.id.natType;
      TextView natType = ViewBindings.findChildViewById(rootView, id);
      if (natType == null) {
        break missingId;
      }

      id = R.id.natTypeCard;
      MaterialCardView natTypeCard = ViewBindings.findChildViewById(rootView, id);
      if (natTypeCard == null) {
        break missingId;
      }

      id = R.id.radioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.result_layout;
      NestedScrollView resultLayout = ViewBindings.findChildViewById(rootView, id);
      if (resultLayout == null) {
        break missingId;
      }

      id = R.id.stunLegacyRB;
      RadioButton stunLegacyRB = ViewBindings.findChildViewById(rootView, id);
      if (stunLegacyRB == null) {
        break missingId;
      }

      id = R.id.stunRB;
      RadioButton stunRB = ViewBindings.findChildViewById(rootView, id);
      if (stunRB == null) {
        break missingId;
      }

      id = R.id.stunTest;
      Button stunTest = ViewBindings.findChildViewById(rootView, id);
      if (stunTest == null) {
        break missingId;
      }

      id = R.id.wait_layout;
      LinearLayout waitLayout = ViewBindings.findChildViewById(rootView, id);
      if (waitLayout == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups are non-null; the root is passed both as rootView
      // and as coordinator.
      return new LayoutStunBinding((LinearLayout) rootView, coordinator, natExternalAddress,
          natExternalAddressCard, natFilteringBehaviour, natFilteringBehaviourCard,
          natMappingBehaviour, natMappingBehaviourCard, natStunServer, natType, natTypeCard,
          radioGroup, resultLayout, stunLegacyRB, stunRB, stunTest, waitLayout);
    }
    // Example: if nat_stun_server is absent, the six card and text checks before it pass, id stays
    // R.id.nat_stun_server, natType onward are never searched, and the message ends with a name of
    // the form package:id/nat_stun_server.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
