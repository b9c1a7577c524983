/*
 * Robolectric tests of app start, run against the stub server that AppHost provides. Counting hits
 * on /config/00001 before and after each launch shows whether the menu config was downloaded or
 * reused. After every test, the list of crashes AppHost recorded must be empty.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import stubserver.StubServer;
import tw.com.belnonex.util.Util;

/**
 * The start: launcher, config download, home tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Polls the text of the whole window for up to 20 seconds, so it passes as soon as the home
     * tab has rendered the given text and fails only when the wait runs out.
     */
    private static boolean homeShows(MyFamiActivity main, String text) {
        return AppHost.waitFor(() -> AppHost.screenText(main.getWindow().getDecorView()).contains(text), 20000);
    }

    @After
    public void noCrash() {
        // Runs after each test, including ones that passed. The recorded crashes become the
        // failure message, so a failure shows what went wrong.
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    @Test
    public void launcherDownloadsConfigsAndShowsHome() throws Exception {
        StubServer server = AppHost.server();
        // The count is taken before launching and compared as before + 1, so hits from earlier
        // launches don't affect the check.
        int before = server.hits("/config/00001");
        MyFamiActivity main = AppHost.launch(null);
        assertTrue(homeShows(main, "洗衣服務"));
        assertEquals(before + 1, server.hits("/config/00001"));
        assertTrue(AppHost.screenText(main.getWindow().getDecorView()).contains("繳費儲值"));

        // unchanged checksums: nothing is downloaded again, the stored menus still show
        MyFamiActivity again = AppHost.launch(null);
        assertTrue(homeShows(again, "洗衣服務"));
        assertEquals(before + 1, server.hits("/config/00001"));
    }

    @Test
    public void brokenConfigIsDeletedAndHomeStillShows() throws Exception {
        AppHost.launch(null);
        // the stored menus get damaged; the checksum still matches, so the launcher keeps them
        Util.saveFile("00001", new ByteArrayInputStream("not a menu".getBytes()));
        // The relaunch finds the damaged file and still reaches the home tab, which shows "首頁".
        MyFamiActivity main = AppHost.launch(null);
        assertTrue(homeShows(main, "首頁"));
        // The unreadable menu file is removed rather than kept on disk.
        assertFalse(Util.fileExsit("00001"));
    }
}
