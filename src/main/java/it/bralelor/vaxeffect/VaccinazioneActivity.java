/*
 * Collects a new vaccination record (type, place, administration date and an optional next-dose
 * date), validates it, sends it to a server, and then saves it locally. VaccinoView and
 * BuildRadioForVax fill the form from stored files and register which answers are still missing.
 * onClickSintomiSubmit checks the answers in order and stops at the first problem through
 * VisualizzaMessaggioErrore; otherwise it turns vaccino_value into a send list and starts
 * SubmitDatiThread. The thread's callback reaches SubmitVaccinoFinish, which shows the outcome
 * and, after a delay, calls ChiudiVaccino to write or delete the stored files and finish with a
 * result code.
 */
package it.bralelor.vaxeffect;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class VaccinazioneActivity extends AppCompatActivity {

    /**
     * Maps each question's tag string to the container view that an error message scrolls to.
     */
    private TreeMap<String, View> id2view;
    /**
     * The answers to send, keyed by tag string. Being a TreeMap, the send list built from it comes
     * out in key order.
     */
    private TreeMap< String, String> vaccino_value;
    /**
     * Tags of questions still unanswered. Only the vaccine type tag is ever added, and
     * ChangeRadioGroup removes it once a type is checked.
     */
    private TreeSet<String> noAnswerID;

    /**
     * Set just before the send starts, so later taps on submit do nothing. It is cleared again
     * only on the error paths of SubmitVaccinoFinish.
     */
    private boolean invioDone = false;
    private String data_somministrazione = "";
    private Calendar dataVaccinazione;
    /**
     * Lines of the last-vaccination file. Index 1 is a date in year-month-day form, which is shown
     * in the description and checked against the new date on submit.
     */
    private List<String> ultima_vaccinzione;
    /**
     * True only between onCreate and the first onResume that follows it.
     */
    private boolean isOncreate = false;
    /**
     * Records that the next-dose date passed validation, so ChiudiVaccino saves it without
     * checking it again.
     */
    private boolean data_prossima_vaccinazione_ok = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccinazione);

        VaccinoView();

        isOncreate = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate sets the flag, so the first resume after creation passes; the flag is then
        // cleared, so any later resume closes the activity with BACKSPLASHSCREEN.
        if (!isOncreate)
        {
            // l'activity e' stata ripresa: chiudo
            setResult(MainActivity.BACKSPLASHSCREEN);
            finish();
        }
        isOncreate = false;
    }

    private void VaccinoView() {

        vaccino_value = new TreeMap<>();
        noAnswerID = new TreeSet<>();
        id2view = new TreeMap<>();

        // Leggo tipo e data ultimo vaccino
        ultima_vaccinzione = MainActivity.LeggiFile(this, getString(R.string.VaccinazioneFileName));

        // descrizione vaccino
        TextView vaccino_text = findViewById(R.id.vaccino_descrizione_text);
        // For an opaque color, toHexString gives eight ARGB hex digits. Dropping the first two
        // removes the alpha byte and leaves the RRGGBB value that the HTML color needs.
        String hexColor = Integer.toHexString(getResources().getColor(R.color.colorCeleste)).substring(2);
        String data = MainActivity.GetColoredSpanned( MainActivity.DataToSting(ultima_vaccinzione.get(1)), "#" + hexColor, null);
        vaccino_text.setText(Html.fromHtml(getString(R.string.vaccino_testo_1) + "<br>" + getString(R.string.vaccino_testo_2) + "&nbsp;" + data) );

        // Per ogni tipo di vaccino creo un RadioButton
        BuildRadioForVax();

        // tutte le altre textview
        id2view.put(getString(R.string.vaccinoTag_luogo), findViewById(R.id.vaccino_luogo_view));
        EditText txt = findViewById(R.id.vaccino_luogo);
        InputFilter[] filterArray = new InputFilter[1];
        // The place text is capped at 100 characters.
        filterArray[0] = new InputFilter.LengthFilter(100);
        txt.setFilters(filterArray);

        id2view.put(getString(R.string.vaccinoTag_data_somministrazione), findViewById(R.id.vaccino_data_somministrazione_view));

        // se e' salvata la data della prossima vaccinazione la uso come data di somministrazione
        List<String> testo = MainActivity.LeggiFile(this, getString(R.string.ProssimaVaccinazioneFileName));
        // Only a file of exactly one line is used. That line is split on "-" as year-month-day and
        // shown as day / month / year, so "2021-6-15" becomes "15 / 6 / 2021".
        if (testo != null && testo.size() == 1) {
            //splitto i valori di testo
            String[] valori = testo.get(0).split("-");
            String data_form = valori[2].trim() + " / " + valori[1].trim() + " / " + valori[0].trim();
            ((TextView)findViewById(R.id.vaccino_data_somministrazione)).setText(data_form);
        } else
            ((TextView)findViewById(R.id.vaccino_data_somministrazione)).setText(getString(R.string.empty_date));

        // The next-dose field starts disabled and fully transparent; onCheckboxPSClicked makes it
        // usable.
        id2view.put(getString(R.string.vaccinoTag_data_prossima_somministrazione), findViewById(R.id.vaccino_data_prossima_somministrazione_view));
        TextView textView = findViewById(R.id.vaccino_data_prossima_somministrazione);
        textView.setText(getString(R.string.empty_date));
        textView.setEnabled(false);
        textView.setClickable(false);
        textView.setAlpha(0.0f);
    }

    private void BuildRadioForVax(){
        RadioGroup group = findViewById(R.id.vaccino_tipo);

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        int marginInPixels = (int) getResources().getDimension(R.dimen.groupThemeMarqin);
        params.setMargins(marginInPixels, 0, 0, 0);
        group.setLayoutParams(params);

        // The dimension is converted before being applied as an SP text size on each button.
        float textSize = MainActivity.ConvertPixelsToDp(getResources().getDimension(R.dimen.testoRisposta), this);

        int buttonColor = getResources().getColor(R.color.colorVerde);

        List<String> vaccini = MainActivity.LeggiFile(this, getString(R.string.ElencoVacciniFileName));

        // Each line of the vaccine list file becomes one radio button. Its tags carry the answer
        // key and the vaccine name that ChangeRadioGroup stores.
        for( String vaccino : vaccini)
        {
            RadioButton button = new RadioButton(getApplicationContext());
            button.setText(vaccino);
            button.setTextColor(buttonColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            button.setButtonTintList(ColorStateList.valueOf(buttonColor));
            button.setOnClickListener(this::ChangeRadioGroup);
            button.setTag(R.id.tag_key, getString(R.string.vaccinoTag_tipo));
            button.setTag(R.id.tag_value, vaccino);
            group.addView(button);
        }

        // Marks the type as unanswered, so submission is refused until a radio button is checked.
        noAnswerID.add(getString(R.string.vaccinoTag_tipo));
        id2view.put(getString(R.string.vaccinoTag_tipo), findViewById(R.id.vaccino_tipo_view));
    }

    public void onClickSintomiSubmit(View v)
    {
        // Controllo tutte le domande sono state risposte
        View res = ControllaSeRisposteDate();
        // A missing answer stops the submit here, before any other check runs.
        if( res != null)
        {
            VisualizzaMessaggioErrore(res, getString(R.string.completa_error));
            return;
        }

        if(!invioDone) {
            // Controllo i parametri aggiuntivi ed inserisco in una lista gli elementi da inviare
            String tmp_str = ((TextView)findViewById(R.id.vaccino_luogo)).getText().toString();
            // An empty place is refused. When it is filled, the text is stored under the place
            // tag.
            if(tmp_str.isEmpty()) {
                VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_luogo)), getString(R.string.luogo_vaccino));
                return;
            }
            vaccino_value.put(getString(R.string.vaccinoTag_luogo), ((TextView)findViewById(R.id.vaccino_luogo)).getText().toString());

            // controllo che la data sia valida
            tmp_str = ((TextView)findViewById(R.id.vaccino_data_somministrazione)).getText().toString();
            // The picker text is expected as day / month / year. Each part is trimmed before it is
            // parsed.
            String[] date = tmp_str.split("/");

            int giorno  = Integer.parseInt(date[0].trim());
            int mese    = Integer.parseInt(date[1].trim());
            int anno    = Integer.parseInt(date[2].trim());

            // Day and month are zero-padded to keep the stored date as yyyy-mm-dd, so 5/3 becomes
            // "05" and "03". The year is used as typed. This is the format that the next
            // run splits on "-".
            String giorno_string = "" + giorno;
            if(giorno_string.length() == 1)
                giorno_string = "0" + giorno_string;
            String mese_string = "" + mese;
            if(mese_string.length() == 1)
                mese_string = "0" + mese_string;
            String anno_string = "" + anno;
            data_somministrazione = anno_string + "-" + mese_string + "-" + giorno_string;

            // creo la data di oggi azzerando ore, minuti e millisecondi
            Calendar today = Calendar.getInstance();
            today.set(Calendar.MILLISECOND, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.getTime();

            // controllo che la data sia in formato corretto
            dataVaccinazione = Calendar.getInstance();
            // A non-lenient calendar rejects out-of-range fields instead of rolling them over.
            dataVaccinazione.setLenient(false);
            try {
                dataVaccinazione.set(anno, mese - 1, giorno);
                dataVaccinazione.set(Calendar.MILLISECOND, 0);
                dataVaccinazione.set(Calendar.MINUTE, 0);
                dataVaccinazione.set(Calendar.HOUR_OF_DAY, 0);
                // getTime forces the fields to be computed, which is where the non-lenient check
                // throws for a day such as 31/02. That is why the call sits inside the try.
                dataVaccinazione.getTime();
            }
            catch (Exception e) {
                VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_somministrazione)), getString(R.string.data_somministrazione_errata));
                return;
            }

            // controllo che la data non sia posteriore ad oggi
            if(dataVaccinazione.compareTo(today) > 0) {
                VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_somministrazione)), getString(R.string.data_somministrazione_anteriore));
                return;
            }
            vaccino_value.put(getString(R.string.vaccinoTag_data_somministrazione), data_somministrazione);

            // controllo che la data della vaccinazione non sia invertita rispetto a quella precedente
            String [] ultima_data_array = ultima_vaccinzione.get(1).split("-");
            Calendar ultima_data = Calendar.getInstance();
            ultima_data.setLenient(false);
            try {
                ultima_data.set(Integer.parseInt(ultima_data_array[0]), Integer.parseInt(ultima_data_array[1]) - 1, Integer.parseInt(ultima_data_array[2]));
                ultima_data.set(Calendar.MILLISECOND, 0);
                ultima_data.set(Calendar.MINUTE, 0);
                ultima_data.set(Calendar.HOUR_OF_DAY, 0);
                ultima_data.getTime();
            }
            catch (Exception e) {
                VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_somministrazione)), getString(R.string.data_somministrazione_errata));
                return;
            }

            // The new date must be strictly after the previous vaccination. The same day or an
            // earlier one is rejected with the same error as an invalid date.
            if( ultima_data.compareTo(dataVaccinazione) >= 0) {
                VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_somministrazione)), getString(R.string.data_somministrazione_errata));
                return;
            }

            // Any next-dose result from an earlier submit attempt is discarded before the checkbox
            // is read, so a stale value is never sent or saved.
            data_prossima_vaccinazione_ok = false;
            vaccino_value.remove(getString(R.string.vaccinoTag_data_prossima_somministrazione));
            // controllo che se esiste, la data della vaccinazione successiva sia dopo la prossima
            CheckBox prossima_checkbox = findViewById(R.id.vaccino_data_prossima_somministrazione_checkbox);
            if(prossima_checkbox.isChecked())
            {
                tmp_str = ((TextView) findViewById(R.id.vaccino_data_prossima_somministrazione)).getText().toString();

                try {
                    // Unlike the administration date, parse errors here are caught and reported as
                    // a wrong next-dose date.
                    date = tmp_str.split("/");

                    giorno  = Integer.parseInt(date[0].trim());
                    mese    = Integer.parseInt(date[1].trim());
                    anno    = Integer.parseInt(date[2].trim());

                    // Here the date is stored unpadded as year-month-day, so day 5 is written as
                    // "5". The prefill in VaccinoView splits it on "-" and trims each part.
                    vaccino_value.put(getString(R.string.vaccinoTag_data_prossima_somministrazione), anno + "-" + mese + "-" + giorno);

                    // controllo che la data della vaccionazione non sia dopo la prossima
                    Calendar data_prossima  = Calendar.getInstance();
                    data_prossima.setLenient(false);
                    data_prossima.set(anno, mese - 1, giorno);
                    data_prossima.set(Calendar.MILLISECOND, 0);
                    data_prossima.set(Calendar.MINUTE, 0);
                    data_prossima.set(Calendar.HOUR_OF_DAY, 0);
                    data_prossima.getTime();

                    // The next dose must fall strictly after the administration date. On failure
                    // the value put into vaccino_value stays there, but the flag remains false.
                    if(dataVaccinazione.compareTo(data_prossima) >= 0) {
                        VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_prossima_somministrazione)), getString(R.string.data_prossima_somministrazione_errata));
                        return;
                    }
                    // Data ok. Per non ricontrollare all'ultimo momento mi salvo il risultato del controllo
                    data_prossima_vaccinazione_ok = true;
                }
                catch (Exception e) {
                    VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_prossima_somministrazione)), getString(R.string.data_prossima_somministrazione_errata));
                    return;
                }
            }

            // mi salvo l'uid
            try {
                // Any exception while reading the UID or preparing the send is caught below and
                // reported through SubmitVaccinoFinish with noUID_error.
                String uid = MainActivity.LeggiFile(this, getString(R.string.IDFileName)).get(0);
                if(uid != null)
                {
                    vaccino_value.put(getString(R.string.id), uid);

                    // Ora creo la struttura dati corretta
                    List<Pair<String, String>> value2send = new ArrayList<>();
                    // Every collected answer, with the UID among them, becomes a key-value pair
                    // for BuildSendDataList.
                    for( Map.Entry<String, String> mp : vaccino_value.entrySet() )
                        value2send.add(new Pair<> (mp.getKey(), mp.getValue()));
                    List<DatoDaInviare> toSend = MainActivity.BuildSendDataList(value2send);

                    // invio i dati al server
                    invioDone = true;

                    ((Button)findViewById(R.id.invia_button)).setEnabled(false);
                    String sub_text = getString(R.string.pre_msg_1);
                    ((TextView)findViewById(R.id.messaggio_risultato_text)).setText(sub_text);
                    ((CardView )findViewById(R.id.messaggio_risultato_card)).setVisibility(View.VISIBLE);

                    // The handler is bound to the main looper, so the completion callback can
                    // update views.
                    Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
                    // The callback passes the result it receives on to SubmitVaccinoFinish.
                    new SubmitDatiThread(new SubmitDatiCompleted<String>() {
                        @Override
                        public Void call() {
                            SubmitVaccinoFinish(result);
                            return null;
                        }
                        }, getString(R.string.VaccinoURL), toSend, this, mainThreadHandler).execute();
                }
            }
            catch(Exception e)
            {
                // Reuses the noUID_error string as the response, so SubmitVaccinoFinish picks the
                // no-UID message.
                SubmitVaccinoFinish(getString(R.string.noUID_error));
            }
        }
    }

    /**
     * Scrolls to the offending view and shows a one-button dialog that closes by itself after 5000
     * ms.
     */
    private void VisualizzaMessaggioErrore(View view, String message) {

        // Dirigo la vista sull'elemento da correggere
        MainActivity.scrollToView(findViewById(R.id.scrollView), view);

        // Show error message Message
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle("");

        builder.setPositiveButton("Continua", (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();

        // se l'utente non clicca da nessuna parte chiudo dopo 5 secondi
        Handler handler = new Handler();
        Runnable runnable = () -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        };
        // Whichever dismissal comes first, the pending auto-close is removed.
        dialog.setOnDismissListener(dialog1 -> handler.removeCallbacks(runnable));

        handler.postDelayed(runnable, 5000);
    }

    /**
     * Returns the view the user must fix first, or null when nothing is missing. A date still at
     * its empty placeholder comes first, then the first unanswered tag in sorted order.
     */
    private View ControllaSeRisposteDate()
    {
        // la data vuota contiene dei trattini
        TextView txt = findViewById(R.id.vaccino_data_somministrazione);
        // This relies on the empty-date placeholder containing "-", while picked dates use "/".
        if(txt.getText().toString().contains("-"))
            return id2view.get(getString(R.string.vaccinoTag_data_somministrazione));

        if( !noAnswerID.isEmpty())
          return id2view.get(noAnswerID.first());

        return null;
    }

    /**
     * Handles the server answer. A null or empty answer means success, noUID_error means the UID
     * could not be read, and anything else is a server error.
     */
    public void SubmitVaccinoFinish(String risposta_server)
    {
        String vaccino_msg;
        boolean isOK = false;

        if(risposta_server == null || risposta_server.equals(""))
        {
            isOK = true;
            Calendar today = Calendar.getInstance();
            today.set(Calendar.MILLISECOND, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.HOUR_OF_DAY, 0);

            // The millisecond gap is rounded to whole days, so a gap that is one hour short of a
            // day still counts as one. For example, a vaccination three days ago gives 3.
            long diff = today.getTimeInMillis() - dataVaccinazione.getTimeInMillis();
            long differenceDates = Math.round(diff/(24 * 60 * 60 * 1000.f));

            // A gap of up to 7 days selects the "futuro" message, and a longer gap selects
            // "passato". For example, a 10-day gap gives "passato".
            if( differenceDates <= 7 )
            {
                vaccino_msg = getString(R.string.vaccinazione_msg_finale_futuro);
            }
            else
            {
                vaccino_msg = getString(R.string.vaccinazione_msg_finale_passato);
            }
        }
        else if(risposta_server.equals(getString(R.string.noUID_error)))
        {
            // Clearing the flag allows another send, which keeps failures apart from the success
            // path.
            invioDone = false;
            vaccino_msg = getString(R.string.noUID_msg);
        }
        else
        {
            invioDone = false;
            vaccino_msg = getString(R.string.server_msg_2);
        }

        ((TextView)findViewById(R.id.messaggio_risultato_text)).setText(vaccino_msg);
        CardView card = findViewById(R.id.messaggio_risultato_card);
        card.setVisibility(View.VISIBLE);

        // The delay length comes from the messageServerTimer resource. After it, the card is
        // hidden and the activity closes with the outcome.
        final boolean isOK_temp = isOK;
        new Handler().postDelayed(() -> {
            card.setVisibility(View.INVISIBLE);
            ChiudiVaccino(isOK_temp);
        }, getResources().getInteger(R.integer.messageServerTimer));
    }

    /**
     * On success, this rewrites the stored state and returns RISULTATO_OK; otherwise it returns
     * RISULTATO_KO. Either way the activity finishes.
     */
    public void ChiudiVaccino(boolean allOK) {

        if( allOK )
        {
            // submit corretto. Scrivo su file e mi preparo alla chiusura
            String message = vaccino_value.get(getString(R.string.vaccinoTag_tipo)) + "\n" + data_somministrazione;
            MainActivity.ScriviFile(this, getString(R.string.VaccinazioneFileName), message);

            // cancello l'eventuale file scritto dai sintomi
            MainActivity.CancellaFile(this, getString(R.string.SintomiInviatiFileName));

            // scrivo la data per la prossima vaccinazione solo se il controllo e' stato eseguito
            if(data_prossima_vaccinazione_ok && vaccino_value.containsKey(getString(R.string.vaccinoTag_data_prossima_somministrazione)))
            {
                String dataProxVaccino = vaccino_value.get(getString(R.string.vaccinoTag_data_prossima_somministrazione));

                // Stores the unpadded year-month-day value, which VaccinoView prefills on the next
                // run. When no checked date was saved, the file is deleted instead, so no old date
                // is offered again.
                MainActivity.ScriviFile(this, getString(R.string.ProssimaVaccinazioneFileName), dataProxVaccino);
            }
            else
                MainActivity.CancellaFile(this, getString(R.string.ProssimaVaccinazioneFileName));
            setResult(MainActivity.RISULTATO_OK);
        }
        else
            // errore.o invio non corretto
            setResult(MainActivity.RISULTATO_KO);

        finish();
    }

    /**
     * The picker fragment receives the target text view, which it fills with the chosen date.
     */
    public void ShowDataSomministrazionePickerDialog(View v) {
        MainActivity.DatePickerFragment newFragment = new MainActivity.DatePickerFragment(findViewById(R.id.vaccino_data_somministrazione));
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void ShowDataProssimaSomministrazionePickerDialog(View v) {
        MainActivity.DatePickerFragment newFragment = new MainActivity.DatePickerFragment(findViewById(R.id.vaccino_data_prossima_somministrazione));
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Checking the box makes the next-dose field visible and tappable, and unchecking hides and
     * disables it. Only a checked box makes submit read this field.
     */
    public void onCheckboxPSClicked(View view) {
        CheckBox checkBox = (CheckBox) view;
        TextView prossima = findViewById(R.id.vaccino_data_prossima_somministrazione);
        if(checkBox.isChecked())
        {
            prossima.setEnabled(true);
            prossima.setClickable(true);
            prossima.setAlpha(1.0f);
        }
        else
        {
            prossima.setEnabled(false);
            prossima.setClickable(false);
            prossima.setAlpha(0.0f);
        }
    }

    public void ChangeRadioGroup(View view)
    {
        String keyName = (String) view.getTag(R.id.tag_key);
        String value = (String) view.getTag(R.id.tag_value);
        RadioButton radio = (RadioButton) view;
        // Only a check is handled. Radio buttons in one group uncheck each other, so the last one
        // picked overwrites the stored type.
        if(radio.isChecked())
        {
            vaccino_value.put(keyName, value);
            noAnswerID.remove(keyName);
        }
    }
}
