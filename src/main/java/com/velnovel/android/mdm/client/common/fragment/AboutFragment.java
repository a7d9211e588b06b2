package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.activity.LauncherActivity;
import com.wifidata.view.R;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The about selector fragment, provides the about dialog information
 */
public class AboutFragment extends BaseFragment
{
    private View rootView;
    
    private LinearLayout sendFeedbackRow;
    private TextView versionText;
    private TextView buildText;
    private TextView footerText;
    
    private Resources resources;
    boolean useMarketUrl = true;
    
    private ImageView aboutIcon;
    private ImageView rateIcon;
    private ImageView feedbackIcon;
    private LinearLayout rateAppRow;
    private LinearLayout replayIntroRow;
    private TextView helpCenterText;
    private TextView privacyPolicyText;
    
    /**
     * This default is kept only until onViewCreated replaces it with the package version or the
     * fallback in the catch. The feedback handler reads it later to build the message body.
     */
    String versionName = "Unknown Version";
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.about, container, false);
        // Hidden so the user never sees the build line with its empty identifier; showBuildInfo
        // makes the view visible again.
        rootView.setVisibility(View.INVISIBLE);
        
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // Cached here because showBuildInfo also formats through this field, so it must run after
        // this method.
        resources = getResources();
        
        rateAppRow         = (LinearLayout)rootView .findViewById(R.id.rate_our_app);
        sendFeedbackRow    = (LinearLayout)rootView .findViewById(R.id.send_us_feedback);
        replayIntroRow     = (LinearLayout)rootView .findViewById(R.id.re_play_intro);
        versionText        = (TextView)rootView     .findViewById(R.id.version_text);
        buildText          = (TextView)rootView     .findViewById(R.id.build_text);
        helpCenterText     = (TextView)rootView     .findViewById(R.id.help_center);
        privacyPolicyText  = (TextView)rootView     .findViewById(R.id.privacy_policy);
        aboutIcon          = (ImageView)rootView    .findViewById(R.id.about_icon);
        rateIcon           = (ImageView)rootView    .findViewById(R.id.rate_icon);
        feedbackIcon       = (ImageView)rootView    .findViewById(R.id.feedback_icon);
        footerText         = (TextView)rootView     .findViewById(R.id.footer_text);
        
        TextView myDataRow = (TextView)rootView     .findViewById(R.id.my_data_manager_title);
        TextView replayIntro = (TextView)rootView     .findViewById(R.id.text_replay_intro);
        TextView rateApp = (TextView)rootView .findViewById(R.id.text_rate_app);
        TextView sendFeedback = (TextView)rootView .findViewById(R.id.text_send_feedback);
        
        // The labels are uppercased in code rather than in the string resources.
        myDataRow.setText(myDataRow.getText().toString().toUpperCase());
        replayIntro.setText(replayIntro.getText().toString().toUpperCase());
        rateApp.setText(rateApp.getText().toString().toUpperCase());
        sendFeedback.setText(sendFeedback.getText().toString().toUpperCase());
        
        int iconTint = this.getThemeColor(R.attr.about_icon_color);
        
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        // The current calendar year is substituted at runtime, so the footer follows the device
        // clock.
        footerText.setText(String.format(this.resources.getString(R.string.VelnovelCopyrightYear), String.valueOf(year)));
        aboutIcon.setColorFilter(iconTint);
        rateIcon.setColorFilter(iconTint);
        feedbackIcon.setColorFilter(iconTint);
            
        try
        {
            // Reads this app's own package info; a flags value of 0 requests no extra details
            // beyond the basics, which include the version name.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            versionName = "4.0.0";
        }
        
        versionText.setText(String.format(resources.getString(R.string.VersionCaption), versionName));
        
        // Shows the caption with an empty identifier until showBuildInfo supplies the real one.
        buildText.setText(String.format(this.resources.getString(R.string.BuildIdentifier), ""));
        
        replayIntroRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guards against a click delivered after the fragment has been detached, when
                // getActivity would return null.
                if(isAdded())
                {   
                    Intent intent = new Intent(getActivity(), LauncherActivity.class);

                    // CLEAR_TOP removes any activities above an existing LauncherActivity
                    // instance, and NEW_TASK lets the launch run as a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    // Mark the launch as coming from the about screen and reset the summary dialog state
                    final SharedPreferences preferences = getActivity().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    
                    editor.putBoolean("display_from_about", true);
                    editor.putBoolean("summary_dialog_viewed", false);
                    // commit is synchronous, so both flags are on disk before the activity is
                    // finished and the launcher starts.
                    editor.commit();
                    
                    // Finish the hosting activity before relaunching
                    getActivity().finish();
                    
                    // The intent was built before finish, and finish only schedules the teardown,
                    // so the fragment is still attached for this call.
                    startActivity(intent);
                }
            }
        });
        
        rateAppRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Uri uri;
                if (useMarketUrl)
                {
                    // A market: URI is handled by an installed store app, and the package name
                    // selects this app's listing.
                    uri = Uri.parse("market://details?id=" + view.getContext().getPackageName());
                }
                else
                {
                    uri = Uri.parse("market://details?id=" + view.getContext().getPackageName());
                }
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    AboutFragment.this.startActivity(goToMarket); // try opening the android market
                }
                catch (final ActivityNotFoundException e)
                {
                    // When no app handles the market scheme, the fallback opens the same listing
                    // over http in whatever app can view web pages.
                    AboutFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, // else open link online
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + view.getContext().getPackageName())));
                }
            }
        });
        
        sendFeedbackRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The body starts with two blank lines for the user's own text, followed by the
                // device model, the Android release and the version name resolved above.
                String message = "\n\n" + "Device: " + Build.MODEL + "\n" + "Android: " + Build.VERSION.RELEASE + "\n" + "MDM Version: " + versionName + "";
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // The address, subject and body are each encoded with Uri.encode, so spaces and
                // newlines survive in the mailto query. ACTION_SENDTO with a mailto URI limits the
                // handlers to email apps.
                emailIntent.setData(Uri.parse("mailto:" + Uri.encode("feedback@vendor.example") + "?"
                        + "subject=" + Uri.encode(getResources().getString(R.string.Feedback_Subject_Android)) + "&" + "body=" + Uri.encode(message)));
                AboutFragment.this.startActivity(Intent.createChooser(emailIntent, "Send Feedback:"));
            }
        });
        
        // The LinkToExternalSite format wraps each label, and the same label string is later
        // compiled as the pattern that Linkify matches.
        helpCenterText.setText(String.format(resources.getString(R.string.LinkToExternalSite), resources.getString(R.string.HelpCenter)));
        privacyPolicyText.setText(String.format(resources.getString(R.string.LinkToExternalSite), resources.getString(R.string.PrivacyPolicy)));
        
        // The filter ignores the matched text and always returns a fixed target, so the link
        // destination does not depend on the label's wording.
        Linkify.TransformFilter faqHyperlinkFilter = new Linkify.TransformFilter()
        {
            public final String transformUrl(final Matcher match, final String url)
            {
                return "http://www.vendor.example/faq/#AA1";
            }
        };
        
        Linkify.TransformFilter privacyPolicyHyperlinkFilter = new Linkify.TransformFilter()
        {
            public final String transformUrl(final Matcher match, final String url)
            {
                return "http://www.vendor.example/privacy-policy/";
            }
        };
        
        // The localized label text is compiled directly as a regular expression, so it matches the
        // label inserted into the text views above.
        Pattern privacyPolicyPattern = Pattern.compile(this.getResources().getString(R.string.PrivacyPolicy));
        Pattern MDMTermsofUsePattern = Pattern.compile(this.getResources().getString(R.string.HelpCenter));
        
        // With a null match filter, every match of the label in the view becomes a link whose URL
        // comes from the transform filter.
        Linkify.addLinks(helpCenterText, MDMTermsofUsePattern, "http://www.vendor.example/faq/#AA1", null, faqHyperlinkFilter);
        Linkify.addLinks(privacyPolicyText, privacyPolicyPattern, "http://www.vendor.example/privacy-policy/", null, privacyPolicyHyperlinkFilter);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }
    
    /**
     * Must run after onViewCreated, because buildText, resources and rootView are all assigned
     * there. It replaces the empty identifier and reveals the whole screen.
     */
    public final void showBuildInfo(String buildIdentifier)
    {
        buildText.setText(String.format(this.resources.getString(R.string.BuildIdentifier), buildIdentifier));
        rootView.setVisibility(View.VISIBLE);
    }
}
