package it.bralelor.vaxeffect;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.os.HandlerCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects questionnaire answers keyed by tag strings and sends them with the stored UID. It
 * closes with result 1 on success, 2 on failure, and 3 when resumed after leaving.
 */
public class QuestionarioActivity extends AppCompatActivity {

    /**
     * An entry is written only when a button is checked or the form is submitted, and a key is
     * present only once answered.
     */
    private TreeMap<String, String> questionario_value;//Salva tutte coppie id e valore delle risposte inserite
    /**
     * Holds every required question not answered yet. Submit is blocked until it is empty.
     */
    private TreeSet<String> noAnswerID;//Salva tutti gli ID alle case che non hanno risposte
    private TreeMap<String, View> id2view;//Salva IDcasella -> View in modo da accedere alle viste tramite ID
    private Calendar dataProssimaVaccinazione;
    private boolean invioDone = false;
    private boolean data_prossima_vaccinazione_ok = false;
    List<String> all_enti;
    private boolean isOncreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoadContentView();

        isOncreate = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isOncreate is true only on the first resume after onCreate. Any later resume, after the
        // activity has been paused or stopped, closes it with result code 3.
        if (!isOncreate) {
            setResult(MainActivity.BACKSPLASHSCREEN);
            finish();
        }
        isOncreate = false;
    }

    private void LoadContentView() {
        setContentView(R.layout.activity_questionario);

        //Inizializza view
        InitQuestionarioView();

    }

    private void InitQuestionarioView() {

        //Inizializza dati
        questionario_value = new TreeMap<>();
        noAnswerID = new TreeSet<>();

        //Inizializza view
        id2view = new TreeMap<>();

        {
            id2view.put(getString(R.string.questionarioTag_data_di_nascita), findViewById(R.id.questionario_data_di_nascita_view));
            TextView data_di_nascita_view = findViewById(R.id.questionario_data_di_nascita);
            data_di_nascita_view.setText(getString(R.string.empty_date));
        }
        {
            id2view.put(getString(R.string.questionarioTag_genere), findViewById(R.id.questionario_genere_view));
            RadioGroup genere = findViewById(R.id.questionario_genere);
            genere.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_genere));
        }

        {
            //Costruisco i bottoni di lista entiLavoro
            BuildRadioForEntiLavoro();
        }

        {
            id2view.put(getString(R.string.questionarioTag_diabete), findViewById(R.id.questionario_diabete_view));
            RadioGroup diabete = findViewById(R.id.questionario_diabete);
            diabete.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_diabete));
        }
        {
            id2view.put(getString(R.string.questionarioTag_bronchite), findViewById(R.id.questionario_bronchite_view));
            RadioGroup bronchite = findViewById(R.id.questionario_bronchite);
            bronchite.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_bronchite));
        }
        {
            id2view.put(getString(R.string.questionarioTag_asma), findViewById(R.id.questionario_asma_view));
            RadioGroup asma = findViewById(R.id.questionario_asma);
            asma.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_asma));
        }
        {
            id2view.put(getString(R.string.questionarioTag_ipertensione), findViewById(R.id.questionario_ipertensione_view));
            RadioGroup ipertensione = findViewById(R.id.questionario_ipertensione);
            ipertensione.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_ipertensione));
        }
        {
            id2view.put(getString(R.string.questionarioTag_cardiovascolari), findViewById(R.id.questionario_cardiovascolari_view));
            RadioGroup cardiovascolari = findViewById(R.id.questionario_cardiovascolari);
            cardiovascolari.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_cardiovascolari));
        }
        {
            id2view.put(getString(R.string.questionarioTag_autoimmuni), findViewById(R.id.questionario_autoimmuni_view));
            RadioGroup autoimmuni = findViewById(R.id.questionario_autoimmuni);
            autoimmuni.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_autoimmuni));
        }
        {
            id2view.put(getString(R.string.questionarioTag_fegato), findViewById(R.id.questionario_fegato_view));
            RadioGroup fegato = findViewById(R.id.questionario_fegato);
            fegato.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_fegato));
        }
        {
            id2view.put(getString(R.string.questionarioTag_renali), findViewById(R.id.questionario_renali_view));
            RadioGroup renali = findViewById(R.id.questionario_renali);
            renali.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_renali));
        }
        {
            id2view.put(getString(R.string.questionarioTag_tumori), findViewById(R.id.questionario_tumori_view));
            RadioGroup tumori = findViewById(R.id.questionario_tumori);
            tumori.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_tumori));
        }
        {
            id2view.put(getString(R.string.questionarioTag_dislipidemia), findViewById(R.id.questionario_dislipidemia_view));
            RadioGroup dislipidemia = findViewById(R.id.questionario_dislipidemia);
            dislipidemia.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_dislipidemia));
        }

        {
            id2view.put(getString(R.string.questionarioTag_covid), findViewById(R.id.questionario_covid_view));
            RadioGroup cov = findViewById(R.id.questionario_covid);
            cov.clearCheck();
            noAnswerID.add(getString(R.string.questionarioTag_covid));
        }

        //Parte relativa all'ultima vaccinazione può essere saltato se si è utente 'naive'
        {
            //Per default questo spazio di inserimento data non sarà considerato nel controllo delle risposte

            id2view.put(getString(R.string.questionarioTag_data_prima_somministrazione), findViewById(R.id.questionario_data_prima_somministrazione_view));

            // The first-dose date is never added to noAnswerID, so it stays optional. It is
            // disabled and fully transparent until the checkbox enables it.
            TextView data_prima_somministrazione = findViewById(R.id.questionario_data_prima_somministrazione);
            data_prima_somministrazione.setText(getString(R.string.empty_date));

            //Disabilita bottone data
            data_prima_somministrazione.setEnabled(false);
            data_prima_somministrazione.setClickable(false);
            data_prima_somministrazione.setAlpha(0.0f);

        }
    }

    private void BuildRadioForEntiLavoro() {
        //Ricevi la radioRoot
        RadioGroup enteRadioGroup = findViewById(R.id.questionario_ente_lavoro);

        //Setta margine laterale di groupTheme
        int groupThemeMarqinInDpi = (int) getResources().getDimension(R.dimen.groupThemeMarqin);
        RadioGroup.LayoutParams groupThemeLayoutParam = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        groupThemeLayoutParam.setMargins(groupThemeMarqinInDpi, 0, 0, 0);

        enteRadioGroup.setLayoutParams(groupThemeLayoutParam);

        //Setto le dimensioni del testo
        float textSizeRaw = getResources().getDimension(R.dimen.testoRisposta);
        // getDimension returns pixels. The value is converted back before it is applied as an SP
        // size, so density scaling is not applied twice.
        float textSize = MainActivity.ConvertPixelsToDp(textSizeRaw, this);

        //Setto il colore del testo
        int textColor = getResources().getColor(R.color.colorVerde);

        //Ricevi lista di tutti gli enti di lavoro presenti all'interno del file
        all_enti = MainActivity.LeggiFile(this, getString(R.string.ElencoEntiFileName));

        //Se all_enti è nulla setta gruppo di default con altro come default
        if (all_enti == null) {
            // The fallback list holds only "Altro", so the rule that the last element is the
            // "altro" value still holds.
            all_enti = Collections.synchronizedList(new LinkedList<String>());
            all_enti.add("Altro");
        }

        //Setta che non è stata data una risposta ancora
        noAnswerID.add(getString(R.string.questionarioTag_ente_lavoro));
        id2view.put(getString(R.string.questionarioTag_ente_lavoro), findViewById(R.id.questionario_ente_lavoro_view));

        //Crea oggetti RadioButtons ed aggiungli a enteRadioGroup
        {
            // The loop stops one short of the end because the last entry of all_enti is bound to
            // the "altro" button from the layout. A one-element list therefore adds no dynamic
            // buttons.
            for (int i = 0; i < all_enti.size() - 1; ++i) {
                //Ricevi nome ente iesimo
                String ente = all_enti.get(i);

                //Crea radioButton
                RadioButton radioButton = new RadioButton(getApplicationContext());

                //Setta testo
                radioButton.setText(ente);

                //Setta dimensioni testo
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                //Setta Colore
                radioButton.setTextColor(textColor);
                radioButton.setButtonTintList(ColorStateList.valueOf(textColor));

                //Setta onCLickListener
                radioButton.setOnClickListener((View view) -> ChangeRadioGroupEnte(view));

                //Scrivi tag nella radioButton con key dell'ente di lavoro e valore il nome dell'ente
                radioButton.setTag(R.id.tag_key, getString(R.string.questionarioTag_ente_lavoro));
                radioButton.setTag(R.id.tag_value, ente);

                //Aggiungi radiobutton al radiogroup
                enteRadioGroup.addView(radioButton);
            }
        }

        //Costruisci ultimo bottone altro (l'ultimo elemento di all_enti sarà altro a prescindere)
        {
            //Ricevi radio button
            RadioButton radioButtonAltro = findViewById(R.id.questionario_ente_lavoro_radio_altro);
            //Scrivi key enums per ogni elemento di all_enti
            radioButtonAltro.setTag(R.id.tag_key, getString(R.string.questionarioTag_ente_lavoro));
            //Scrivi ultimo elemento di all_enti
            radioButtonAltro.setTag(R.id.tag_value, all_enti.get(all_enti.size() - 1));
            //Setta onCLickListener
            radioButtonAltro.setOnClickListener((View view) -> { //Chiamo ChangeRadioGroupEnteAltro() per la voce altro
                ChangeRadioGroupEnteAltro(view);
            });
        }
        //Costruisci lo spazio di edittext per la voce altro
        EditText enteAltro = findViewById(R.id.questionario_ente_lavoro_altro);
        //Setta il numero massimo di caratteri scrivibili
        enteAltro.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        //Setta inputType a none persche altro è disabilitato di default
        enteAltro.setInputType(InputType.TYPE_NULL);
        //Disabilita edittext
        enteAltro.setEnabled(false);
    }

    public void onClickQuestionarioSubmit(View view) {
        //Controlla se ci sono stati errori
        View view_errore = ControllaSeRisposteAnagrafeSonoDate();

        if (view_errore == null) {
            //Controlla se è stato premuto invio precedentemente
            if (!invioDone) {
                //Controlla se data è valida
                {
                    //Costruisci lista di intero della data cosi ottenuta
                    String data = ((TextView) findViewById(R.id.questionario_data_di_nascita)).getText().toString();
                    String[] lista_data_stringa = data.split("/");
                    // Only reached after the check above, which assumes the picker wrote
                    // day/month/year.
                    int giorno = Integer.parseInt(lista_data_stringa[0].trim());
                    int mese = Integer.parseInt(lista_data_stringa[1].trim());
                    int anno = Integer.parseInt(lista_data_stringa[2].trim());

                    //Setta in stringa framm-proof i dati
                    {
                        // Day and month are zero-padded and stored as year-month-day. For example,
                        // 5/3/1990 becomes "1990-03-05". The year is not padded.
                        String giorno_string = "" + giorno;
                        if (giorno_string.length() == 1) {
                            giorno_string = "0" + giorno_string;
                        }
                        String mese_string = "" + mese;
                        if (mese_string.length() == 1) {
                            mese_string = "0" + mese_string;
                        }

                        String anno_string = "" + anno;
                        //Salva data
                        questionario_value.put(getString(R.string.questionarioTag_data_di_nascita), anno_string + "-" + mese_string + "-" + giorno_string);
                    }

                    Calendar cal = Calendar.getInstance();
                    // With lenient off, getTime throws for impossible dates such as 31/2 instead
                    // of rolling them into March. That throw is what triggers the error dialog.
                    cal.setLenient(false);

                    //Indicizzazione da 0
                    int mese_forApi = (mese - 1);

                    try {
                        //Prova ad immettere data
                        cal.set(anno, mese_forApi, giorno);
                        //Controlla se data è valida
                        cal.getTime();
                    } catch (Exception e) {
                        VisualizzaMessaggioErrore(id2view.get(getString(R.string.questionarioTag_data_di_nascita)), getString(R.string.data_nascita_errata));
                        return;
                    }
                }

                //Controlla se data prima vaccinazione è stata data, se si controlla se è corretta; se non è stata data si è una persona naive

                {

                    //Setto a false tutta la logica di data
                    data_prossima_vaccinazione_ok = false;
                    questionario_value.remove(getString(R.string.questionarioTag_data_prima_somministrazione));

                    // With the checkbox unchecked, no first-dose date is sent. The flag then stays
                    // false and the default future message is shown.
                    boolean is_checked = ((CheckBox) findViewById(R.id.questionario_data_prima_somministrazione_checkbox)).isChecked();

                    if (is_checked) {
                        //Costruisci lista di intero della data cosi ottenuta
                        String data = ((TextView) findViewById(R.id.questionario_data_prima_somministrazione)).getText().toString();
                        String[] lista_data_stringa = data.split("/");

                        //Tenta di prendere i valori stringa e provare a tradurli in intero
                        int giorno = 0, mese = 0, anno = 0;

                        // A missing part, such as a text without two slashes, or a non-numeric
                        // part throws here and shows the first-dose error.
                        try {
                            giorno = Integer.parseInt(lista_data_stringa[0].trim());
                            mese = Integer.parseInt(lista_data_stringa[1].trim());
                            anno = Integer.parseInt(lista_data_stringa[2].trim());
                        } catch (Exception e) {
                            //Esempio caso se array è vuoto va in contro ad un'eccezione
                            VisualizzaMessaggioErrore(id2view.get(getString(R.string.questionarioTag_data_prima_somministrazione)), getString(R.string.data_prima_somministrazione_errata));
                            return;
                        }

                        //Setta in stringa framm-proof i dati
                        {
                            String giorno_string = "" + giorno;
                            if (giorno_string.length() == 1) {
                                giorno_string = "0" + giorno_string;
                            }

                            String mese_string = "" + mese;
                            if (mese_string.length() == 1) {
                                mese_string = "0" + mese_string;
                            }

                            String anno_string = "" + anno;

                            //Salva e segnala che data di prima vaccinazione è stata messa correttamente
                            questionario_value.put(getString(R.string.questionarioTag_data_prima_somministrazione), anno_string + "-" + mese_string + "-" + giorno_string);
                            // The stored date and this flag are set before the calendar check
                            // below. CloseQuestionario relies on them to decide whether to save
                            // the first-dose date.
                            data_prossima_vaccinazione_ok = true;
                        }

                        //Salva data della prossima vaccinazione
                        dataProssimaVaccinazione = Calendar.getInstance();
                        dataProssimaVaccinazione.setLenient(false);

                        //Indicizzazione da 0
                        int mese_forApi = (mese - 1);

                        try {
                            //Prova ad immettere data
                            dataProssimaVaccinazione.set(anno, mese_forApi, giorno);
                            //Controlla se data è valida
                            dataProssimaVaccinazione.getTime();
                        } catch (Exception e) {
                            VisualizzaMessaggioErrore(id2view.get(getString(R.string.questionarioTag_data_prima_somministrazione)), getString(R.string.data_prima_somministrazione_errata));
                            return;
                        }
                    }
                }

                //Controlla se ente di lavoro è altro, se si riscrivi il nome dell'ente inserito al posto del valore altro
                {
                    //Controlla se il valore dell'ente di lavoro equivale all'ultimo elemento della lista, nel caso controlla che il campo testo corrispondente sia stato riempito
                    if (questionario_value.get(getString(R.string.questionarioTag_ente_lavoro)).equals(all_enti.get(all_enti.size() - 1))) {
                        String ente_lavoro_altro = ((EditText) findViewById(R.id.questionario_ente_lavoro_altro)).getText().toString();
                        //Controlla se l'edittext non è vuoto se riscontra un errore
                        if (ente_lavoro_altro.isEmpty()) {
                            VisualizzaMessaggioErrore(id2view.get(getString(R.string.questionarioTag_ente_lavoro)), getString(R.string.completa_error));
                            return;
                        }
                        //Sovrascrivi l'indicatore di ENTE, con il valore che è stato scritto all'interno dell'edittext, in modo da associare direttamente il nome dell'ente associato al valore altro dell'ID al server
                        questionario_value.put(getString(R.string.questionarioTag_ente_lavoro), ente_lavoro_altro);
                    }
                }
                //Invio dati al server

                //Ricevi UID da file scritto in locale
                try {
                    //Ricevi l'UID
                    List<String> UID_List = MainActivity.LeggiFile(this, getString(R.string.UIDFileName));
                    // A null list throws here. It is caught below and reported as a missing UID,
                    // as is an empty list at get(0).
                    Objects.requireNonNull(UID_List);
                    String UID = UID_List.get(0);

                    //Se l'UID è stato ricevuto correttamente
                    if (UID != null) {
                        //Scrivi UID all'interno della mappa delle risposte
                        questionario_value.put(getString(R.string.uid), UID);

                        //Salva i dati all'interno di una lista contente gli oggetti di tipo DatoDaInviare
                        List<Pair<String, String>> submitValue = new ArrayList<>();
                        // The TreeMap iterates in key order, so answers are sent sorted by tag
                        // key, with the UID included.
                        for (Map.Entry<String, String> e : questionario_value.entrySet()) {
                            submitValue.add(new Pair<String, String>(e.getKey(), e.getValue()));
                        }
                        List<DatoDaInviare> dati_da_mandare = MainActivity.BuildSendDataList(submitValue);

                        //Segna che l'invio dati è stato fatto
                        invioDone = true;

                        //Disabilita il bottone
                        Button invia_button = findViewById(R.id.invia_button);
                        invia_button.setEnabled(false);

                        //Prepara lo schermo a attendere la risposta dal server

                        //Ricevi testo
                        String attesa_server_msg_1 = getString(R.string.pre_msg_1);
                        //Carica testo ricevuto
                        TextView textView = findViewById(R.id.messaggio_risultato_text);
                        textView.setText(attesa_server_msg_1);
                        //Mostra card
                        CardView card = findViewById(R.id.messaggio_risultato_card);
                        card.setVisibility(View.VISIBLE);

                        //Crea thread secondario
                        Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
                        new SubmitDatiThread(new SubmitDatiCompleted<String>() {
                            @Override
                            public Void call() {
                                SubmitQuestionarioFinish(result);
                                return null;
                            }
                        }, getString(R.string.QuestionarioURL), dati_da_mandare, this, mainThreadHandler).execute();
                    }
                } catch (Exception e) {
                    // Any exception from reading the UID or preparing the request ends here and is
                    // shown with the no-UID message.
                    SubmitQuestionarioFinish(getString(R.string.noUID_error));
                }
            }

        } else {
            VisualizzaMessaggioErrore(view_errore, getString(R.string.completa_error));
            return;
        }
    }

    /**
     * Scrolls to the offending question and shows a dialog that closes itself after 5000 ms.
     */
    private void VisualizzaMessaggioErrore(View view_errore, String messaggio) {
        MainActivity.scrollToView(findViewById(R.id.questionarioScrollView), view_errore);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messaggio).setTitle("");
        builder.setPositiveButton("Continua", (dialogInterface, i) -> {
            //Chiudi dialog
            dialogInterface.dismiss();
        });

        //Creazione dello show
        AlertDialog custom_dialog = builder.create();
        custom_dialog.show();

        //Creo il timer per lo spegnimento del dialog
        Handler handler = new Handler();
        Runnable runnable = () -> {
            // This guard covers the runnable running after the dialog has already been closed.
            if (custom_dialog.isShowing())
                custom_dialog.dismiss();
        };
        // Closing by hand removes the pending runnable, so the timer never acts on a dialog that
        // is already gone.
        custom_dialog.setOnDismissListener(dialog -> handler.removeCallbacks(runnable));
        handler.postDelayed(runnable, 5000L);
    }

    /**
     * Returns the view to scroll to for the first missing answer, or null when everything is
     * answered. The birth date is checked by its text, not through noAnswerID: text containing "-"
     * counts as not yet chosen. Submit later parses it as day/month/year split on "/".
     */
    private View ControllaSeRisposteAnagrafeSonoDate() {
        String data_di_nascita = ((TextView) findViewById(R.id.questionario_data_di_nascita)).getText().toString();
        boolean data_di_nascita_vuota = data_di_nascita.contains("-");
        if (data_di_nascita_vuota) {
            return id2view.get(getString(R.string.questionarioTag_data_di_nascita));
        } else if (!noAnswerID.isEmpty()) {
            // noAnswerID is a TreeSet, so the scroll goes to the tag key that sorts first
            // alphabetically, not to the first question in the layout.
            return id2view.get(noAnswerID.first());
        } else
            return null;
    }

    /**
     * A null message, or one containing "Error", counts as failure. Anything else is treated as
     * the data ID and written to IDFileName. Either way the result card is shown, and after
     * messageServerTimer ms the activity closes through CloseQuestionario.
     */
    public void SubmitQuestionarioFinish(String questionario_msg) {

        //Inizializza stringa finale
        String msgServerString = "";
        //Indica se l'invio del questionario è andato a buon fine
        boolean success = true;
        //Errore di connessione o errore di UID
        if (questionario_msg == null || questionario_msg.contains("Error")) {
            //Controlla il tipo di errore: di connessione o UID soltanto
            if (questionario_msg != null && questionario_msg.equals(getString(R.string.noUID_error))) {
                invioDone = false;
                msgServerString = getString(R.string.noUID_msg);
                success = false;
            } else {
                invioDone = false;
                msgServerString = getString(R.string.server_msg_2);
                success = false;
            }
        } else {
            //Salva questionario_mgs come ID dato
            MainActivity.ScriviFile(this, getString(R.string.IDFileName), questionario_msg);

            //Controlla se la data è stata inserita correttamente e scegli il messaggio in base ad essa
            if (data_prossima_vaccinazione_ok) {
                //Controlla se la data è futura
                Calendar oggi = Calendar.getInstance();
                //Controlla se data è futura
                boolean is_futura = dataProssimaVaccinazione.compareTo(oggi) > 0;
                if (is_futura) {
                    //Ricevi messaggio futuro
                    msgServerString = getString(R.string.questionario_ricorda_vaccinazione_futura);
                } else {
                    //Ricevi messaggio passato
                    msgServerString = getString(R.string.questionario_ricorda_vaccinazione_passata);
                }
            } else {
                //Messaggio di default per una vaccinazione futura
                msgServerString = getString(R.string.questionario_ricorda_vaccinazione_futura);
            }
        }
        //Local variables
        final boolean is_success = success;
        //Carica lo schermo con dati ricevuti dal server
        TextView textView = findViewById(R.id.messaggio_risultato_text);
        textView.setText(msgServerString);
        //Mostra card per il messaggio finale
        CardView finalCard = findViewById(R.id.messaggio_risultato_card);
        finalCard.setVisibility(View.VISIBLE);
        //PostDelayedHandler che nasconde la card e chiude l'activity
        //Local variable del PostDelayedHandler
        int serverTimer = getResources().getInteger(R.integer.messageServerTimer);
        Handler handler1 = new Handler();
        handler1.postDelayed(() -> {
            //Ripristina la view
            finalCard.setVisibility(View.INVISIBLE);

            //Chiudi activitiy scrivendo file con il campo data nel file questionrio
            CloseQuestionario(is_success);
        }, serverTimer);
    }

    public void showDataNascitaPickerDialog(View view) {
        //Istanza del dialog date
        MainActivity.DatePickerFragment newDatePicker = new MainActivity.DatePickerFragment(findViewById(R.id.questionario_data_di_nascita));

        //Carica dialog
        newDatePicker.show(getSupportFragmentManager(), "datePicker");
    }

    public void ShowDataPrimaSomministrazionePickerDialog(View view) {
        //Istanza del dialog date
        MainActivity.DatePickerFragment newDatePicker = new MainActivity.DatePickerFragment(findViewById(R.id.questionario_data_prima_somministrazione));

        //Carica dialog
        newDatePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Reads the answer key and value from the button's tag_key and tag_value tags. Only a checked
     * button records an answer and clears its key from noAnswerID.
     */
    public void ChangeRadioGroup(View view) {
        String tag_key = (String) view.getTag(R.id.tag_key);
        String risposta = (String) view.getTag(R.id.tag_value);
        boolean checked = ((RadioButton) view).isChecked();

        if (checked) {
            //Salva risposta
            questionario_value.put(tag_key, risposta);
            //Toglie questo ID dalla struttura dati che tiene i riferimenti agli id a cui non si è ancora risposti
            noAnswerID.remove(tag_key);
        }
    }

    public void onCheckboxPSClicked(View view) {
        CheckBox checkbox_data = (CheckBox) view;

        TextView questionario_data_prima_somministrazione = findViewById(R.id.questionario_data_prima_somministrazione);
        if (checkbox_data.isChecked()) {
            //Abilita bottone data
            questionario_data_prima_somministrazione.setEnabled(true);
            questionario_data_prima_somministrazione.setClickable(true);
            questionario_data_prima_somministrazione.setAlpha(1.0f);
        } else {
            //Disabilita bottone data
            questionario_data_prima_somministrazione.setEnabled(false);
            questionario_data_prima_somministrazione.setClickable(false);
            // Alpha 0 hides the field but keeps its space in the layout.
            questionario_data_prima_somministrazione.setAlpha(0.0f);
        }
    }

    /**
     * Choosing a listed entity empties and disables the free-text field.
     */
    public void ChangeRadioGroupEnte(View view) {
        String tag_key = (String) view.getTag(R.id.tag_key);
        String risposta = (String) view.getTag(R.id.tag_value);
        boolean checked = ((RadioButton) view).isChecked();

        if (checked) {
            //Salva risposta
            questionario_value.put(tag_key, risposta);
            //Toglie questo ID dalla struttura dati che tiene i riferimenti agli id a cui non si è ancora risposti
            noAnswerID.remove(tag_key);
            //Ricevi l'edittext della voce altro
            EditText enteAltro = findViewById(R.id.questionario_ente_lavoro_altro);
            //Azzera valore dell'edittext per la voce altro
            enteAltro.setText("");
            //Setta inputType a none poich la voce altro è disabilitata
            enteAltro.setInputType(InputType.TYPE_NULL);
            //Disabilita edittext
            enteAltro.setEnabled(false);
            //Deseleziona il radio button della voce altro
            RadioGroup enteAltro_radiogrop = findViewById(R.id.questionario_ente_lavoro_altro_radiogroup);
            // The "altro" button sits in a separate RadioGroup, so the two groups do not exclude
            // each other on their own. Clearing it here keeps only one choice checked.
            enteAltro_radiogrop.clearCheck();
        }
    }

    public void ChangeRadioGroupEnteAltro(View view) {
        String tag_key = (String) view.getTag(R.id.tag_key);
        String risposta = (String) view.getTag(R.id.tag_value);
        boolean checked = ((RadioButton) view).isChecked();

        //Possiamo utilizzare lo stesso codice di enti altro con qualche modifica
        if (checked) {
            //Salva risposta, la risposta in questo caso sarà l'ultimo nome della lista di enti
            questionario_value.put(tag_key, risposta);
            //Toglie questo ID dalla struttura dati che tiene i riferimenti agli id a cui non si è ancora risposti
            noAnswerID.remove(tag_key);
            //Ricevi l'edittext della voce altro
            EditText enteAltro = findViewById(R.id.questionario_ente_lavoro_altro);
            //Poichè checked solo allora riabilitiamo l'edittext poichè viene attivato il GroupRadioButton della voce ALTRO
            enteAltro.setInputType(InputType.TYPE_CLASS_TEXT);
            //Abilita edittext
            enteAltro.setEnabled(true);
            //Disattiva la selezione di tutti gli altri radio button
            RadioGroup enteGroup = findViewById(R.id.questionario_ente_lavoro);
            // This is the reverse of ChangeRadioGroupEnte: picking "altro" unchecks every listed
            // entity.
            enteGroup.clearCheck();
        }
    }

    /**
     * On success this writes the submit timestamp, the work entity (the free text when "altro" was
     * chosen) and, if given, the first-dose date. It then sends the entity under the key "ente",
     * and the activity finishes with result 1 only after that second reply arrives. On failure it
     * finishes at once with result 2.
     */
    public void CloseQuestionario(boolean is_success) {
        //Se l'invio è andato a buon fine salva i dati, altrimenti torna a main activity
        if (is_success) {
            //Salva date
            //Data del questionario
            String questionario_data = DateFormat.getDateTimeInstance().format(new Date());
            MainActivity.ScriviFile(this, getString(R.string.QuestionarioFileName), questionario_data);

            String ente_valore = questionario_value.get(getString(R.string.questionarioTag_ente_lavoro));
            MainActivity.ScriviFile(this, getString(R.string.EnteFileName), ente_valore);

            //Prossima vaccinazione
            if (data_prossima_vaccinazione_ok) {
                // This holds whenever the flag is true, because the value is stored before the
                // flag is set.
                if (questionario_value.containsKey(getString(R.string.questionarioTag_data_prima_somministrazione))) {
                    String data_prima_somministrazione = questionario_value.get(getString(R.string.questionarioTag_data_prima_somministrazione));

                    MainActivity.ScriviFile(this, getString(R.string.ProssimaVaccinazioneFileName), data_prima_somministrazione);
                }
            }

            //Invia l'ente di lavoro al server e salva il messaggio ricevuto
            List<Pair<String, String>> valore = new ArrayList<>();
            // The server reads the work entity under the key "ente".
            valore.add(new Pair<String, String>("ente", ente_valore));
            List<DatoDaInviare> datiDaInviare = MainActivity.BuildSendDataList(valore);
            QuestionarioActivity context = this;
            Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            new SubmitDatiThread(new SubmitDatiCompleted<String>() {
                @Override
                public Void call() {
                    //Salva il messaggio degli enti di lavoro
                    MainActivity.SalvaMessaggioEntiLavoro(result, context);
                    //Poi chiudi con successo
                    ChiudiConSuccesso();
                    return null;
                }
            }, getString(R.string.MessaggioEntiLavoroURL), datiDaInviare, this, mainThreadHandler).execute();

        } else {
            //Setta result code 2 che significa, che l'utente non ha una connessione oppure c'è stato un errore con l'UID
            setResult(MainActivity.RISULTATO_KO);
            //Cloasa activity
            finish();
        }
    }

    public void ChiudiConSuccesso() {
        //ResultCode 1 significa messaggio inviato correttamente
        setResult(MainActivity.RISULTATO_OK);

        //Chiudi activity
        finish();
    }

}
