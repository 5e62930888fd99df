package com.lanvino.common.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the root of the toolbar_left layout, the toolbar itself.
 */
public final class ToolbarLeftBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  private ToolbarLeftBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarLeftBinding bind(@NonNull View rootView) {
    // The root must be a Toolbar, or this cast throws a ClassCastException.
    return new ToolbarLeftBinding((Toolbar) rootView);
  }
}
