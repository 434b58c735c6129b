/*
 * Keeps the one video view and its WebView callback from onShowCustomView until onHideCustomView,
 * and swaps the visibility of the two layouts on each call. For file inputs it keeps the latest
 * callback of each kind, and the screen reads it through the getters once the picked photo comes
 * back.
 */
package so.dian.framework.web;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import so.dian.framework.constant.BaseConstant;
import so.dian.framework.module.ModuleManager;

/**
 * Shows a page's full-screen video in videoLayout instead of nonVideoLayout (loadingView while it
 * loads) and tells the screen through ToggledFullscreenCallback. A page's file input opens the
 * photo picker from the activity given by setActivity, under BaseConstant.REQUEST_CODE_PICK_PHOTO;
 * the screen hands the picked file to the callback kept here.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Receives true after the video view has been added, and false after it has been removed.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    /**
     * videoView and videoViewCallback are set together on show and cleared together on hide. A
     * null videoView means no video is showing.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    private Activity activity;
    /**
     * Set by onShowFileChooser and only replaced by the next request; nothing in this class clears
     * it.
     */
    private ValueCallback<Uri[]> valueCallbackHighVersion;
    /**
     * Plays the same role for the openFileChooser path.
     */
    private ValueCallback<Uri> valueCallbackLowerVersion;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public ValueCallback<Uri[]> getValueCallbackHighVersion() {
        return valueCallbackHighVersion;
    }

    public ValueCallback<Uri> getValueCallbackLowerVerion() {
        return valueCallbackLowerVersion;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE keeps the page's space in the layout while it is hidden.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Returns early when a hide comes with no video showing, for example a second call, when
        // videoViewCallback is null.
        if (videoView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // Tells WebView the custom view is gone before the references are dropped.
        videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Made visible on each request; nothing in this class hides it again.
        loadingView.setVisibility(View.VISIBLE);
        return loadingView;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        valueCallbackHighVersion = filePathCallback;
        pickPhoto();
        // Returning true tells WebView that the chooser is handled, so filePathCallback is
        // expected to get one result, or null.
        return true;
    }

    /**
     * The file input of WebViews before Android 5, which call it by this name.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        valueCallbackLowerVersion = uploadMsg;
        pickPhoto();
    }

    private void pickPhoto() {
        // Uses whatever activity setActivity last supplied, which is null until it is first
        // called. The pick result returns to that activity under REQUEST_CODE_PICK_PHOTO.
        ModuleManager.getInstance().getCommonModule().pickSinglePhoto(false, BaseConstant.REQUEST_CODE_PICK_PHOTO, activity);
    }
}
