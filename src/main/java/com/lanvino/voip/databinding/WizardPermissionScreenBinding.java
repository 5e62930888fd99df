/*
 * Binds the wizard permission screen, a LinearLayout root holding a logo, a title, a description
 * and left and right buttons. inflate builds the tree and hands it to bind, which looks up the
 * five children in a fixed order. bind constructs the holder only when all five are present;
 * otherwise it throws, naming the first one missing.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.voip.R;

/**
 * Holds typed references to the views of the wizard_permission_screen layout.
 */
public final class WizardPermissionScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button wizardButtonLeft;

  @NonNull
  public final Button wizardButtonRight;

  @NonNull
  public final TextView wizardDescription;

  @NonNull
  public final ImageView wizardLogo;

  @NonNull
  public final TextView wizardTitle;

  private WizardPermissionScreenBinding(@NonNull LinearLayout rootView, @NonNull Button wizardButtonLeft,
      @NonNull Button wizardButtonRight, @NonNull TextView wizardDescription,
      @NonNull ImageView wizardLogo, @NonNull TextView wizardTitle) {
    this.rootView = rootView;
    this.wizardButtonLeft = wizardButtonLeft;
    this.wizardButtonRight = wizardButtonRight;
    this.wizardDescription = wizardDescription;
    this.wizardLogo = wizardLogo;
    this.wizardTitle = wizardTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardPermissionScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with a null parent, so the caller must attach getRoot() itself.
    return bind(inflater.inflate(R.layout.wizard_permission_screen, null, false));
  }

  /**
   * Fails on the first required view missing under rootView.
   */
  @NonNull
  public static WizardPermissionScreenBinding bind(@NonNull View rootView) {
    // Updated before each lookup; with the logo missing, the button and description checks pass
    // and the error names wizard_logo.
    int id;
    missingId: {
      id = R.id.wizard_button_left;
      // findChildViewById searches the views below rootView, never rootView itself.
      Button wizardButtonLeft = ViewBindings.findChildViewById(rootView, id);
      if (wizardButtonLeft == null) {
        break missingId;
      }
      id = R.id.wizard_button_right;
      Button wizardButtonRight = ViewBindings.findChildViewById(rootView, id);
      if (wizardButtonRight == null) {
        break missingId;
      }
      id = R.id.wizard_description;
      TextView wizardDescription = ViewBindings.findChildViewById(rootView, id);
      if (wizardDescription == null) {
        break missingId;
      }
      id = R.id.wizard_logo;
      ImageView wizardLogo = ViewBindings.findChildViewById(rootView, id);
      if (wizardLogo == null) {
        break missingId;
      }
      id = R.id.wizard_title;
      TextView wizardTitle = ViewBindings.findChildViewById(rootView, id);
      if (wizardTitle == null) {
        break missingId;
      }
      // All five children exist here; the root must still be a LinearLayout, or the cast throws
      // ClassCastException.
      return new WizardPermissionScreenBinding((LinearLayout) rootView, wizardButtonLeft,
          wizardButtonRight, wizardDescription, wizardLogo, wizardTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The id's resource name, looked up through the root's resources, completes the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
