package it.bralelor.vaxeffect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public class PrimaVaccinazioneTest extends Percorso {

    /**
     * These are the eleven symptom groups of this form; unlike SintomiTest's list,
     * sintomi_iniezione is not among them.
     */
    static final int[] SINTOMI = {R.id.sintomi_febbre, R.id.sintomi_cefalea, R.id.sintomi_stanchezza,
            R.id.sintomi_muscolari, R.id.sintomi_linfonodi, R.id.sintomi_articolari, R.id.sintomi_parestesie,
            R.id.sintomi_vertigini, R.id.sintomi_sonnolenza, R.id.sintomi_nausea, R.id.sintomi_addominali};

    @Test
    public void firstVaccinationIsSentAndSavedThenTheMainScreenWaits() {
        String id = registrato();
        PrimaVaccinazioneActivity vaccinazione = apri(PrimaVaccinazioneActivity.class);
        // By the time the form is open, the saved vaccine list holds four entries.
        assertEquals(4, leggi(R.string.ElencoVacciniFileName).size());
        RadioGroup tipi = vaccinazione.findViewById(R.id.vaccino_tipo);
        assertEquals("Spikevax (Moderna)", ((RadioButton) tipi.getChildAt(1)).getText().toString());
        tipi.getChildAt(1).performClick();
        ((EditText) vaccinazione.findViewById(R.id.vaccino_luogo)).setText("Hub vaccinale");
        scegliData(vaccinazione, R.id.vaccino_data_somministrazione, 1);
        tocca(vaccinazione, R.id.vaccino_data_prossima_somministrazione_checkbox);
        // Minus -20 days is 20 days ahead, which equals yesterday plus 21, the prossima value
        // expected below.
        scegliData(vaccinazione, R.id.vaccino_data_prossima_somministrazione, -20);
        rispondi(vaccinazione, 1, SINTOMI);
        ((EditText) vaccinazione.findViewById(R.id.sintomi_altro)).setText("prurito");
        tocca(vaccinazione, R.id.invia_button);
        assertEquals(MainActivity.RISULTATO_OK, ritorna(vaccinazione));

        LocalDate ieri = LocalDate.now().minusDays(1);
        assertTrue(server().contains("/Vaccino {addominali=no, altro=prurito, articolari=no, cefalea=no, data=" + ieri
                + ", febbre=no, id=" + id + ", linfonodi=no, luogo=Hub vaccinale, muscolari=no, nausea=no, parestesie=no, prossima="
                + ieri.plusDays(21) + ", sonnolenza=no, stanchezza=no, vaccino=Spikevax (Moderna), vertigini=no} -> 200"));
        // The saved vaccination is two lines: the vaccine name, then the ISO date.
        assertEquals(List.of("Spikevax (Moderna)", ieri.toString()), leggi(R.string.VaccinazioneFileName));
        assertEquals(ieri.plusDays(21).toString(), leggi(R.string.ProssimaVaccinazioneFileName).get(0));
        assertTrue(testo(main, R.id.text_benvenuto_attendi).startsWith(s(R.string.benvenuto_attendi_1)));
    }

    @Test
    public void waitingScreenWritesTheVaccinationDateInItalian() {
        vaccinato(7);
        avvia();
        toccaSplash();
        // Java's Italian month names are lowercase (5 marzo 2021), while DataToSting capitalises
        // them, hence the lowercasing before the comparison.
        String data = LocalDate.now().minusDays(7).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN));
        assertTrue(testo(main, R.id.text_benvenuto_attendi).toLowerCase(Locale.ITALIAN).endsWith(data));
        // DataToSting turns an ISO date into the day without a leading zero, a capitalised Italian
        // month and the year: 2021-03-05 gives 5 Marzo 2021.
        assertEquals("5 Marzo 2021", MainActivity.DataToSting("2021-03-05"));
        assertEquals("31 Dicembre 2021", MainActivity.DataToSting("2021-12-31"));
    }

    @Test
    public void firstVaccinationRejectsMissingPlaceFutureDateEarlyNextDateAndUnknownId() {
        registrato();
        scrivi(R.string.IDFileName, "sconosciuto");
        // A seeded next-vaccination date pre-fills the administration date, shown as dd / MM /
        // yyyy.
        scrivi(R.string.ProssimaVaccinazioneFileName, "2021-03-05");
        PrimaVaccinazioneActivity vaccinazione = apri(PrimaVaccinazioneActivity.class);
        assertEquals("05 / 03 / 2021", testo(vaccinazione, R.id.vaccino_data_somministrazione));
        rispondi(vaccinazione, 0, R.id.vaccino_tipo);
        rispondi(vaccinazione, 0, SINTOMI);
        tocca(vaccinazione, R.id.invia_button);
        assertEquals(s(R.string.luogo_vaccino), dialogo());

        ((EditText) vaccinazione.findViewById(R.id.vaccino_luogo)).setText("Farmacia");
        // Minus -1 day is tomorrow, which is refused as a future administration.
        scegliData(vaccinazione, R.id.vaccino_data_somministrazione, -1);
        tocca(vaccinazione, R.id.invia_button);
        assertEquals(s(R.string.data_somministrazione_anteriore), dialogo());

        // This leaves the next-date checkbox unticked, so no prossima field is sent.
        prossimaUgualeRifiutata(vaccinazione, 3);
        tocca(vaccinazione, R.id.invia_button);
        assertEquals(MainActivity.RISULTATO_KO, ritorna(vaccinazione));
        assertEquals(s(R.string.server_msg_2), testo(vaccinazione, R.id.messaggio_risultato_text));
        assertNull(leggi(R.string.VaccinazioneFileName));
        assertFalse(server().lines().filter(l -> l.contains("id=sconosciuto")).findFirst().orElseThrow().contains("prossima="));
    }

    @Test
    public void datePickerOpenWhenTheScreenTurnsStillFillsTheDate() {
        registrato();
        PrimaVaccinazioneActivity vaccinazione = apri(PrimaVaccinazioneActivity.class);
        tocca(vaccinazione, R.id.vaccino_data_somministrazione);
        shadowOf(getMainLooper()).idle();
        // Recreating the child stands for a screen rotation while the picker is open; the picker
        // is then looked up again in the new activity by its tag.
        AppCompatActivity girata = (AppCompatActivity) figlioController.recreate().get();
        ((MainActivity.DatePickerFragment) girata.getSupportFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, 2021, 2, 5);
        // Month 2 is March because the picker counts months from 0, as the minus 1 in scegliData
        // shows.
        assertEquals("05 / 03 / 2021", testo(girata, R.id.vaccino_data_somministrazione));
    }
}
