package com.selnetor.beepbeep;

import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Each test gets the server stand-in and an installed app, as AppStart gives them. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startHost() throws Exception {
        server = AppStart.startServer();
        AppStart.installApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static PreferencesWrapper prefs() {
        return new PreferencesWrapper(RuntimeEnvironment.getApplication());
    }

    /** AppStart's start, which must end with the alerts shown. */
    protected static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> controller = AppStart.startMain();
        assertFalse(ids(controller.get(), R.id.fragmentAlerts).isEmpty());
        return controller;
    }

    /** The ids of the incidents that a list shows, in order. */
    protected static List<Integer> ids(MainActivity main, int fragmentId) {
        ListView list = (ListView) AppStart.fragment(main, fragmentId).getView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Incident) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }
}
