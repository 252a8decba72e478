package it.bralelor.vaxeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import java.time.LocalDate;
import java.util.List;

public class SintomiTest extends Percorso {

    /**
     * These are twelve symptom groups, sintomi_iniezione included.
     */
    static final int[] SINTOMI = {R.id.sintomi_febbre, R.id.sintomi_cefalea, R.id.sintomi_iniezione,
            R.id.sintomi_stanchezza, R.id.sintomi_muscolari, R.id.sintomi_linfonodi, R.id.sintomi_articolari,
            R.id.sintomi_parestesie, R.id.sintomi_vertigini, R.id.sintomi_sonnolenza, R.id.sintomi_nausea,
            R.id.sintomi_addominali};

    @Test
    public void symptomsShowTheWorkPlaceMessageAreSentAndLeadToTheNextVaccination() {
        String id = vaccinato(10);
        SintomiActivity sintomi = apri(SintomiActivity.class);
        // The text shown depends on the saved work place: the one registrato saves gives this
        // message, while the work place in the next test gives the default.
        assertEquals("Per i sintomi rivolgiti anche al medico competente dell'azienda.",
                testo(sintomi, R.id.testo_sintomi_avviso));
        rispondi(sintomi, 1, SINTOMI);
        tocca(sintomi, R.id.invia_button);
        assertEquals(MainActivity.RISULTATO_OK, ritorna(sintomi));

        assertTrue(server().contains("/Sintomi {addominali=no, articolari=no, cefalea=no, febbre=no, id=" + id
                + ", iniezione=no, linfonodi=no, muscolari=no, nausea=no, parestesie=no, sonnolenza=no, stanchezza=no, vertigini=no} -> 200"));
        // With no next-vaccination date saved, both the result and the welcome button use the
        // incognita wording.
        assertEquals(s(R.string.sintomi_msg_finale_incognita), testo(sintomi, R.id.messaggio_risultato_text));
        assertNotNull(leggi(R.string.SintomiInviatiFileName));
        assertEquals(s(R.string.benvenuto_successiva_vaccinazione_incognita_tap), testo(main, R.id.invia_button));

        scrivi(R.string.ProssimaVaccinazioneFileName, "2030-01-01");
        // Once a next date is saved, resuming MainActivity switches the button to the prevista
        // wording.
        controller.pause().resume();
        assertEquals(s(R.string.benvenuto_successiva_vaccinazione_prevista_tap), testo(main, R.id.invia_button));
    }

    @Test
    public void symptomsWithoutAWorkPlaceMessageShowTheDefaultAndNeedEveryAnswer() {
        vaccinato(10);
        scrivi(R.string.EnteFileName, "Azienda Sanitaria Locale");
        SintomiActivity sintomi = apri(SintomiActivity.class);
        assertEquals(s(R.string.sintomi_preoccupato), testo(sintomi, R.id.testo_sintomi_avviso));
        // Only two of the twelve groups are answered, so the form is refused and the button stays
        // enabled.
        rispondi(sintomi, 0, R.id.sintomi_febbre, R.id.sintomi_cefalea);
        tocca(sintomi, R.id.invia_button);
        assertEquals(s(R.string.completa_error), dialogo());
        assertTrue(sintomi.findViewById(R.id.invia_button).isEnabled());
    }

    @Test
    public void nextVaccinationChecksItsDatesIsSavedClearsSymptomsAndWaitsAgain() {
        String id = vaccinato(30);
        // This is a saved symptom report, which a sent vaccination must delete.
        scrivi(R.string.SintomiInviatiFileName, "sintomi");
        VaccinazioneActivity vaccinazione = apri(VaccinazioneActivity.class);
        LocalDate ultima = LocalDate.now().minusDays(30);
        assertTrue(testo(vaccinazione, R.id.vaccino_descrizione_text).endsWith(MainActivity.DataToSting(ultima.toString())));
        rispondi(vaccinazione, 0, R.id.vaccino_tipo);
        ((EditText) vaccinazione.findViewById(R.id.vaccino_luogo)).setText("Hub vaccinale");
        // The same date as the last vaccination, 30 days ago, is refused.
        scegliData(vaccinazione, R.id.vaccino_data_somministrazione, 30);
        tocca(vaccinazione, R.id.invia_button);
        assertEquals(s(R.string.data_somministrazione_errata), dialogo());

        prossimaUgualeRifiutata(vaccinazione, 2);
        tocca(vaccinazione, R.id.invia_button);
        assertEquals(MainActivity.RISULTATO_OK, ritorna(vaccinazione));
        LocalDate data = LocalDate.now().minusDays(2);
        // This form sends only data, id, luogo and vaccino; Comirnaty is the first type, chosen by
        // answering 0.
        assertTrue(server().contains("/Vaccino {data=" + data + ", id=" + id
                + ", luogo=Hub vaccinale, vaccino=Comirnaty (Pfizer-BioNTech)} -> 200"));
        assertEquals(List.of("Comirnaty (Pfizer-BioNTech)", data.toString()), leggi(R.string.VaccinazioneFileName));
        assertNull(leggi(R.string.SintomiInviatiFileName));
        assertTrue(testo(main, R.id.text_benvenuto_attendi).startsWith(s(R.string.benvenuto_attendi_1)));
    }
}
