package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.fragment.WelcomeFragment;
import com.velnovel.android.mdm.client.common.interfaces.WelcomeListener;
import com.wifidata.view.R;

/**
 * The first-run screen: the terms of use and privacy policy, and "Let's get started", which tells
 * the engine that the terms are accepted and goes on to Summary.
 */
public class WelcomeActivity extends DrawerActivity implements WelcomeListener {
    private WelcomeFragment welcomeFragment;

    public WelcomeActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        welcomeFragment = new WelcomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, welcomeFragment).commit();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The animation starts after every resume, not only on the first start.
        welcomeFragment.startAnimation();
    }

    @Override
    protected final boolean shouldRefresh() {
        return false;
    }

    @Override
    protected final ValueObject createDataRequest() {
        return null;
    }

    @Override
    protected final void loadData() {
        setLoading(false);
    }

    /**
     * "Let's get started": the engine stores the acceptance (its handler 45), and the intro ends
     */
    @Override
    public void onCancel() {
        welcomeFragment.showLoading();

        Intent terms = new Intent("com.velnovel.android.mdm.TERMS_OF_USE");
        terms.putExtra("accepted", true);
        sendBroadcast(terms);

        // The replay flag is cleared so the launcher routes past Welcome from now on. commit
        // writes synchronously, so the launcher reads the cleared value.
        getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit().putBoolean("display_from_about", false).commit();
        navigateTo(Screen.Summary);
        // Finishing keeps Welcome off the back stack, so Back from Summary does not return to it.
        finish();
    }
}
