/*
 * Checks where ServerPrefs gets its auth, samples and lab URLs for each stored choice of platform
 * and server type. Tests set the choice through a ServerPrefs instance, or write a base straight
 * into server.prefs, and then call the static getters. Those getters see each change made earlier
 * in the same test.
 */
package com.jalvotec.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * The base URLs come from the string resource "<platform>_auth_<type>" (or "_samples_") unless a
 * base is stored in server.prefs; the lab URL is the samples base with "api" turned into "lab".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the common layer alone, without the app's Application
public class ServerPrefsTest {

    private Context context;
    private ServerPrefs prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new ServerPrefs(context);
    }

    private String resource(String name) {
        // getIdentifier returns 0 for an unknown name. Turning that into null lets the assertion
        // name the missing resource instead of the lookup throwing.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        String value = id == 0 ? null : context.getString(id);
        assertNotNull("string resource " + name, value);
        return value;
    }

    private void storeBase(String key, String value) {
        // commit writes synchronously, so the static getters called right after see the value.
        context.getSharedPreferences("server.prefs", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void nothingChosen_usesDefaultProduction() {
        assertEquals(resource("Default_auth_production"), ServerPrefs.getAuthServer(context));
        assertEquals(resource("Default_samples_production"), ServerPrefs.getSamplesServer(context));
    }

    @Test
    public void chosenPlatformAndType_pickTheirUrls() {
        prefs.setCloudPlatform(ServerPrefs.CloudPlatfrom.GOOGLE_CLOUD);
        prefs.setServerType("staging");

        assertEquals(resource("Google_auth_staging"), ServerPrefs.getAuthServer(context));
        assertEquals(resource("Google_samples_staging"), ServerPrefs.getSamplesServer(context));
    }

    @Test
    public void unknownPlatform_fallsBackToDefaultProduction_andStoresIt() {
        // The unknown name is replaced by Default and the type by production, and both are stored,
        // so later reads no longer see Nowhere.
        prefs.setCloudPlatform("Nowhere");

        assertEquals(resource("Default_auth_production"), ServerPrefs.getAuthServer(context));
        assertEquals("Default", prefs.getCloudPlatform());
        assertEquals("production", prefs.getServerType());
    }

    @Test
    public void storedBase_winsOverTheChoice() {
        prefs.setCloudPlatform(ServerPrefs.CloudPlatfrom.AMAZON_US_CLOUD);
        // Both bases are stored, so neither getter falls back to the chosen platform's resources.
        storeBase(ServerPrefs.Keys.AUTH_SERVER_BASE, "http://auth.cloud.test/oauth");
        storeBase(ServerPrefs.Keys.SAMPLES_SERVER_BASE, "http://api.cloud.test");

        assertEquals("http://auth.cloud.test/oauth", ServerPrefs.getAuthServer(context));
        assertEquals("http://api.cloud.test", ServerPrefs.getSamplesServer(context));
    }

    @Test
    public void storedNullText_countsAsNoBase() {
        // The literal text null counts as a missing base, so the resource default applies.
        storeBase(ServerPrefs.Keys.AUTH_SERVER_BASE, "null");

        assertEquals(resource("Default_auth_production"), ServerPrefs.getAuthServer(context));
    }

    @Test
    public void labUrl_isTheSamplesBaseWithApiTurnedToLab() {
        // String.replace turns every api in the base into lab, so a host beginning with api.
        // becomes one beginning with lab.
        assertEquals(resource("Default_samples_production").replace("api", "lab"), ServerPrefs.getLabUrl(context));

        storeBase(ServerPrefs.Keys.SAMPLES_SERVER_BASE, "http://api.cloud.test");
        assertEquals("http://lab.cloud.test", ServerPrefs.getLabUrl(context));
    }
}
