/*
 * Drives the game through Host and inspects its SoundPlayer's private fields (players,
 * playingSound, queue, queueSize, lastLooped, masterVolume) to check music, the sound queue and
 * vibration. The small readers below all go through sound(), so each assertion sees the live field
 * values at that moment. Each test starts from the menu, and stop() ends the game afterwards. The
 * vibration test swaps in a counting Device proxy and restores the real device in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Music and effects through the game's SoundPlayer and the host's players, and vibration. */
public class SoundTest {
    @After
    public void stop() {
        Host.stopGame();
    }

    /**
     * Reads a named field of the SoundPlayer instance held in the game's soundPlayer field.
     */
    static Object sound(String field) {
        return Host.field(SoundPlayer.class, Host.get("soundPlayer"), field);
    }

    static Player player(int slot) {
        return ((Player[]) sound("players"))[slot];
    }

    /**
     * Slot 0 is the slot every test here uses for music and effects.
     */
    static int playing(int slot) {
        return ((byte[]) sound("playingSound"))[slot];
    }

    /**
     * queueSize holds the index of the last queued entry, with -1 meaning empty, so adding 1 gives
     * the count; for example, -1 gives 0.
     */
    static int queued() {
        return (Byte) sound("queueSize") + 1;
    }

    @Test
    public void theMenuTuneLoopsOnceAndTheSettingsFollowTheSoundSwitchAndVolume() {
        Host.startToMenu("memory");
        Host.waitFor("the menu tune", () -> playing(0) == 2 && player(0).getState() == Player.STARTED, 3000);
        assertEquals((byte) 2, sound("lastLooped"));
        Player tune = player(0);
        Host.keys(Host.DOWN, 3);
        Host.key(Host.FIRE); // help
        Host.waitScreen(3, 2000);
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(2, 2000);
        // The same Player object is still playing, so leaving the help screen neither rebuilt nor
        // restarted the tune.
        assertSame("back on the menu the tune plays on", tune, player(0));
        assertEquals(Player.STARTED, tune.getState());
        assertEquals(0, queued());

        Host.key(Host.UP);
        Host.key(Host.FIRE); // settings
        Host.waitScreen(14, 2000);
        Host.key(Host.DOWN);
        // The volume level is stored times ten, so level 7 reads back as 70. While sound is on,
        // the change also plays sound 6 as a preview.
        Host.key(Host.RIGHT); // volume 7
        Host.waitFor("the preview", () -> playing(0) == 6 && player(0).getState() == Player.STARTED, 2000);
        assertEquals((byte) 70, sound("masterVolume"));
        Host.key(Host.UP);
        Host.key(Host.FIRE); // sound off
        assertEquals(false, Host.get("soundOn"));
        assertNotEquals(Player.STARTED, player(0).getState());
        Host.key(Host.DOWN);
        // With sound off, the step to 80 changes the volume but queues no preview.
        Host.key(Host.RIGHT); // volume 8, no preview
        assertEquals((byte) 80, sound("masterVolume"));
        assertEquals(0, queued());
        assertNotEquals(Player.STARTED, player(0).getState());
    }

    @Test
    public void theQueueKeepsItsRulesAndSendKeyFollowsTheSoundSetting() {
        Host.startToMenu("memory");
        // The game is stopped so that only the tick() calls below move the queue.
        Host.stopGame();
        SoundPlayer sound = (SoundPlayer) Host.get("soundPlayer");
        sound.stopAll();
        // Six bytes go into five slots, so 12 lands in the last slot and 13 then replaces it.
        for (byte b = 8; b <= 13; b++)
            sound.enqueue(b);
        assertArrayEquals("a full queue overwrites its last slot", new byte[] {8, 9, 10, 11, 13},
                (byte[]) sound("queue"));
        sound.stopAll();
        assertArrayEquals(new byte[] {-1, -1, -1, -1, -1}, (byte[]) sound("queue"));
        assertEquals(0, queued());

        sound.enqueue((byte) 2);
        sound.tick();
        assertEquals(Player.STARTED, player(0).getState());
        sound.enqueueIfIdle((byte) 2);
        assertEquals("a playing tune is not queued again", 0, queued());
        // Adding 64 to a sound number is a stop command for that sound.
        sound.enqueue((byte) (64 + 2));
        sound.tick();
        assertEquals("64 + n stops sound n", Player.PREFETCHED, player(0).getState());
        sound.enqueueIfIdle((byte) 2);
        assertEquals(1, queued());
        sound.tick();
        assertEquals(Player.STARTED, player(0).getState());
        // The 9 queued after the stop-all command is dropped along with it, so the queue ends
        // empty.
        sound.enqueue((byte) 63);
        sound.enqueue((byte) 9);
        sound.tick();
        assertEquals("63 stops everything", Player.PREFETCHED, player(0).getState());
        assertEquals(0, queued());
        assertEquals((byte) -1, sound("lastLooped"));

        Host.set("soundOn", false);
        // playSound checks the soundOn flag first, so nothing is queued while it is false.
        Host.call("playSound", 4, 1);
        assertEquals(0, queued());
        Host.set("soundOn", true);
        Host.call("playSound", 4, 1);
        assertArrayEquals(new byte[] {4, -1, -1, -1, -1}, (byte[]) sound("queue"));
    }

    @Test
    public void vibrationRunsWhenSwitchedOnAndOnceForALostLife() {
        Host.startToMenu("memory");
        int[] calls = {0};
        Device device = DeviceFactory.getDevice();
        // The proxy counts vibrate calls and forwards every call to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate"))
                        calls[0]++;
                    return method.invoke(device, args);
                }));
        try {
            Host.keys(Host.DOWN, 2);
            Host.key(Host.FIRE);
            Host.waitScreen(14, 2000);
            Host.keys(Host.DOWN, 2);
            Host.key(Host.FIRE); // vibration off
            assertEquals(0, calls[0]);
            Host.key(Host.FIRE); // on
            // Switching vibration on gives one vibrate call as feedback, while switching it off
            // gives none.
            assertEquals(1, calls[0]);
            Host.key(Host.SOFT_RIGHT);
            Host.waitScreen(2, 5000);
            Host.keys(Host.UP, 2);
            Host.startTour();
            Host.waitFor("the stage tune", () -> playing(0) == 0, 3000);
            short[] me = Host.objects()[0];
            // Adds a sprite of kind 5 at the first object's position, offset by 8 on the second
            // coordinate, so that a life is lost.
            Host.call("addSprite", (int) me[1], me[2] + 8, 5);
            Host.waitFor("a lost life", () -> Host.state()[21] == 1, 10000);
            Host.waitFor("the death sound", () -> playing(0) == 5, 5000);
            Host.sleep(1000);
            // One call from the settings switch plus one for the lost life, checked after a pause
            // so that any repeat would also be counted.
            assertEquals(2, calls[0]);
        } finally {
            DeviceFactory.setDevice(device);
        }
    }
}
