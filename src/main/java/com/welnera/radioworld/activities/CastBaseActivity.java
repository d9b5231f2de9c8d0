package com.welnera.radioworld.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.welnera.radioworld.R;

/**
 * Media screen with the Cast button: it takes the shared CastContext and puts the media-route
 * button into the options menu. Fragment menus are merged after it as usual.
 */
public class CastBaseActivity extends MediaBaseActivity {

    private CastContext mCastContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mCastContext = CastContext.getSharedInstance(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mCastContext != null) {
            getMenuInflater().inflate(R.menu.cast_route_screens_menu, menu);
            try {
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.screens_media_route_menu_item);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return true;
    }
}
