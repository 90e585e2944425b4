/*
 * Binds the traffic list layout, exposing its fast-scroll RecyclerView and a holder TextView as
 * typed fields. inflate creates layout_traffic_list and forwards the root to bind, which looks up
 * holder and then traffic_list and returns a binding only when both exist. A missing view ends in
 * a NullPointerException naming its id. A root that is not a LinearLayout fails the cast in the
 * constructor call.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

// ViewBinding-generated binding for layout/layout_traffic_list.xml: a FastScrollRecyclerView
// (traffic_list) and a "holder" TextView.
public final class LayoutTrafficListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView holder;

  @NonNull
  public final FastScrollRecyclerView trafficList;

  private LayoutTrafficListBinding(@NonNull LinearLayout rootView, @NonNull TextView holder,
      @NonNull FastScrollRecyclerView trafficList) {
    this.rootView = rootView;
    this.holder = holder;
    this.trafficList = trafficList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTrafficListBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view unattached, with no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTrafficListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only for layout params here; attaching happens in the next
    // step and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_traffic_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTrafficListBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.holder;
      TextView holder = ViewBindings.findChildViewById(rootView, id);
      if (holder == null) {
        break missingId;
      }

      id = R.id.traffic_list;
      FastScrollRecyclerView trafficList = ViewBindings.findChildViewById(rootView, id);
      if (trafficList == null) {
        break missingId;
      }

      return new LayoutTrafficListBinding((LinearLayout) rootView, holder, trafficList);
    }
    // Runs only after a break: if holder is found but traffic_list is not, id holds traffic_list's
    // id and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
