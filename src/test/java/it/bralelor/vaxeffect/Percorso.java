package it.bralelor.vaxeffect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a participant would, from MainActivity, against the study server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Percorso {

    final Context app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    ActivityController<? extends Activity> figlioController;
    MainActivity main;
    private Intent richiesta;

    String s(int id) {
        return app.getString(id);
    }

    void scrivi(int file, String testo) {
        MainActivity.ScriviFile(app, s(file), testo);
    }

    List<String> leggi(int file) {
        return MainActivity.LeggiFile(app, s(file));
    }

    String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    void attendi(BooleanSupplier condizione) {
        for (int i = 0; !condizione.getAsBoolean(); i++) {
            assertTrue("attesa scaduta", i < 1000);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    void avvia() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    void toccaSplash() {
        ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /** The activity that MainActivity started for a result, created and resumed. */
    <T extends Activity> T figlio(Class<T> classe) {
        attendi(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult avviata = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(classe.getName(), avviata.intent.getComponent().getClassName());
        richiesta = avviata.intent;
        controller.pause();
        ActivityController<T> avviato = Robolectric.buildActivity(classe, richiesta).setup();
        figlioController = avviato;
        return avviato.get();
    }

    /** Starts MainActivity, taps the splash and the button of the screen that follows. */
    <T extends Activity> T apri(Class<T> classe) {
        avvia();
        toccaSplash();
        tocca(main, R.id.invia_button);
        return figlio(classe);
    }

    /** Waits for the child to finish and hands its result back to MainActivity. */
    int ritorna(Activity figlio) {
        attendi(figlio::isFinishing);
        int risultato = shadowOf(figlio).getResultCode();
        shadowOf(main).receiveResult(richiesta, risultato, null);
        controller.resume();
        return risultato;
    }

    /** The message of the dialog shown last, or null. */
    String dialogo() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Checks the given answer (for Sì/No groups 0 Sì, 1 No) of each group. */
    void rispondi(Activity a, int risposta, int... gruppi) {
        for (int gruppo : gruppi)
            ((RadioGroup) a.findViewById(gruppo)).getChildAt(risposta).performClick();
    }

    /** Picks a date in the picker that the field opens, days before today. */
    void scegliData(AppCompatActivity a, int campo, int giorniFa) {
        a.findViewById(campo).performClick();
        shadowOf(getMainLooper()).idle();
        MainActivity.DatePickerFragment picker = (MainActivity.DatePickerFragment)
                a.getSupportFragmentManager().findFragmentByTag("datePicker");
        LocalDate data = LocalDate.now().minusDays(giorniFa);
        picker.onDateSet(null, data.getYear(), data.getMonthValue() - 1, data.getDayOfMonth());
        picker.dismiss();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * On a vaccination form: a next date equal to the administration date is refused; the next
     * date is then left out again.
     */
    void prossimaUgualeRifiutata(AppCompatActivity a, int giorniFa) {
        scegliData(a, R.id.vaccino_data_somministrazione, giorniFa);
        tocca(a, R.id.vaccino_data_prossima_somministrazione_checkbox);
        scegliData(a, R.id.vaccino_data_prossima_somministrazione, giorniFa);
        tocca(a, R.id.invia_button);
        assertEquals(s(R.string.data_prossima_somministrazione_errata), dialogo());
        assertTrue(a.findViewById(R.id.invia_button).isEnabled());
        tocca(a, R.id.vaccino_data_prossima_somministrazione_checkbox);
    }

    /** Sends one POST through the app's SubmitDatiThread and returns the reply. */
    String invia(String url, List<Pair<String, String>> dati) {
        String[] risposta = new String[1];
        new SubmitDatiThread(new SubmitDatiCompleted<String>() {
            @Override
            public Void call() {
                risposta[0] = result;
                return null;
            }
        }, url, MainActivity.BuildSendDataList(dati), app, new Handler(getMainLooper())).execute();
        attendi(() -> risposta[0] != null);
        return risposta[0];
    }

    /** A participant who consented and was registered by the server, as after job 4. */
    String registrato() {
        String uid = UUID.randomUUID().toString();
        scrivi(R.string.UIDFileName, uid);
        String id = invia(s(R.string.QuestionarioURL), List.of(new Pair<>("uid", uid)));
        scrivi(R.string.IDFileName, id);
        scrivi(R.string.InformativaFileName, "consenso");
        scrivi(R.string.QuestionarioFileName, "questionario");
        scrivi(R.string.EnteFileName, "Azienda Ospedaliera Universitaria");
        return id;
    }

    /** A registered participant vaccinated the given number of days ago. */
    String vaccinato(int giorniFa) {
        String id = registrato();
        scrivi(R.string.PrimaVaccinazioneToggleFileName, "prima vaccinazione");
        scrivi(R.string.VaccinazioneFileName, "Spikevax (Moderna)\n" + LocalDate.now().minusDays(giorniFa));
        return id;
    }

    /** What the study server's stand-in printed: one line per request. */
    String server() {
        try {
            return Files.readString(StudyServerListener.LOG.toPath(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    void tocca(Activity a, int id) {
        a.findViewById(id).performClick();
    }
}
