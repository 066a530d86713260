/*
 * Each test starts its own handset, because destroying the MIDlet leaves no menu for a later test.
 * waitForDestroyed polls until the emulator's current MIDlet is no longer the one the handset
 * started.
 */
package aquarium;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 16: the menu's and the viewer's "Выход" destroy the MIDlet. */
public class ExitTest {

    static void waitForDestroyed(final Handset phone) throws Exception {
        Handset.until("destroyed", new Handset.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        });
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void menuExitDestroysTheMidlet() throws Exception {
        Handset phone = new Handset();
        phone.select(phone.menu, "Выход");
        waitForDestroyed(phone);
    }

    @Test
    public void viewerExitDestroysTheMidlet() throws Exception {
        Handset phone = new Handset();
        // The viewer is reached from a new aquarium's editor.
        phone.fire(phone.newAquarium(), "Посмотреть");
        phone.fire(phone.waitFor("AquariumScreen"), "Выход");
        waitForDestroyed(phone);
    }
}
