/*
 * Holds typed references to the views of the layout_probe_cert tree: text fields for server, port,
 * server name, ALPN and a certificate, protocol and hash-type spinners, two buttons, a certificate
 * card, a scroll view and a wait layout. Creation runs inflate then bind, or bind alone on an
 * existing tree. bind looks each view up once and either returns a fully filled binding or throws.
 * All fields are final and set only in the constructor, so the references stay fixed for the life
 * of the binding.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutProbeCertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView certHash;

  @NonNull
  public final Spinner certHashType;

  @NonNull
  public final EditText certificate;

  @NonNull
  public final MaterialCardView certificateCard;

  /**
   * Not a separate child: bind sets this to the root view itself, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout coordinator;

  @NonNull
  public final NestedScrollView mainLayout;

  @NonNull
  public final Button probeCert;

  @NonNull
  public final EditText probeCertAlpn;

  @NonNull
  public final Spinner probeCertProtocol;

  @NonNull
  public final EditText probeCertServer;

  @NonNull
  public final EditText probeCertServerName;

  @NonNull
  public final EditText probeCertServerPort;

  @NonNull
  public final Button showCertInfo;

  @NonNull
  public final LinearLayout waitLayout;

  private LayoutProbeCertBinding(@NonNull LinearLayout rootView, @NonNull TextView certHash,
      @NonNull Spinner certHashType, @NonNull EditText certificate,
      @NonNull MaterialCardView certificateCard, @NonNull LinearLayout coordinator,
      @NonNull NestedScrollView mainLayout, @NonNull Button probeCert,
      @NonNull EditText probeCertAlpn, @NonNull Spinner probeCertProtocol,
      @NonNull EditText probeCertServer, @NonNull EditText probeCertServerName,
      @NonNull EditText probeCertServerPort, @NonNull Button showCertInfo,
      @NonNull LinearLayout waitLayout) {
    this.rootView = rootView;
    this.certHash = certHash;
    this.certHashType = certHashType;
    this.certificate = certificate;
    this.certificateCard = certificateCard;
    this.coordinator = coordinator;
    this.mainLayout = mainLayout;
    this.probeCert = probeCert;
    this.probeCertAlpn = probeCertAlpn;
    this.probeCertProtocol = probeCertProtocol;
    this.probeCertServer = probeCertServer;
    this.probeCertServerName = probeCertServerName;
    this.probeCertServerPort = probeCertServerPort;
    this.showCertInfo = showCertInfo;
    this.waitLayout = waitLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProbeCertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProbeCertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent contribute layout parameters without
    // attaching; attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.layout_probe_cert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProbeCertBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching, so any break leaves the id of the first
    // missing view for the error message after the block.
    missingId: {
      id = R.id.certHash;
      // findChildViewById searches the children of rootView and their descendants, returning null
      // when none carries the id.
      TextView certHash = ViewBindings.findChildViewById(rootView, id);
      if (certHash == null) {
        break missingId;
      }

      id = R.id.cert_hash_type;
      Spinner certHashType = ViewBindings.findChildViewById(rootView, id);
      if (certHashType == null) {
        break missingId;
      }

      id = R.id.certificate;
      EditText certificate = ViewBindings.findChildViewById(rootView, id);
      if (certificate == null) {
        break missingId;
      }

      id = R.id.certificateCard;
      MaterialCardView certificateCard = ViewBindings.findChildViewById(rootView, id);
      if (certificateCard == null) {
        break missingId;
      }

      // No lookup and no change to id here; the coordinator is the root cast to LinearLayout,
      // which throws ClassCastException if the root has another type.
      LinearLayout coordinator = (LinearLayout) rootView;

      id = R.id.main_layout;
      NestedScrollView mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.probeCert;
      Button probeCert = ViewBindings.findChildViewById(rootView, id);
      if (probeCert == null) {
        break missingId;
      }

      id = R.id.probe_cert_alpn;
      EditText probeCertAlpn = ViewBindings.findChildViewById(rootView, id);
      if (probeCertAlpn == null) {
        break missingId;
      }

      id = R.id.probe_cert_protocol;
      Spinner probeCertProtocol = ViewBindings.findChildViewById(rootView, id);
      if (probeCertProtocol == null) {
        break missingId;
      }

      id = R.id.probe_cert_server;
      EditText probeCertServer = ViewBindings.findChildViewById(rootView, id);
      if (probeCertServer == null) {
        break missingId;
      }

      id = R.id.probe_cert_server_name;
      EditText probeCertServerName = ViewBindings.findChildViewById(rootView, id);
      if (probeCertServerName == null) {
        break missingId;
      }

      id = R.id.probe_cert_server_port;
      EditText probeCertServerPort = ViewBindings.findChildViewById(rootView, id);
      if (probeCertServerPort == null) {
        break missingId;
      }

      id = R.id.showCertInfo;
      Button showCertInfo = ViewBindings.findChildViewById(rootView, id);
      if (showCertInfo == null) {
        break missingId;
      }

      id = R.id.wait_layout;
      LinearLayout waitLayout = ViewBindings.findChildViewById(rootView, id);
      if (waitLayout == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; the root is passed twice, once as rootView
      // and once as coordinator.
      return new LayoutProbeCertBinding((LinearLayout) rootView, certHash, certHashType, certificate,
          certificateCard, coordinator, mainLayout, probeCert, probeCertAlpn, probeCertProtocol,
          probeCertServer, probeCertServerName, probeCertServerPort, showCertInfo, waitLayout);
    }
    // Example: if the certificate card is absent, the first four checks leave id at
    // R.id.certificateCard, later lookups never run, and the message ends with a resource name of
    // the form package:id/certificateCard, so only the first missing view is ever reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
