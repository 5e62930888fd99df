/*
 * Binds a ConstraintLayout-rooted layout that holds a CpcWebView to six children: a no-connection
 * view, a retry button, an error text view, a progress bar, the web view, and a toolbar wrapped in
 * its own ToolbarLeftBinding. inflate builds the tree, optionally attaches it, then calls bind.
 * bind resolves each ID in order and nests a second binding by passing the toolbar view to
 * ToolbarLeftBinding.bind. A missing ID raises a NullPointerException that names it.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.common.R;
import com.lanvino.common.ui.webview.CpcWebView;

public final class WebViewLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayoutCompat noInternetConnectionView;

  @NonNull
  public final Button retryButton;

  /**
   * Holds a nested binding rather than a raw view, so the toolbar's own children are reached
   * through it.
   */
  @NonNull
  public final ToolbarLeftBinding screenToolbarLeft;

  @NonNull
  public final CpcWebView webView;

  @NonNull
  public final TextView webViewErrorDesc;

  @NonNull
  public final ProgressBar webViewProgressBar;

  /**
   * Private; bind supplies each argument only after all of its lookups succeed.
   */
  private WebViewLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat noInternetConnectionView, @NonNull Button retryButton,
      @NonNull ToolbarLeftBinding screenToolbarLeft, @NonNull CpcWebView webView,
      @NonNull TextView webViewErrorDesc, @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.noInternetConnectionView = noInternetConnectionView;
    this.retryButton = retryButton;
    this.screenToolbarLeft = screenToolbarLeft;
    this.webView = webView;
    this.webViewErrorDesc = webViewErrorDesc;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebViewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the root has no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebViewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the ConstraintLayout root rather than
    // parent.
    View root = inflater.inflate(R.layout.web_view_layout, parent, false);
    // If attachToParent is true and parent is null, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebViewLayoutBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its ID so the error can name it.
    int id;
    missingId: {
      id = R.id.no_internet_connection_view;
      LinearLayoutCompat noInternetConnectionView = ViewBindings.findChildViewById(rootView, id);
      if (noInternetConnectionView == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.screen_toolbar_left;
      // Looked up as a plain View because only the child binding built from it is kept.
      View screenToolbarLeft = ViewBindings.findChildViewById(rootView, id);
      if (screenToolbarLeft == null) {
        break missingId;
      }
      // Any exception from ToolbarLeftBinding.bind passes through unchanged; it runs before
      // web_view and the later IDs are checked, so a toolbar problem is reported ahead of them.
      ToolbarLeftBinding binding_screenToolbarLeft = ToolbarLeftBinding.bind(screenToolbarLeft);

      id = R.id.web_view;
      CpcWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.web_view_error_desc;
      TextView webViewErrorDesc = ViewBindings.findChildViewById(rootView, id);
      if (webViewErrorDesc == null) {
        break missingId;
      }

      id = R.id.web_view_progress_bar;
      ProgressBar webViewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      // The cast to ConstraintLayout throws ClassCastException if the layout root is of another
      // type.
      return new WebViewLayoutBinding((ConstraintLayout) rootView, noInternetConnectionView,
          retryButton, binding_screenToolbarLeft, webView, webViewErrorDesc, webViewProgressBar);
    }
    // id holds the failed lookup; for instance, a missing progress bar puts the full resource name
    // of R.id.web_view_progress_bar into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
