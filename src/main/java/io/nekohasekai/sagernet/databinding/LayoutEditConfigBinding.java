/*
 * Binds the config editing layout: a LinearLayout root holding a HorizontalScrollView and a
 * TextProcessor editor widget from the editorkit library. Inflation goes through bind, which
 * resolves the editor first and the scroll view second. If either lookup fails, bind throws a
 * NullPointerException naming that ID. On success, both views and the root are kept in final
 * fields for the binding's lifetime.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.blacksquircle.ui.editorkit.widget.TextProcessor;

import io.nekohasekai.sagernet.R;

public final class LayoutEditConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextProcessor editor;

  @NonNull
  public final HorizontalScrollView layoutEditor;

  private LayoutEditConfigBinding(@NonNull LinearLayout rootView, @NonNull TextProcessor editor,
      @NonNull HorizontalScrollView layoutEditor) {
    this.rootView = rootView;
    this.editor = editor;
    this.layoutEditor = layoutEditor;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_edit_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEditConfigBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // editor is checked before layout_editor, so when both are absent the error reports editor
      // only.
      id = R.id.editor;
      TextProcessor editor = ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      id = R.id.layout_editor;
      // findChildViewById searches the whole subtree below rootView, so the scroll view need not
      // be a direct child of the root.
      HorizontalScrollView layoutEditor = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditor == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; another root type throws ClassCastException after
      // both children were already found.
      return new LayoutEditConfigBinding((LinearLayout) rootView, editor, layoutEditor);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
