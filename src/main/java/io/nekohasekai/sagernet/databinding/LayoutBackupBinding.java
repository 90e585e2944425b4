/*
 * Wraps the inflated backup layout, whose root is a NestedScrollView, and exposes its three
 * buttons and three check boxes as final fields so callers do not repeat findViewById lookups.
 * Both inflate overloads end in bind. bind looks up each required child by ID and returns a
 * binding only when all six are found; otherwise it throws a NullPointerException naming the first
 * missing ID. getRoot returns the same view that bind received, so the binding and its child
 * fields belong to one view tree.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutBackupBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button actionExport;

  @NonNull
  public final Button actionImportFile;

  @NonNull
  public final Button actionShare;

  @NonNull
  public final CheckBox backupConfigurations;

  @NonNull
  public final CheckBox backupRules;

  @NonNull
  public final CheckBox backupSettings;

  private LayoutBackupBinding(@NonNull NestedScrollView rootView, @NonNull Button actionExport,
      @NonNull Button actionImportFile, @NonNull Button actionShare,
      @NonNull CheckBox backupConfigurations, @NonNull CheckBox backupRules,
      @NonNull CheckBox backupSettings) {
    this.rootView = rootView;
    this.actionExport = actionExport;
    this.actionImportFile = actionImportFile;
    this.actionShare = actionShare;
    this.backupConfigurations = backupConfigurations;
    this.backupRules = backupRules;
    this.backupSettings = backupSettings;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBackupBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's own layout_ attributes get no layout params, and the caller
    // must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes attach=false and attaches manually below, so bind receives the
    // layout's own root rather than the parent; a non-null parent still supplies the root's layout
    // params.
    View root = inflater.inflate(R.layout.layout_backup, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with NullPointerException, so a parent
      // is required whenever attachment is requested.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBackupBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress, so after a break the failure message below
    // names exactly the view that was not found.
    int id;
    // Each break missingId skips the constructor and falls through to the throw; lookups run in a
    // fixed order, so if action_export and backup_rules are both absent, only action_export is
    // reported.
    missingId: {
      id = R.id.action_export;
      Button actionExport = ViewBindings.findChildViewById(rootView, id);
      if (actionExport == null) {
        break missingId;
      }

      id = R.id.action_import_file;
      Button actionImportFile = ViewBindings.findChildViewById(rootView, id);
      if (actionImportFile == null) {
        break missingId;
      }

      id = R.id.action_share;
      Button actionShare = ViewBindings.findChildViewById(rootView, id);
      if (actionShare == null) {
        break missingId;
      }

      id = R.id.backup_configurations;
      CheckBox backupConfigurations = ViewBindings.findChildViewById(rootView, id);
      if (backupConfigurations == null) {
        break missingId;
      }

      id = R.id.backup_rules;
      CheckBox backupRules = ViewBindings.findChildViewById(rootView, id);
      if (backupRules == null) {
        break missingId;
      }

      id = R.id.backup_settings;
      CheckBox backupSettings = ViewBindings.findChildViewById(rootView, id);
      if (backupSettings == null) {
        break missingId;
      }

      // The cast requires the layout root to be a NestedScrollView; another root type throws
      // ClassCastException here even after all six children were found.
      return new LayoutBackupBinding((NestedScrollView) rootView, actionExport, actionImportFile,
          actionShare, backupConfigurations, backupRules, backupSettings);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
