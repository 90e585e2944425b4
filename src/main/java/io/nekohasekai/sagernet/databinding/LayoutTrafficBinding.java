/*
 * Wraps the inflated traffic layout so callers get typed references to its pager and tab strip
 * without calling findViewById. Both inflate overloads inflate layout_traffic and pass the root to
 * bind. bind looks up traffic_pager and then traffic_tab under that root, and either builds the
 * binding or throws naming the first id it could not find. The root must be a LinearLayout,
 * because bind casts it to one.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;

// ViewBinding-generated binding for layout/layout_traffic.xml
// Binds the traffic view: a ViewPager2 plus a TabLayout.
public final class LayoutTrafficBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPager2 trafficPager;

  @NonNull
  public final TabLayout trafficTab;

  private LayoutTrafficBinding(@NonNull LinearLayout rootView, @NonNull ViewPager2 trafficPager,
      @NonNull TabLayout trafficTab) {
    this.rootView = rootView;
    this.trafficPager = trafficPager;
    this.trafficTab = trafficTab;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTrafficBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTrafficBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but with attachToRoot false lets the parent supply layout params
    // while this method controls attachment; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.layout_traffic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTrafficBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.traffic_pager;
      ViewPager2 trafficPager = ViewBindings.findChildViewById(rootView, id);
      if (trafficPager == null) {
        break missingId;
      }

      id = R.id.traffic_tab;
      TabLayout trafficTab = ViewBindings.findChildViewById(rootView, id);
      if (trafficTab == null) {
        break missingId;
      }

      return new LayoutTrafficBinding((LinearLayout) rootView, trafficPager, trafficTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
