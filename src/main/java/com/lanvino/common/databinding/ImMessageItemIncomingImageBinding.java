/*
 * Wraps an inflated incoming-image message layout and exposes its eleven child views as typed
 * final fields, so callers do not repeat findViewById lookups. Both inflate overloads end in bind,
 * and bind can also take a view that is already inflated. bind looks up each child in a fixed
 * order, casts the root to FrameLayout, and builds the instance only when every lookup succeeds;
 * otherwise it throws naming the first absent ID. The binding keeps no state beyond these view
 * references, which are fixed at construction.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.common.R;
import com.lanvino.common.uireusable.CustomImageViewWithRoundedBorders;
import com.google.android.material.button.MaterialButton;

public final class ImMessageItemIncomingImageBinding implements ViewBinding {
  /**
   * The private root, returned by getRoot; it is the same view handed to bind, cast to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton imItemAcceptButton;

  @NonNull
  public final ConstraintLayout imItemBubble;

  @NonNull
  public final ConstraintLayout imItemBubbleContainer;

  @NonNull
  public final MaterialButton imItemCancelButton;

  @NonNull
  public final MaterialButton imItemDeclineButton;

  @NonNull
  public final TextView imItemDescription;

  @NonNull
  public final ImageView imItemFilePlaceholder;

  @NonNull
  public final CardView imItemFilePlaceholderContainer;

  @NonNull
  public final CustomImageViewWithRoundedBorders imItemFinalImage;

  @NonNull
  public final ConstraintLayout imItemFinalImageContainer;

  @NonNull
  public final TextView imItemTitle;

  /**
   * Private so that instances come only from bind, which passes only views it actually found, so
   * the NonNull markers hold.
   */
  private ImMessageItemIncomingImageBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton imItemAcceptButton, @NonNull ConstraintLayout imItemBubble,
      @NonNull ConstraintLayout imItemBubbleContainer, @NonNull MaterialButton imItemCancelButton,
      @NonNull MaterialButton imItemDeclineButton, @NonNull TextView imItemDescription,
      @NonNull ImageView imItemFilePlaceholder, @NonNull CardView imItemFilePlaceholderContainer,
      @NonNull CustomImageViewWithRoundedBorders imItemFinalImage,
      @NonNull ConstraintLayout imItemFinalImageContainer, @NonNull TextView imItemTitle) {
    this.rootView = rootView;
    this.imItemAcceptButton = imItemAcceptButton;
    this.imItemBubble = imItemBubble;
    this.imItemBubbleContainer = imItemBubbleContainer;
    this.imItemCancelButton = imItemCancelButton;
    this.imItemDeclineButton = imItemDeclineButton;
    this.imItemDescription = imItemDescription;
    this.imItemFilePlaceholder = imItemFilePlaceholder;
    this.imItemFilePlaceholderContainer = imItemFilePlaceholderContainer;
    this.imItemFinalImage = imItemFinalImage;
    this.imItemFinalImageContainer = imItemFinalImageContainer;
    this.imItemTitle = imItemTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the narrower FrameLayout type rather than View, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ImMessageItemIncomingImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is
    // attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImMessageItemIncomingImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so the inflater can build layout parameters for the root; attachToRoot
    // stays false so inflate returns the layout root itself, which bind needs, rather than parent.
    View root = inflater.inflate(R.layout.im_message_item_incoming_image, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException;
    // with false, a null parent is allowed.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so a missing-view failure still leaves the root added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static ImMessageItemIncomingImageBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its ID so the error can name it.
    int id;
    missingId: {
      // Lookup order decides which ID is reported: if the accept button is found but the bubble is
      // not, id holds R.id.im_item_bubble at the break and the message names that resource.
      id = R.id.im_item_accept_button;
      // findChildViewById searches the views below rootView and returns null when none has this
      // ID; a view with this ID but of another class fails with ClassCastException at this generic
      // assignment, not as a null.
      MaterialButton imItemAcceptButton = ViewBindings.findChildViewById(rootView, id);
      if (imItemAcceptButton == null) {
        break missingId;
      }

      id = R.id.im_item_bubble;
      ConstraintLayout imItemBubble = ViewBindings.findChildViewById(rootView, id);
      if (imItemBubble == null) {
        break missingId;
      }

      id = R.id.im_item_bubble_container;
      ConstraintLayout imItemBubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (imItemBubbleContainer == null) {
        break missingId;
      }

      id = R.id.im_item_cancel_button;
      MaterialButton imItemCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (imItemCancelButton == null) {
        break missingId;
      }

      id = R.id.im_item_decline_button;
      MaterialButton imItemDeclineButton = ViewBindings.findChildViewById(rootView, id);
      if (imItemDeclineButton == null) {
        break missingId;
      }

      id = R.id.im_item_description;
      TextView imItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (imItemDescription == null) {
        break missingId;
      }

      id = R.id.im_item_file_placeholder;
      ImageView imItemFilePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (imItemFilePlaceholder == null) {
        break missingId;
      }

      id = R.id.im_item_file_placeholder_container;
      CardView imItemFilePlaceholderContainer = ViewBindings.findChildViewById(rootView, id);
      if (imItemFilePlaceholderContainer == null) {
        break missingId;
      }

      id = R.id.im_item_final_image;
      CustomImageViewWithRoundedBorders imItemFinalImage = ViewBindings.findChildViewById(rootView, id);
      if (imItemFinalImage == null) {
        break missingId;
      }

      id = R.id.im_item_final_image_container;
      ConstraintLayout imItemFinalImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imItemFinalImageContainer == null) {
        break missingId;
      }

      id = R.id.im_item_title;
      TextView imItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (imItemTitle == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null; the cast still throws
      // ClassCastException if the layout root is not a FrameLayout.
      return new ImMessageItemIncomingImageBinding((FrameLayout) rootView, imItemAcceptButton,
          imItemBubble, imItemBubbleContainer, imItemCancelButton, imItemDeclineButton,
          imItemDescription, imItemFilePlaceholder, imItemFilePlaceholderContainer, imItemFinalImage,
          imItemFinalImageContainer, imItemTitle);
    }
    // id still holds the ID of the lookup that failed, and getResourceName turns it into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
