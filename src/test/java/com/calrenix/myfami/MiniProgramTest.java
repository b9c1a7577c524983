/*
 * Robolectric tests of the mini-program plumbing. They check that launching the app registers the
 * location and pay modules and the statistics class with JBUniMini, and that the plug-in's own
 * activity shows a layout. They also check that UniLocationModule reports whether location is on,
 * opens the location settings, and answers coordinate requests according to the permission result.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.calrenix.myfami.uni.GAnalytics;
import com.calrenix.myfami.uni.UniLocationModule;
import com.calrenix.myfami.uni.UniPayModule;
import com.dorriza.unimini.JBUniMini;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The mini-program set-up of the application, its location module and the plug-in's own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniProgramTest {

    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    @Test
    public void applicationRegistersItsModulesAndStatistics() throws Exception {
        AppHost.launch(null);
        assertTrue(JBUniMini.modules.contains(UniLocationModule.class));
        assertTrue(JBUniMini.modules.contains(UniPayModule.class));
        assertEquals(GAnalytics.class, JBUniMini.statistics);
        // the plug-in's own screen shows its layout
        assertEquals(1, ((android.view.ViewGroup) Robolectric.buildActivity(DorrizaActivity.class).setup().get().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void locationModuleAsksAndAnswers() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        UniLocationModule module = new UniLocationModule();
        // The module is given an SDK instance built on the activity before any of its calls.
        module.mWXSDKInstance = new UniSDKInstance(main);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        // The answer follows the shadow location manager's enabled flag, which is set both ways.
        assertFalse(module.isOpenLocationService());
        shadowOf(lm).setLocationEnabled(true);
        assertTrue(module.isOpenLocationService());
        module.toLocationSettingPage();
        // The settings page is opened with the system location-source settings action.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        // no permission: it asks; refused: the page gets nothing
        AtomicReference<Object> answer = new AtomicReference<Object>("none");
        module.getCoordinates(answer::set);
        // Without permission, getCoordinates asks for it with request code 100.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // With both permissions denied, the callback receives null.
        module.onRequestPermissionsResult(100, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(answer.get());
        // granted, with a fix: the page gets its coordinates
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(25.033);
        here.setLongitude(121.565);
        // A last known location on the passive provider is the fix the module answers with once
        // permission is granted.
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        module.getCoordinates(answer::set);
        // The answer is a map with lat and lng doubles, compared within 0.0001.
        assertEquals(25.033, (Double) ((Map<?, ?>) answer.get()).get("lat"), 0.0001);
        assertEquals(121.565, (Double) ((Map<?, ?>) answer.get()).get("lng"), 0.0001);
    }
}
