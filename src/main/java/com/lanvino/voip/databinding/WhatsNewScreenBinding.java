/*
 * Binds the what's-new screen, a LinearLayout root holding a button row, next and skip buttons and
 * a ViewPager. inflate builds the tree and passes it to bind. bind finds every child first and
 * builds the immutable holder only then, so an instance never holds a missing view.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.lanvino.voip.R;

/**
 * Holds typed references to the views of the whats_new_screen layout.
 */
public final class WhatsNewScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout whatsNewButtons;

  @NonNull
  public final Button whatsNewNext;

  @NonNull
  public final ViewPager whatsNewPager;

  @NonNull
  public final Button whatsNewSkip;

  private WhatsNewScreenBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout whatsNewButtons,
      @NonNull Button whatsNewNext, @NonNull ViewPager whatsNewPager, @NonNull Button whatsNewSkip) {
    this.rootView = rootView;
    this.whatsNewButtons = whatsNewButtons;
    this.whatsNewNext = whatsNewNext;
    this.whatsNewPager = whatsNewPager;
    this.whatsNewSkip = whatsNewSkip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WhatsNewScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated detached, with no parent.
    return bind(inflater.inflate(R.layout.whats_new_screen, null, false));
  }

  /**
   * Fails on the first required view missing under rootView.
   */
  @NonNull
  public static WhatsNewScreenBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it names the view that was not found.
    int id;
    // A failed lookup breaks out of this labelled block past the constructor; reaching its end
    // means all four views exist.
    missingId: {
      id = R.id.whats_new_buttons;
      LinearLayout whatsNewButtons = ViewBindings.findChildViewById(rootView, id);
      if (whatsNewButtons == null) {
        break missingId;
      }
      id = R.id.whats_new_next;
      Button whatsNewNext = ViewBindings.findChildViewById(rootView, id);
      if (whatsNewNext == null) {
        break missingId;
      }
      id = R.id.whats_new_pager;
      ViewPager whatsNewPager = ViewBindings.findChildViewById(rootView, id);
      if (whatsNewPager == null) {
        break missingId;
      }
      id = R.id.whats_new_skip;
      Button whatsNewSkip = ViewBindings.findChildViewById(rootView, id);
      if (whatsNewSkip == null) {
        break missingId;
      }
      // The root is cast only after every child is found; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new WhatsNewScreenBinding((LinearLayout) rootView, whatsNewButtons, whatsNewNext,
          whatsNewPager, whatsNewSkip);
    }
    // getResourceName gives the id's full resource name, so the message ends with, for example,
    // whats_new_pager when the pager is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
