/*
 * Binds the outgoing-invite message layout to its FrameLayout root and five child views. It
 * follows ImMessageItemIncomingInviteBinding but has no avatar. inflate creates the tree, attaches
 * it on request, and calls bind, which looks up each ID in order and throws naming the first one
 * absent.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.common.R;
import com.google.android.material.button.MaterialButton;

public final class ImMessageItemOutgoingInviteBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout imItemBubble;

  @NonNull
  public final TextView imItemDescription;

  @NonNull
  public final MaterialButton imItemJoinButton;

  @NonNull
  public final MaterialButton imItemShareButton;

  @NonNull
  public final TextView imItemTitle;

  /**
   * Callable only from bind, so every field holds a view that was found in the layout.
   */
  private ImMessageItemOutgoingInviteBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout imItemBubble, @NonNull TextView imItemDescription,
      @NonNull MaterialButton imItemJoinButton, @NonNull MaterialButton imItemShareButton,
      @NonNull TextView imItemTitle) {
    this.rootView = rootView;
    this.imItemBubble = imItemBubble;
    this.imItemDescription = imItemDescription;
    this.imItemJoinButton = imItemJoinButton;
    this.imItemShareButton = imItemShareButton;
    this.imItemTitle = imItemTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImMessageItemOutgoingInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached; with no parent the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImMessageItemOutgoingInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so that inflate returns the layout root, which bind needs, rather
    // than parent.
    View root = inflater.inflate(R.layout.im_message_item_outgoing_invite, parent, false);
    // If the flag is true and parent is null, this throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImMessageItemOutgoingInviteBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its ID so the error can name it.
    int id;
    missingId: {
      // With no avatar lookup, the bubble is checked first and is the ID reported when several
      // views are missing.
      id = R.id.im_item_bubble;
      LinearLayout imItemBubble = ViewBindings.findChildViewById(rootView, id);
      if (imItemBubble == null) {
        break missingId;
      }

      id = R.id.im_item_description;
      TextView imItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (imItemDescription == null) {
        break missingId;
      }

      id = R.id.im_item_join_button;
      MaterialButton imItemJoinButton = ViewBindings.findChildViewById(rootView, id);
      if (imItemJoinButton == null) {
        break missingId;
      }

      id = R.id.im_item_share_button;
      MaterialButton imItemShareButton = ViewBindings.findChildViewById(rootView, id);
      if (imItemShareButton == null) {
        break missingId;
      }

      id = R.id.im_item_title;
      TextView imItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (imItemTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a FrameLayout, even after
      // every child lookup succeeded.
      return new ImMessageItemOutgoingInviteBinding((FrameLayout) rootView, imItemBubble,
          imItemDescription, imItemJoinButton, imItemShareButton, imItemTitle);
    }
    // id holds the ID of the failed lookup, and getResourceName turns it into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
