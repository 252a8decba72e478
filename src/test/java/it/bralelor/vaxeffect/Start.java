package it.bralelor.vaxeffect;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.UUID;

/**
 * The start: runs the app in its host, Robolectric. It does the push service's part once (a token
 * for MessagingService), launches MainActivity, lets tapTimer pass and prints what the splash shows;
 * then taps on through the welcome and the consent to the questionnaire, whose work places come from
 * the study server, printing each screen. Not part of the test run: see README.
 */
public class Start extends Percorso {

    @Test
    public void start() {
        Robolectric.buildService(MessagingService.class).create().get().onNewToken(UUID.randomUUID().toString());
        avvia();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(main.getResources().getInteger(R.integer.tapTimer)));
        stampa("splash", main.getWindow().getDecorView());
        toccaSplash();
        stampa("benvenuto", main.getWindow().getDecorView());
        tocca(main, R.id.invia_button);
        InformativaActivity informativa = figlio(InformativaActivity.class);
        stampa("informativa", informativa.getWindow().getDecorView());
        tocca(informativa, R.id.checkbox_privacy);
        tocca(informativa, R.id.checkbox_minori);
        tocca(informativa, R.id.bottomInvia);
        ritorna(informativa);
        stampa("questionario", figlio(QuestionarioActivity.class).getWindow().getDecorView());
    }

    private static void stampa(String schermata, View v) {
        if (schermata != null)
            System.out.println("== " + schermata);
        if (v instanceof TextView && v.isShown())
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                stampa(null, ((ViewGroup) v).getChildAt(i));
    }
}
