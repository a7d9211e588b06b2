/*
 * Builds the welcome screen: a caption whose terms and privacy names become links, a button that
 * reports to the host, and a looping animation on request. onCreateView inflates the layout, keeps
 * the button and caption views, fills the caption from a format string and links it with Linkify.
 * onActivityCreated then wires the button to the host, which onAttach casts to WelcomeListener.
 * showLoading and startAnimation are called from outside and rely on views set in onCreateView.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.WelcomeListener;
import com.velnovel.android.mdm.client.common.view.CustomTextView;
import com.wifidata.view.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Welcome screen with the get-started button and links to the terms of use
 * and the privacy policy
 */
public class WelcomeFragment extends BaseFragment {

    /**
     * Stays null when the host does not implement WelcomeListener, since onAttach swallows the
     * cast failure.
     */
    private WelcomeListener listener;
    private View rootView;
    private CustomTextView getStartedButton;
    private TextView termsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.welcome_screen, container, false);
        getStartedButton = (CustomTextView) rootView
                .findViewById(R.id.BtnLetsGetStarted);
        termsView = (TextView) rootView.findViewById(R.id.termsOfUse);
        // The format string receives the terms label first and the privacy label second as its
        // arguments.
        String htmlString = String
                .format(getResources().getString(
                        R.string.WelcomeFlow_Caption_ReviewTermsAndPrivacy),
                        getResources().getString(R.string.TermsOfUse),
                        getResources().getString(R.string.PrivacyPolicy));
        termsView.setText(htmlString);
        // The label text is compiled as a regular expression, so each occurrence of it in the
        // caption becomes a link target.
        Pattern pp = Pattern.compile(getResources().getString(
                R.string.PrivacyPolicy));
        Pattern td = Pattern.compile(getResources().getString(
                R.string.TermsOfUse));
        // Ignores the matched text and returns a fixed address, so every match of the label links
        // to the same page.
        Linkify.TransformFilter privacyFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "http://www.vendor.example/privacy-policy/";
            }
        };
        Linkify.TransformFilter disclaimerFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "http://www.vendor.example/disclaimer/";
            }
        };

        // The match filter is null, so every match is linked. The transformed address already
        // starts with the given scheme string, so Linkify does not prefix it again.
        Linkify.addLinks(termsView, pp, "http://www.vendor.example/privacy-policy/", null,
                privacyFilter);
        Linkify.addLinks(termsView, td, "http://www.vendor.example/disclaimer/", null,
                disclaimerFilter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wired here rather than in onCreateView; getStartedButton is already set because
        // onCreateView runs before onActivityCreated.
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (WelcomeListener) activity;
        } catch (ClassCastException e) {
            // Don't throw exception
        }
    }

    /** Show loading text in place of button contents */
    public final void showLoading() {
        // Greys the button and swaps its label for the loading caption; nothing here restores the
        // original look.
        getStartedButton.setBackgroundColor(getResources().getColor(
                R.color.grey));
        getStartedButton.setText(getResources().getString(
                R.string.WelcomeFlow_Caption_Loading));
    }

    /** Plays a looping frame animation on the image view */
    public final void startAnimation() {
        // On API levels below Honeycomb (11) the method does nothing and the image stays as laid
        // out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ImageView imageView = (ImageView) rootView
                    .findViewById(R.id.image_view);
            // Eight frames of 100 ms each give an 800 ms cycle. The image swings left to its
            // maximum, back through normal, then right to its maximum and back, and repeats
            // because one-shot is off.
            AnimationDrawable animation = new AnimationDrawable();

            animation.setVisible(true, true);
            animation.setOneShot(false);
            animation.addFrame(getResources().getDrawable(R.drawable.anim_normal),
                    100);
            animation.addFrame(getResources().getDrawable(R.drawable.anim_left_up),
                    100);
            animation.addFrame(getResources().getDrawable(R.drawable.anim_left_max_up),
                    100);
            animation.addFrame(getResources().getDrawable(R.drawable.anim_left_up),
                    100);
            animation.addFrame(getResources().getDrawable(R.drawable.anim_normal),
                    100);
            animation.addFrame(getResources().getDrawable(R.drawable.anim_right_up),
                    100);
            animation.addFrame(getResources().getDrawable(R.drawable.anim_right_max_up),
                    100);
            animation.addFrame(getResources().getDrawable(R.drawable.anim_right_up),
                    100);

            imageView.setAdjustViewBounds(false);
            imageView.setImageDrawable(animation);
            // Each call builds a new drawable and replaces the one shown before.
            animation.start();
        }
    }

}
