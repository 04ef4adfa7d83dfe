/*
 * Drives the plugin's device actions through Phone and checks them against Robolectric shadows.
 * The actions are reordering MainActivity to the front, taking and releasing wake and Wi-Fi locks,
 * switching Bluetooth, and playing or stopping the notification sound. exec returns callback ids,
 * so a test can read results that arrive later, after broadcasts or elapsed time. Before each
 * test, RosPlugin.notificationSoundAllowedAt is reset so no earlier hold delays the sound. Every
 * MediaPlayer shadow is collected in creation order so assertions can index them.
 */
package com.solroria.ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Filled by the create listener, with one entry per MediaPlayer the plugin makes, in order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void noBellPlaying() {
        // Zero lies in the past on the uptime clock, so playback may start at once.
        RosPlugin.notificationSoundAllowedAt = 0;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void bringToForegroundReordersMainActivityToTheFront() throws Exception {
        Phone phone = new Phone();

        phone.exec("bringToForeground", "[]");

        // The last started activity is the one bringToForeground asked for.
        Intent intent = phone.activitiesStarted.get(phone.activitiesStarted.size() - 1);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
    }

    @Test
    public void locksAreTakenOnceAndReleased() throws Exception {
        Phone phone = new Phone();
        WifiManager wifi = phone.app.getSystemService(WifiManager.class);

        assertEquals("OK OK", phone.call("acquireLocks", "[]"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // A second acquire while the locks are held must not take them again: the same wake lock
        // is held once, and only one Wi-Fi lock is active.
        assertEquals("OK OK", phone.call("acquireLocks", "[]"));

        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        assertEquals("OK OK", phone.call("releaseLocks", "[]"));
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void bluetoothAnswersAtOnceOrAfterTheAdapterReportsTheState() throws Exception {
        Phone phone = new Phone();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // With the adapter already on, enabling answers at once.
        assertEquals("OK OK", phone.call("enableBluetoothImmediately", "[]"));

        // The adapter still reports on, so disabling must wait: TURNING_OFF does not answer, only
        // STATE_OFF does.
        String disable = phone.exec("disableBluetoothImmediately", "[]");
        assertTrue(phone.results(disable).isEmpty());
        phone.broadcast(stateChanged(BluetoothAdapter.STATE_TURNING_OFF));
        assertTrue(phone.results(disable).isEmpty());
        phone.broadcast(stateChanged(BluetoothAdapter.STATE_OFF));
        assertEquals(List.of("OK OK"), phone.results(disable));

        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("OK OK", phone.call("disableBluetoothImmediately", "[]"));
        String enable = phone.exec("enableBluetoothImmediately", "[]");
        assertTrue(phone.results(enable).isEmpty());
        phone.broadcast(stateChanged(BluetoothAdapter.STATE_ON));
        // The repeated STATE_ON must not answer the same callback a second time.
        phone.broadcast(stateChanged(BluetoothAdapter.STATE_ON));
        assertEquals(List.of("OK OK"), phone.results(enable));
    }

    @Test
    public void oneShotSoundAnswersAtCompletionAndLoopingAtStartUntilStopped() throws Exception {
        Phone phone = new Phone();

        String once = phone.exec("playNotification", "[\"ros_bell\", false]");
        // A one-shot play answers when playback completes. BELL_MS in Phone makes the shadow
        // player's sound 400 ms long, so after 500 ms exactly one OK is there.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(phone.results(once).isEmpty());
        phone.waitFor(500);
        assertEquals(List.of("OK OK"), phone.results(once));

        // A looping play answers as soon as it starts and keeps playing past the 400 ms length
        // until stop ends the player.
        assertEquals("OK OK", phone.call("playNotification", "[\"ros_bell\", true]"));
        phone.waitFor(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals("OK OK", phone.call("stopNotification", "[]"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        // An unknown sound fails with FileNotFoundException and its player ends in END; a later
        // play still works on a fresh player.
        assertTrue(phone.call("playNotification", "[\"no_such_sound\", false]").startsWith("ERROR java.io.FileNotFoundException"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
        assertEquals("OK OK", phone.call("playNotification", "[\"ros_bell\", true]"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(3).getState());
    }

    @Test
    public void soundWaitsForTheBellAndStopCancelsTheWaitingPlay() throws Exception {
        Phone phone = new Phone();
        // Puts the earliest allowed start 1000 ms ahead, the kind of hold a push sets.
        RosPlugin.notificationSoundAllowedAt = SystemClock.uptimeMillis() + 1000;

        String cancelled = phone.exec("playNotification", "[\"ros_bell\", true]");
        // Stopping during the wait cancels the play: no player is ever created and the waiting
        // callback never answers.
        assertEquals("OK OK", phone.call("stopNotification", "[]"));
        phone.waitFor(1200);
        assertTrue(players.isEmpty());
        assertTrue(phone.results(cancelled).isEmpty());

        RosPlugin.notificationSoundAllowedAt = SystemClock.uptimeMillis() + 1000;
        String delayed = phone.exec("playNotification", "[\"ros_bell\", true]");
        // At 500 ms the wait is still running; by 1200 ms the 1000 ms hold has passed, so the
        // looping play starts and answers.
        phone.waitFor(500);
        assertTrue(players.isEmpty());
        phone.waitFor(700);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(List.of("OK OK"), phone.results(delayed));
    }

    private static Intent stateChanged(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }
}
