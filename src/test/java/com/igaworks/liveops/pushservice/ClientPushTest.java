package com.igaworks.liveops.pushservice;

import static com.igaworks.liveops.TestApp.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;

import com.igaworks.liveops.IgawLiveOps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientPushTest {

	@Test
	public void normalClientPushIsShownWhenDue() {
		Context ctx = start();
		IgawLiveOps.setNormalClientPushEvent(ctx, 60, "Come back!", 7, false);
		fireAlarms();
		Notification n = notifications().get(0);
		assertEquals("Come back!", text(n, Notification.EXTRA_TEXT));
		assertEquals("LiveOps", text(n, Notification.EXTRA_TITLE));
	}
}
