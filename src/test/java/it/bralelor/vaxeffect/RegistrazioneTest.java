package it.bralelor.vaxeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class RegistrazioneTest extends Percorso {

    /**
     * These are twelve questionnaire groups with genere first; answering 1 to all of them gives
     * genere=femmina and no for the rest, as the server log checks below.
     */
    static final int[] CONDIZIONI = {R.id.questionario_genere, R.id.questionario_diabete, R.id.questionario_bronchite,
            R.id.questionario_asma, R.id.questionario_ipertensione, R.id.questionario_cardiovascolari,
            R.id.questionario_autoimmuni, R.id.questionario_fegato, R.id.questionario_renali, R.id.questionario_tumori,
            R.id.questionario_dislipidemia, R.id.questionario_covid};

    private String token() {
        String token = UUID.randomUUID().toString();
        // This calls onNewToken directly, as the push service would; the app saves the token as
        // the UID, so it is also what the questionnaire sends as uid.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken(token);
        return token;
    }

    /** From the welcome screen of a participant who already consented. */
    private QuestionarioActivity apriQuestionario() {
        // With consent already saved, the welcome button leads to the questionnaire instead of the
        // consent form.
        scrivi(R.string.InformativaFileName, "consenso");
        return apri(QuestionarioActivity.class);
    }

    @Test
    public void consentWaitsForBothBoxesOpensTheLinkAndComingBackReturnsToSplash() {
        InformativaActivity informativa = apri(InformativaActivity.class);
        tocca(informativa, R.id.checkbox_privacy);
        tocca(informativa, R.id.bottomInvia);
        // With only the privacy box ticked, the button is dimmed to half alpha and tapping it does
        // not finish the form.
        assertEquals(0.5f, informativa.findViewById(R.id.bottomInvia).getAlpha(), 0);
        assertFalse(informativa.isFinishing());

        // The learn-more handler opens InformativaURL in a browser through ACTION_VIEW.
        informativa.onClickPerSaperne(null);
        Intent browser = shadowOf(informativa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(s(R.string.InformativaURL)), browser.getData());
        // Pausing and resuming the form stands for coming back from the browser; the form then
        // finishes with BACKSPLASHSCREEN, no consent is saved and the splash shows again.
        figlioController.pause().resume();

        assertEquals(MainActivity.BACKSPLASHSCREEN, ritorna(informativa));
        assertNull(leggi(R.string.InformativaFileName));
        assertNotNull(main.findViewById(R.id.version));
    }

    @Test
    public void questionnaireSentSavesIdAndWorkPlaceThenAsksForTheFirstVaccination() {
        String uid = token();
        InformativaActivity informativa = apri(InformativaActivity.class);
        tocca(informativa, R.id.checkbox_privacy);
        tocca(informativa, R.id.checkbox_minori);
        assertEquals(1f, informativa.findViewById(R.id.bottomInvia).getAlpha(), 0);
        tocca(informativa, R.id.bottomInvia);
        // With both boxes ticked, consent is saved and MainActivity goes straight on to the
        // questionnaire.
        assertEquals(MainActivity.RISULTATO_OK, ritorna(informativa));
        assertNotNull(leggi(R.string.InformativaFileName));

        QuestionarioActivity questionario = figlio(QuestionarioActivity.class);
        // The saved work-place list has Altro as its fourth entry, while the group holds three
        // buttons.
        assertEquals("Altro", leggi(R.string.ElencoEntiFileName).get(3));
        assertEquals(3, ((RadioGroup) questionario.findViewById(R.id.questionario_ente_lavoro)).getChildCount());
        scegliData(questionario, R.id.questionario_data_di_nascita, 15000);
        rispondi(questionario, 1, CONDIZIONI);
        tocca(questionario, R.id.questionario_ente_lavoro_radio_altro);
        tocca(questionario, R.id.questionario_data_prima_somministrazione_checkbox);
        scegliData(questionario, R.id.questionario_data_prima_somministrazione, -10);
        tocca(questionario, R.id.invia_button);
        // The form is refused while Altro has no text and a first-administration date 10 days
        // ahead is ticked; both are put right before the next send.
        assertEquals(s(R.string.completa_error), dialogo());
        tocca(questionario, R.id.questionario_data_prima_somministrazione_checkbox);
        ((EditText) questionario.findViewById(R.id.questionario_ente_lavoro_altro)).setText("Ospedale di Prova");
        tocca(questionario, R.id.invia_button);
        assertEquals(MainActivity.RISULTATO_OK, ritorna(questionario));

        String id = leggi(R.string.IDFileName).get(0);
        assertTrue(server().contains("ente=Ospedale di Prova, fegato=no, genere=femmina"));
        assertTrue(server().contains("nascita=" + LocalDate.now().minusDays(15000) + ", renali=no"));
        assertTrue(server().contains("uid=" + uid + "} -> 200 " + id));
        assertEquals("Ospedale di Prova", leggi(R.string.EnteFileName).get(0));
        assertEquals(s(R.string.benvenuto_prima_vaccinazione_tap), testo(main, R.id.invia_button));
    }

    @Test
    public void questionnaireRejectsMissingAnswerImpossibleBirthDateAndEmptyOther() {
        scrivi(R.string.UIDFileName, "uid-non-inviato");
        QuestionarioActivity questionario = apriQuestionario();
        scegliData(questionario, R.id.questionario_data_di_nascita, 15000);
        rispondi(questionario, 0, CONDIZIONI[0], CONDIZIONI[1]);
        rispondi(questionario, 0, R.id.questionario_ente_lavoro);
        tocca(questionario, R.id.invia_button);
        assertEquals(s(R.string.completa_error), dialogo());

        rispondi(questionario, 0, CONDIZIONI);
        ((android.widget.TextView) questionario.findViewById(R.id.questionario_data_di_nascita)).setText("31 / 02 / 1990");
        tocca(questionario, R.id.invia_button);
        assertEquals(s(R.string.data_nascita_errata), dialogo());

        scegliData(questionario, R.id.questionario_data_di_nascita, 15000);
        tocca(questionario, R.id.questionario_ente_lavoro_radio_altro);
        tocca(questionario, R.id.invia_button);
        assertEquals(s(R.string.completa_error), dialogo());
        // After each refusal the button stays enabled for another try.
        assertTrue(questionario.findViewById(R.id.invia_button).isEnabled());
        assertFalse(server().contains("uid-non-inviato"));
    }

    @Test
    public void questionnaireWithoutUidShowsTheNoUidMessageAndReturnsToWelcome() {
        // With no UID file at all, the form reports noUID_msg, ends with RISULTATO_KO and saves no
        // ID.
        QuestionarioActivity questionario = apriQuestionario();
        scegliData(questionario, R.id.questionario_data_di_nascita, 15000);
        rispondi(questionario, 0, CONDIZIONI);
        rispondi(questionario, 0, R.id.questionario_ente_lavoro);
        tocca(questionario, R.id.invia_button);
        assertEquals(s(R.string.noUID_msg), testo(questionario, R.id.messaggio_risultato_text));
        assertEquals(MainActivity.RISULTATO_KO, ritorna(questionario));
        assertNull(leggi(R.string.IDFileName));
        assertNotNull(main.findViewById(R.id.text_benvenuto_1));
    }

    @Test
    public void splashTapRecoversTheIdOrShowsTheServerFailure() {
        String id = registrato();
        MainActivity.CancellaFile(app, s(R.string.IDFileName));
        avvia();
        toccaSplash();
        attendi(() -> leggi(R.string.IDFileName) != null);
        assertEquals(id, leggi(R.string.IDFileName).get(0));
        assertEquals(s(R.string.benvenuto_prima_vaccinazione_tap), testo(main, R.id.invia_button));

        MainActivity.CancellaFile(app, s(R.string.IDFileName));
        scrivi(R.string.UIDFileName, "uid-sconosciuto");
        avvia();
        toccaSplash();
        attendi(() -> testo(main, R.id.messaggio_risultato_text).equals(s(R.string.server_connessione_fallita)));
        assertNull(leggi(R.string.IDFileName));
        assertNotNull(main.findViewById(R.id.version));
    }

    @Test
    public void newTokenIsSavedAndSentOnceAnIdExistsAndMessagesAreLogged() {
        Intent evento = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest routes the messaging event to MessagingService.
        assertEquals(MessagingService.class.getName(),
                app.getPackageManager().queryIntentServices(evento, 0).get(0).serviceInfo.name);
        registrato();
        String token = token();
        // A new token replaces the UID and, because an ID exists, is sent to /UIDUpdate; the wait
        // covers that request finishing.
        assertEquals(token, leggi(R.string.UIDFileName).get(0));
        attendi(() -> server().contains("/UIDUpdate {uid=" + token + "} -> 200"));

        Robolectric.buildService(MessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("studio@fcm.googleapis.com").addData("avviso", "ciao").build());
        // Data from an incoming message is logged under the MessagingService tag.
        assertTrue(ShadowLog.getLogsForTag("MessagingService").stream().anyMatch(l -> l.msg.contains("avviso=ciao")));
    }

    @Test
    public void submitGivesTheBodyTheHttpErrorOrTheConnectionErrorAndEndsItsThread() {
        // The threads alive before the sends are recorded, so the new executor threads can be told
        // apart.
        Set<Thread> prima = Thread.getAllStackTraces().keySet();
        assertTrue(invia(s(R.string.ElencoVacciniURL), List.of()).startsWith("Comirnaty (Pfizer-BioNTech);Spikevax"));
        assertEquals("Error: http response code 404",
                invia(s(R.string.GetIDFromUIDURL), List.of(new Pair<>("uid", "nessuno"))));
        // Nothing listens on port 1, so the send fails to connect.
        assertEquals("Error: connection", invia("https://localhost:1/Vaccino", List.of()));
        // This passes only once every new thread whose name starts with the default executor
        // prefix pool- has ended.
        attendi(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !prima.contains(t) && t.getName().startsWith("pool-")));
    }
}
