/*
 * Checks the splash: the version text, the tap hint that appears after tapTimer, the welcome
 * screen that follows, and the update check made on create and resume.
 */
package it.bralelor.vaxeffect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class SplashTest extends Percorso {

    @Test
    public void splashShowsVersionThenTapAndLeadsToWelcome() {
        avvia();
        assertEquals("Versione: 2.0 (14)", testo(main, R.id.version));
        View tap = main.findViewById(R.id.tap);
        assertEquals(View.INVISIBLE, tap.getVisibility());
        // The tap hint stays invisible until tapTimer milliseconds pass on the main looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(main.getResources().getInteger(R.integer.tapTimer)));
        assertEquals(View.VISIBLE, tap.getVisibility());

        toccaSplash();
        assertEquals(s(R.string.benvenuto_1), testo(main, R.id.text_benvenuto_1));
    }

    private static long richiesteDiAggiornamento() {
        return ShadowLog.getLogsForTag("PlayCore").stream().filter(l -> l.msg.contains("AppUpdateService")).count();
    }

    /** The store isn't here: each request for the update info ends in the library's own error log. */
    @Test
    public void updateIsAskedOfThePlayStoreOnCreateAndOnResume() {
        avvia();
        // setup runs both create and resume, hence two requests; one more pause and resume adds
        // one more.
        assertEquals(2, richiesteDiAggiornamento());
        controller.pause().resume();
        assertEquals(3, richiesteDiAggiornamento());

        // A cancelled update result leaves the activity running.
        main.onActivityResult(MainActivity.StartActivityForResult.APP_UPDATE_REQUEST_CODE.ordinal(), Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
    }
}
