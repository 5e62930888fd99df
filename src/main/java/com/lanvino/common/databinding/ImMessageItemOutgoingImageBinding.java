/*
 * Binds the outgoing-image message layout, exposing its FrameLayout root and nine child views.
 * Unlike ImMessageItemIncomingImageBinding it has no accept or decline button, so bind checks two
 * fewer IDs. The flow is otherwise the same: inflate builds the tree and optionally attaches it,
 * then bind resolves each ID in order and either builds the binding or throws naming the first
 * missing ID.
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

public final class ImMessageItemOutgoingImageBinding implements ViewBinding {
  /**
   * The private root, returned by getRoot as a FrameLayout because bind casts it to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout imItemBubble;

  @NonNull
  public final ConstraintLayout imItemBubbleContainer;

  @NonNull
  public final MaterialButton imItemCancelButton;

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
   * Private; every argument comes from a successful lookup in bind, so the NonNull markers hold.
   */
  private ImMessageItemOutgoingImageBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout imItemBubble, @NonNull ConstraintLayout imItemBubbleContainer,
      @NonNull MaterialButton imItemCancelButton, @NonNull TextView imItemDescription,
      @NonNull ImageView imItemFilePlaceholder, @NonNull CardView imItemFilePlaceholderContainer,
      @NonNull CustomImageViewWithRoundedBorders imItemFinalImage,
      @NonNull ConstraintLayout imItemFinalImageContainer, @NonNull TextView imItemTitle) {
    this.rootView = rootView;
    this.imItemBubble = imItemBubble;
    this.imItemBubbleContainer = imItemBubbleContainer;
    this.imItemCancelButton = imItemCancelButton;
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
    return rootView;
  }

  @NonNull
  public static ImMessageItemOutgoingImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached with no parent; the caller must add getRoot to a container
    // later if it is to be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImMessageItemOutgoingImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout root, which bind needs,
    // rather than parent.
    View root = inflater.inflate(R.layout.im_message_item_outgoing_image, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, or this line throws
      // NullPointerException.
      parent.addView(root);
    }
    // Runs after any attachment, so a failed bind still leaves the root inside parent.
    return bind(root);
  }

  @NonNull
  public static ImMessageItemOutgoingImageBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its ID so the error can name it.
    int id;
    missingId: {
      // Because there is no accept button lookup, the bubble is checked first and is reported
      // first when several views are missing.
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

      // The view is declared as CustomImageViewWithRoundedBorders, so a view with this ID of
      // another class fails with ClassCastException rather than the missing-view error.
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

      // Reached only when all nine views were found; the root cast throws ClassCastException if
      // the layout root is not a FrameLayout.
      return new ImMessageItemOutgoingImageBinding((FrameLayout) rootView, imItemBubble,
          imItemBubbleContainer, imItemCancelButton, imItemDescription, imItemFilePlaceholder,
          imItemFilePlaceholderContainer, imItemFinalImage, imItemFinalImageContainer, imItemTitle);
    }
    // For example, with the cancel button absent, id equals R.id.im_item_cancel_button here and
    // the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
