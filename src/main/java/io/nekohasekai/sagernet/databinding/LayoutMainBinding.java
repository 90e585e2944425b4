/*
 * Binds the main screen layout, rooted at a DrawerLayout that holds a NavigationView, two
 * CoordinatorLayouts, a ServiceButton, a StatsBar, an OrbitingSatelliteView and three text views
 * named status, rx and tx. bind resolves nine children by ID in a fixed order and takes the drawer
 * straight from the root. It throws a NullPointerException naming the first ID not found. The root
 * is stored both privately for getRoot and in the public drawerLayout field, so both refer to one
 * DrawerLayout instance.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.OrbitingSatelliteView;
import io.nekohasekai.sagernet.widget.ServiceButton;
import io.nekohasekai.sagernet.widget.StatsBar;

public final class LayoutMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinator;

  /**
   * Holds the root itself rather than a looked-up child, so it is always identical to what getRoot
   * returns.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ServiceButton fab;

  @NonNull
  public final OrbitingSatelliteView fobosMoonSatelliteFx;

  @NonNull
  public final CoordinatorLayout fragmentHolder;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final TextView rx;

  @NonNull
  public final StatsBar stats;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView tx;

  private LayoutMainBinding(@NonNull DrawerLayout rootView,
      @NonNull CoordinatorLayout coordinator, @NonNull DrawerLayout drawerLayout,
      @NonNull ServiceButton fab, @NonNull OrbitingSatelliteView fobosMoonSatelliteFx,
      @NonNull CoordinatorLayout fragmentHolder, @NonNull NavigationView navView,
      @NonNull TextView rx, @NonNull StatsBar stats, @NonNull TextView status,
      @NonNull TextView tx) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.drawerLayout = drawerLayout;
    this.fab = fab;
    this.fobosMoonSatelliteFx = fobosMoonSatelliteFx;
    this.fragmentHolder = fragmentHolder;
    this.navView = navView;
    this.rx = rx;
    this.stats = stats;
    this.status = status;
    this.tx = tx;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and attached only on the next line when requested, so bind
    // always gets the DrawerLayout root and not the parent.
    View root = inflater.inflate(R.layout.layout_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      // The drawer is the root cast directly, with no ID lookup, after coordinator is found; if
      // the root is not a DrawerLayout the cast throws ClassCastException rather than the
      // missing-ID error.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fab;
      // findChildViewById's result is cast to the declared type on assignment, so a view of
      // another class under the fab ID raises ClassCastException instead of a missing-ID failure.
      ServiceButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.fobos_moon_satellite_fx;
      OrbitingSatelliteView fobosMoonSatelliteFx = ViewBindings.findChildViewById(rootView, id);
      if (fobosMoonSatelliteFx == null) {
        break missingId;
      }

      id = R.id.fragment_holder;
      // fragment_holder and coordinator are both CoordinatorLayouts found under distinct IDs, so
      // the layout must declare both even if one sits inside the other.
      CoordinatorLayout fragmentHolder = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHolder == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.rx;
      // rx, stats, status and tx are checked last, so a failure report names one of them only when
      // every earlier view was found.
      TextView rx = ViewBindings.findChildViewById(rootView, id);
      if (rx == null) {
        break missingId;
      }

      id = R.id.stats;
      StatsBar stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tx;
      TextView tx = ViewBindings.findChildViewById(rootView, id);
      if (tx == null) {
        break missingId;
      }

      // rootView is passed twice, as the private root and as drawerLayout, so both fields point at
      // the same object.
      return new LayoutMainBinding((DrawerLayout) rootView, coordinator, drawerLayout, fab,
          fobosMoonSatelliteFx, fragmentHolder, navView, rx, stats, status, tx);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
