package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nordetor.mjxxyytbx.application.MainApp;

import host.AppHost;

public class ShellTest extends AppTestBase {
    @Test
    public void startsFromLauncherToHomeWithTheBooksGrid() {
        MainActivity main = start(12);
        assertEquals("HOME", main.currentFragment.pageName);
        System.out.println(AppHost.texts());
        assertTrue(AppHost.texts().contains(MainApp.currentBook.bookName));
    }
}
