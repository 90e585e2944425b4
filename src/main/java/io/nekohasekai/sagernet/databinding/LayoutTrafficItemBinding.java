/*
 * Gives typed access to the views of one traffic item card: label, description, icon, the menu and
 * its icon, the downlink and uplink counters, and the TCP and UDP connection counts. inflate
 * builds layout_traffic_item and passes its root to bind. bind resolves each view in a fixed order
 * and constructs the binding only when all nine are found. The card root is also used as the
 * content field, so getRoot() and content return the same object.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

// ViewBinding-generated binding for layout/layout_traffic_item.xml: a Material card
// showing traffic counters (downlink/uplink) and connection totals, with a menu.
public final class LayoutTrafficItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Set from the same root view as rootView, not from a child lookup.
   */
  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final TextView desc;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final LinearLayout menu;

  @NonNull
  public final AppCompatImageView menuIcon;

  @NonNull
  public final TextView tcpConnections;

  @NonNull
  public final TextView trafficDownlink;

  @NonNull
  public final TextView trafficUplink;

  @NonNull
  public final TextView udpConnections;

  private LayoutTrafficItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView content, @NonNull TextView desc, @NonNull ImageView icon,
      @NonNull TextView label, @NonNull LinearLayout menu, @NonNull AppCompatImageView menuIcon,
      @NonNull TextView tcpConnections, @NonNull TextView trafficDownlink,
      @NonNull TextView trafficUplink, @NonNull TextView udpConnections) {
    this.rootView = rootView;
    this.content = content;
    this.desc = desc;
    this.icon = icon;
    this.label = label;
    this.menu = menu;
    this.menuIcon = menuIcon;
    this.tcpConnections = tcpConnections;
    this.trafficDownlink = trafficDownlink;
    this.trafficUplink = trafficUplink;
    this.udpConnections = udpConnections;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTrafficItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, so the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTrafficItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params; the explicit addView below
    // does the attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_traffic_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTrafficItemBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      // This cast throws ClassCastException if the layout's root is not a MaterialCardView; no id
      // is involved here, so this failure does not go through the missing-view path.
      MaterialCardView content = (MaterialCardView) rootView;

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.menu;
      LinearLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.menuIcon;
      AppCompatImageView menuIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuIcon == null) {
        break missingId;
      }

      id = R.id.tcp_connections;
      TextView tcpConnections = ViewBindings.findChildViewById(rootView, id);
      if (tcpConnections == null) {
        break missingId;
      }

      id = R.id.traffic_downlink;
      TextView trafficDownlink = ViewBindings.findChildViewById(rootView, id);
      if (trafficDownlink == null) {
        break missingId;
      }

      id = R.id.traffic_uplink;
      TextView trafficUplink = ViewBindings.findChildViewById(rootView, id);
      if (trafficUplink == null) {
        break missingId;
      }

      id = R.id.udp_connections;
      TextView udpConnections = ViewBindings.findChildViewById(rootView, id);
      if (udpConnections == null) {
        break missingId;
      }

      // Reached only after every lookup above returned a view, so all constructor arguments are
      // non-null, as the annotations require.
      return new LayoutTrafficItemBinding((MaterialCardView) rootView, content, desc, icon, label,
          menu, menuIcon, tcpConnections, trafficDownlink, trafficUplink, udpConnections);
    }
    // Only a failed lookup breaks out of the labeled block, and id still holds that view's id; for
    // example, if desc through menuIcon were found but tcp_connections was not, getResourceName
    // turns tcp_connections into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
