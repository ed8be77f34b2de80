/*
 * Connects the fragment_first layout to typed references for its loading, error, empty, list,
 * refresh and scroll-to-top views. A caller either inflates the layout through one of the inflate
 * methods or hands an already inflated root to bind, and both paths end in bind. That method finds
 * each required child by id, fails fast if any is absent, and only then builds the immutable
 * holder. Callers afterwards read the public final fields directly and pass getRoot to whatever
 * hosts the layout.
 */
package com.example.dawnweibo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dawnweibo.R;
import com.google.android.material.button.MaterialButton;

/**
 * Instances come only from bind, so every field is non-null for the life of the object.
 */
public final class FragmentFirstBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
     * ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView emptyView;
    @NonNull
    public final LinearLayout errorGroup;
    @NonNull
    public final TextView errorMessage;
    @NonNull
    public final TextView errorSubtitle;
    @NonNull
    public final ProgressBar loadingIndicator;
    @NonNull
    public final View networkBlurOverlay;
    @NonNull
    public final RecyclerView postList;
    @NonNull
    public final Button retryButton;
    @NonNull
    public final MaterialButton scrollToTop;
    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * Does no checking itself; bind has already confirmed every argument is non-null and that the
     * root is a ConstraintLayout.
     */
    private FragmentFirstBinding(@NonNull ConstraintLayout rootView,
                                 @NonNull TextView emptyView,
                                 @NonNull LinearLayout errorGroup,
                                 @NonNull TextView errorMessage,
                                 @NonNull TextView errorSubtitle,
                                 @NonNull ProgressBar loadingIndicator,
                                 @NonNull View networkBlurOverlay,
                                 @NonNull RecyclerView postList,
                                 @NonNull Button retryButton,
                                 @NonNull MaterialButton scrollToTop,
                                 @NonNull SwipeRefreshLayout swipeRefresh) {
        this.rootView = rootView;
        this.emptyView = emptyView;
        this.errorGroup = errorGroup;
        this.errorMessage = errorMessage;
        this.errorSubtitle = errorSubtitle;
        this.loadingIndicator = loadingIndicator;
        this.networkBlurOverlay = networkBlurOverlay;
        this.postList = postList;
        this.retryButton = retryButton;
        this.scrollToTop = scrollToTop;
        this.swipeRefresh = swipeRefresh;
    }

    /**
     * Returns the same root passed to bind, so callers can attach or return it as the fragment's
     * view.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and no attach, so the root is built without parent layout parameters and is
     * left detached for the caller to place.
     */
    @NonNull
    public static FragmentFirstBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because it is dereferenced for
     * addView.
     */
    @NonNull
    public static FragmentFirstBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // Inflating with attach set to false still lets the parent supply layout parameters for
        // the root, while attaching is done by hand below so that the root View itself, not the
        // parent, reaches bind.
        View root = inflater.inflate(R.layout.fragment_first, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks the ten child ids in a fixed order and stops at the first one missing, so an error
     * names only that id even if others are also absent.
     */
    @NonNull
    public static FragmentFirstBinding bind(@NonNull View rootView) {
        // Each id is held in a local so the same value serves both the lookup and the resource
        // name in the error text.
        int emptyViewId = R.id.empty_view;
        TextView emptyView = ViewBindings.findChildViewById(rootView, emptyViewId);
        // A null here means the layout has no view with this id; the message is built from the
        // id's resource name so the failing view is identified by name rather than by number.
        if (emptyView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(emptyViewId)));
        }

        int errorGroupId = R.id.error_group;
        LinearLayout errorGroup = ViewBindings.findChildViewById(rootView, errorGroupId);
        if (errorGroup == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(errorGroupId)));
        }

        int errorMessageId = R.id.error_message;
        TextView errorMessage = ViewBindings.findChildViewById(rootView, errorMessageId);
        if (errorMessage == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(errorMessageId)));
        }

        int errorSubtitleId = R.id.error_subtitle;
        TextView errorSubtitle = ViewBindings.findChildViewById(rootView, errorSubtitleId);
        if (errorSubtitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(errorSubtitleId)));
        }

        int loadingIndicatorId = R.id.loading_indicator;
        ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, loadingIndicatorId);
        if (loadingIndicator == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(loadingIndicatorId)));
        }

        int networkBlurOverlayId = R.id.network_blur_overlay;
        View networkBlurOverlay = ViewBindings.findChildViewById(rootView, networkBlurOverlayId);
        if (networkBlurOverlay == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(networkBlurOverlayId)));
        }

        int postListId = R.id.post_list;
        // The declared type on each local comes from the generic lookup, so a view whose id
        // matches but whose class differs fails with a ClassCastException rather than this null
        // check.
        RecyclerView postList = ViewBindings.findChildViewById(rootView, postListId);
        if (postList == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(postListId)));
        }

        int retryButtonId = R.id.retry_button;
        Button retryButton = ViewBindings.findChildViewById(rootView, retryButtonId);
        if (retryButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(retryButtonId)));
        }

        int scrollToTopId = R.id.scroll_to_top;
        MaterialButton scrollToTop = ViewBindings.findChildViewById(rootView, scrollToTopId);
        if (scrollToTop == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(scrollToTopId)));
        }

        int swipeRefreshId = R.id.swipe_refresh;
        SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, swipeRefreshId);
        if (swipeRefresh == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(swipeRefreshId)));
        }

        // The cast assumes the inflated root element is a ConstraintLayout; any other root type
        // throws ClassCastException here, after all ten children have already been found.
        return new FragmentFirstBinding((ConstraintLayout) rootView,
                emptyView,
                errorGroup,
                errorMessage,
                errorSubtitle,
                loadingIndicator,
                networkBlurOverlay,
                postList,
                retryButton,
                scrollToTop,
                swipeRefresh);
    }
}
