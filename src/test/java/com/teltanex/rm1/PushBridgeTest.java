/*
 * Checks that PushBridge hands tags and an alias to PushManager, by reading the "PushManager" log,
 * and checks how getInstance and isQuit set the static ISQUIT flag. Each test runs MainActivity
 * and initPush first, so the log opens with the service-started line, and a count of 1 means
 * nothing else arrived.
 */
package com.teltanex.rm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
    PushBridge bridge;

    @Before
    public void startGameAndPush() {
        Robolectric.buildActivity(MainActivity.class).setup();
        bridge = PushBridge.getInstance();
        bridge.initPush("PushListener", "OnPush");
    }

    List<String> serviceGot() {
        return Waits.logged("PushManager");
    }

    @Test
    public void tagsAndAliasReachThePushService() {
        // Tags are comma-separated without spaces, and non-ASCII text is kept as given.
        bridge.setTags("PushListener", "OnTags", "vip,level_10,服务器1");
        bridge.setAlias("PushListener", "OnAlias", "player_42");

        assertEquals("PushListener", PushBridge.gameObjectName);
        List<String> got = serviceGot();
        assertTrue(got.get(0).startsWith("service started"));
        assertEquals("tags set: [vip, level_10, 服务器1]", got.get(1));
        assertEquals("alias bound: player_42", got.get(2));
    }

    @Test
    public void invalidOrEmptyTagsSendNothing() {
        // A space after the comma, an empty string and null are each refused, leaving only the
        // start line.
        bridge.setTags("PushListener", "OnTags", "vip, level_10");
        bridge.setTags("PushListener", "OnTags", "");
        bridge.setTags("PushListener", "OnTags", null);
        assertEquals(1, serviceGot().size());
    }

    @Test
    public void invalidAliasIsNotBound() {
        // The space and '!' get the alias refused, and PushBridge logs nothing about it.
        bridge.setAlias("PushListener", "OnAlias", "player 42!");
        assertEquals(1, serviceGot().size());
        assertTrue(Waits.logged("PushBridge").isEmpty());
    }

    @Test
    public void getInstanceClearsQuitAndIsQuitSetsIt() {
        // isQuit sets ISQUIT, and getInstance clears it and returns the same instance.
        bridge.isQuit();
        assertTrue(PushBridge.ISQUIT);
        assertEquals(bridge, PushBridge.getInstance());
        assertFalse(PushBridge.ISQUIT);
    }
}
