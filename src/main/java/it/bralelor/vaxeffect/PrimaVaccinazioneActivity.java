/*
 * Shows a first-vaccination form and sends it to the server. The vaccine choices are built at
 * runtime from a locally stored list. The place, the dates and the symptom answers are collected
 * into a sorted tag-to-value map and validated. onClickSintomiSubmit then posts them, together
 * with the stored user ID, to the VaccinoURL endpoint on a SubmitDatiThread. The thread's result
 * reaches SubmitDatiFinish, which shows a message for a fixed time and then calls ChiudiIntent to
 * save local files, set the activity result and finish. VaccinoView must run before any click
 * handler, because it creates the shared collections.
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
import android.view.ViewGroup;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public class PrimaVaccinazioneActivity extends AppCompatActivity {

    /**
     * Answers keyed by the tag strings from resources. Because this is a TreeMap, its entries
     * become request parameters in key order.
     */
    private TreeMap<String, String> vaccino_value;
    /**
     * Tags of required questions that have no answer yet. ControllaSeRisposteDate points the user
     * at the view of first(), which is the smallest tag in sort order.
     */
    private TreeSet<String> noAnswerID;
    /**
     * Maps each tag to the container view that is used as the scroll target when an error is shown
     * for that question.
     */
    private TreeMap<String, View> id2view;
    /**
     * Set once a request is under way, so repeated taps send nothing. SubmitDatiFinish clears it
     * on failure.
     */
    private boolean invioDone=false;
    /**
     * Assigned by onClickSintomiSubmit and later read by SubmitDatiFinish to count the days since
     * the vaccination.
     */
    private Calendar dataVaccinazione;
    private String data_somministrazione="";
    /**
     * True only between onCreate and the first onResume that follows it.
     */
    private boolean isOncreate=false;
    /**
     * True only when the optional next-dose date parsed, passed the non-lenient check and is later
     * than the vaccination date. ChiudiIntent stores that date only in this case.
     */
    private boolean data_prossima_vaccinazione_ok=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prima_vaccinazione);
        VaccinoView();
        isOncreate=true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume that does not come straight after onCreate ends the form with the
        // BACKSPLASHSCREEN result instead of showing it again.
        if(!isOncreate) {
            setResult(MainActivity.BACKSPLASHSCREEN);
            finish();
        }
        isOncreate=false;
    }

    /** INTERFACCIA DI VACCINO **/
    private void VaccinoView() {
        // Istanzio le strutture dati di appoggio
        vaccino_value =new TreeMap<>();
        noAnswerID =new TreeSet<>();
        id2view =new TreeMap<>();

        // Modifico il layout in base a quanto letto da File
        BuildRadioForVax();

        // Luogo vaccinazione
        id2view.put(getString(R.string.vaccinoTag_luogo),findViewById(R.id.vaccino_luogo_view));
        // Setto la lunghezza massima del testo inseribile
        ((EditText)findViewById(R.id.vaccino_luogo)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });

        // Data Vaccinazione
        id2view.put(getString(R.string.vaccinoTag_data_somministrazione),findViewById(R.id.vaccino_data_somministrazione_view));
        // The next-vaccination date saved by ChiudiIntent as yyyy-mm-dd is offered as the default
        // administration date. It is used only when the file has exactly one line.
        List<String> data = MainActivity.LeggiFile(this,getString(R.string.ProssimaVaccinazioneFileName));
        if(data!=null && data.size()==1) {
            String din[] = data.get(0).split("-");
            // The three parts are reversed, so "yyyy-mm-dd" becomes "dd / mm / yyyy", the form
            // that onClickSintomiSubmit splits on '/'.
            String dout = din[2].trim()+" / "+din[1].trim()+" / "+din[0].trim();
            ((TextView)findViewById(R.id.vaccino_data_somministrazione)).setText(dout);
        }else{
            ((TextView)findViewById(R.id.vaccino_data_somministrazione)).setText(getString(R.string.empty_date));
        }

        // Data prossima vaccinazione
        id2view.put(getString(R.string.vaccinoTag_data_prossima_somministrazione),findViewById(R.id.vaccino_data_prossima_somministrazione_view));
        // The next-dose date starts invisible (alpha 0), disabled and unclickable.
        // onCheckboxPSClicked switches it on only while its checkbox is ticked.
        TextView data_prossima_view = findViewById(R.id.vaccino_data_prossima_somministrazione);
        data_prossima_view.setText(getString(R.string.empty_date));
        data_prossima_view.setEnabled(false);
        data_prossima_view.setClickable(false);
        data_prossima_view.setAlpha(0.0f);

        // Descrizione sintomi
        TextView vS = findViewById(R.id.vaccino_sintomi_descrizione);
        // toHexString of an opaque ARGB color gives "aarrggbb". Dropping the first two characters
        // leaves "rrggbb" for the HTML color passed to GetColoredSpanned.
        String color = Integer.toHexString(getResources().getColor(R.color.colorCeleste));
        color = color.substring(2);
        vS.setText(Html.fromHtml(
            (getString(R.string.sintomi_descrizione_pre_1)).toUpperCase() + "<b> " +
            MainActivity.GetColoredSpanned(
                (getString(R.string.sintomi_descrizione_pre_2)).toUpperCase(),
                "#"+color,
                null
            )+ " </b>" +
            (getString(R.string.sintomi_descrizione_pre_3)).toUpperCase()
        ));

        // Sintomi Febbre
        id2view.put(getString(R.string.sintomiTag_febbre),findViewById(R.id.sintomi_febbre_view));
        // Each symptom group starts cleared and its tag is added to noAnswerID. Submission stays
        // blocked until a checked button carrying that tag removes it in ChangeRadioGroup.
        RadioGroup rg = findViewById(R.id.sintomi_febbre);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_febbre));

        // Sintomi Cefalea
        id2view.put(getString(R.string.sintomiTag_cefalea),findViewById(R.id.sintomi_cefalea_view));
        rg = findViewById(R.id.sintomi_cefalea);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_cefalea));

        // Sintomi Stanchezza
        id2view.put(getString(R.string.sintomiTag_stanchezza),findViewById(R.id.sintomi_stanchezza_view));
        rg = findViewById(R.id.sintomi_stanchezza);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_stanchezza));

        // Sintomi Dolori Muscolari
        id2view.put(getString(R.string.sintomiTag_muscolari),findViewById(R.id.sintomi_muscolari_view));
        rg = findViewById(R.id.sintomi_muscolari);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_muscolari));

        // Sintomo Gonfiore Linfonodi
        id2view.put(getString(R.string.sintomiTag_linfonodi),findViewById(R.id.sintomi_linfonodi_view));
        rg = findViewById(R.id.sintomi_linfonodi);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_linfonodi));

        // Sintomi Dolori Articolari
        id2view.put(getString(R.string.sintomiTag_articolari),findViewById(R.id.sintomi_articolari_view));
        rg = findViewById(R.id.sintomi_articolari);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_articolari));

        // Sintomi Parestesie
        id2view.put(getString(R.string.sintomiTag_parestesie),findViewById(R.id.sintomi_parestesie_view));
        rg = findViewById(R.id.sintomi_parestesie);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_parestesie));

        // Sintomi Vertigini
        id2view.put(getString(R.string.sintomiTag_vertigini),findViewById(R.id.sintomi_vertigini_view));
        rg = findViewById(R.id.sintomi_vertigini);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_vertigini));

        // Sintomi Sonnolenza
        id2view.put(getString(R.string.sintomiTag_sonnolenza),findViewById(R.id.sintomi_sonnolenza_view));
        rg = findViewById(R.id.sintomi_sonnolenza);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_sonnolenza));

        // Sintomi Nausea
        id2view.put(getString(R.string.sintomiTag_nausea),findViewById(R.id.sintomi_nausea_view));
        rg = findViewById(R.id.sintomi_nausea);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_nausea));

        // Sintomi Dolori Addominali
        id2view.put(getString(R.string.sintomiTag_addominali),findViewById(R.id.sintomi_addominali_view));
        rg = findViewById(R.id.sintomi_addominali);
        rg.clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_addominali));

        // Altro sintomo
        id2view.put(getString(R.string.sintomiTag_altro),findViewById(R.id.sintomi_altro_view));
        // Setto la lunghezza massima del testo inseribile
        ((EditText)findViewById(R.id.sintomi_altro)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
    }

    /**
     * Adds one radio button per line of the ElencoVacciniFileName file, then registers the
     * vaccine-type question as required. It is called from VaccinoView only after noAnswerID and
     * id2view exist.
     */
    private void BuildRadioForVax() {
        // Pesco il Radio Group dove devo inserire le scelte del vaccino
        RadioGroup rg = findViewById(R.id.vaccino_tipo);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only a left margin is set, taken from a dimension resource.
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.groupThemeMarqin),0,0,0);
        rg.setLayoutParams(layoutParams);
        // imposto le dimensioni del testo
        float fontSize = MainActivity.ConvertPixelsToDp(getResources().getDimension(R.dimen.testoRisposta),this);
        int color = getResources().getColor(R.color.colorVerde);
        for(String v : MainActivity.LeggiFile(this,getString(R.string.ElencoVacciniFileName))) {
            // Costruisco il Radio Button per la scelta del vaccino
            RadioButton newRB = new RadioButton(getApplicationContext());
            // setto il titolo del bottone
            newRB.setText(v);
            // setto colore e dimensione del testo
            newRB.setTextColor(color);
            // The value from MainActivity.ConvertPixelsToDp is applied in sp units, so the text
            // size follows the user's font scaling.
            newRB.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
            newRB.setButtonTintList(ColorStateList.valueOf(color));
            // setto il listener al click per salvare le risposte
            newRB.setOnClickListener(this::ChangeRadioGroup);
            // salvo il contenuto del bottone
            newRB.setTag(R.id.tag_key,getString(R.string.vaccinoTag_tipo));
            // The value tag is the line text itself, so the answer sent is exactly the name listed
            // in the file.
            newRB.setTag(R.id.tag_value,v);
            // Lo aggiungo al gruppo di bottoni
            rg.addView(newRB);
        }
        // Inserisco la domanda sul tipo di vaccino tra le domande per cui e' necessaria una risposta
        noAnswerID.add(getString(R.string.vaccinoTag_tipo));
        id2view.put(getString(R.string.vaccinoTag_tipo),findViewById(R.id.vaccino_tipo_view));
    }

    /** ON CLICK METHODS **/
    public void onClickSintomiSubmit(View view) {
        // Missing answers are checked before invioDone, so an incomplete form still gets an error
        // message while a send is pending.
        View v = ControllaSeRisposteDate();
        if (v != null) {
            VisualizzaMessaggioErrore(v,getString(R.string.completa_error));
            return;
        }

        if (invioDone) {
            return;
        }

        // Leggo il Luogo della Vaccinazione e mi assicuro che sia un nome valido
        if(((TextView)findViewById(R.id.vaccino_luogo)).getText().toString().isEmpty()){
            // An empty place stops the submission and scrolls to the place question.
            VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_luogo)),getString(R.string.luogo_vaccino));
            return;
        }
        vaccino_value.put(
            getString(R.string.vaccinoTag_luogo)
            ,((TextView)findViewById(R.id.vaccino_luogo)).getText().toString()
        );

        // Leggo la data della vaccinazione e mi assicuro che sia una data passata
        String[] din = ((TextView)findViewById(R.id.vaccino_data_somministrazione)).getText().toString().split("/");
        // The picker text is split into day, month and year, then padded back to two digits. For
        // example, day 5 and month 3 become "05" and "03", so the value sent is yyyy-mm-dd.
        int d = Integer.parseInt(din[0].trim());
        int m = Integer.parseInt(din[1].trim());
        int y = Integer.parseInt(din[2].trim());
        String ds = d+"";
        if(ds.length()==1) ds="0"+ds;
        String ms = m+"";
        if(ms.length()==1) ms="0"+ms;
        String ys = y+"";
        data_somministrazione=ys+"-"+ms+"-"+ds;
        vaccino_value.put(getString(R.string.vaccinoTag_data_somministrazione),data_somministrazione);
        // mi assicuro che sia una data valida
        Calendar today = Calendar.getInstance();
        today.set(Calendar.MILLISECOND, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        // getTime() makes the Calendar recompute after the field changes, so today holds midnight
        // of the current day for the comparison below.
        today.getTime();
        dataVaccinazione = Calendar.getInstance();
        // With leniency off, an impossible day such as day 31 of month 2 makes getTime() throw
        // IllegalArgumentException instead of rolling into the next month. The catch turns that
        // into the wrong-date message.
        dataVaccinazione.setLenient(false);
        try {
            dataVaccinazione.set(y, m - 1, d);
            dataVaccinazione.set(Calendar.MILLISECOND, 0);
            dataVaccinazione.set(Calendar.MINUTE, 0);
            dataVaccinazione.set(Calendar.HOUR_OF_DAY, 0);
            dataVaccinazione.getTime();
        }catch (Exception e) {
            VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_somministrazione)),getString(R.string.data_somministrazione_errata));
            return;
        }
        // Mi assicuro che non sia una data successiva a quella di oggi
        if(dataVaccinazione.compareTo(today) > 0){
            VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_somministrazione)),getString(R.string.data_somministrazione_anteriore));
            return;
        }

        // Se c'e' una data prossima vaccinazione, mi assicuro che sia valida
        data_prossima_vaccinazione_ok=false;
        // The key is removed first, so a date left over from an earlier failed attempt is not sent
        // once the checkbox is unticked.
        vaccino_value.remove(getString(R.string.vaccinoTag_data_prossima_somministrazione));
        if(((CheckBox)findViewById(R.id.vaccino_data_prossima_somministrazione_checkbox)).isChecked()) {
            String[] din1 = ((TextView) findViewById(R.id.vaccino_data_prossima_somministrazione)).getText().toString().split("/");
            try {
                int d1 = Integer.parseInt(din1[0].trim());
                int m1 = Integer.parseInt(din1[1].trim());
                int y1 = Integer.parseInt(din1[2].trim());
                // setto la data della prossima vaccinazione a valore sulle regole di formato
                String d1s = d1+"";
                if(d1s.length()==1) d1s="0"+d1s;
                String m1s = m1+"";
                if(m1s.length()==1) m1s="0"+m1s;
                String y1s = y1+"";
                // This is stored before the date is validated; data_prossima_vaccinazione_ok, not
                // the key, marks it as valid.
                vaccino_value.put(getString(R.string.vaccinoTag_data_prossima_somministrazione),y1s+"-"+m1s+"-"+d1s);
                // mi assicuro che sia una data valida
                Calendar prossimaVaccinazione = Calendar.getInstance();
                prossimaVaccinazione.setLenient(false);
                prossimaVaccinazione.set(y1, m1 - 1, d1);
                prossimaVaccinazione.set(Calendar.MILLISECOND, 0);
                prossimaVaccinazione.set(Calendar.MINUTE, 0);
                prossimaVaccinazione.set(Calendar.HOUR_OF_DAY, 0);
                prossimaVaccinazione.getTime();
                // mi assicuro che sia una data successiva a quella della vaccinazione
                if(dataVaccinazione.compareTo(prossimaVaccinazione) >= 0) {
                    VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_prossima_somministrazione)),getString(R.string.data_prossima_somministrazione_errata));
                    return;
                }
                data_prossima_vaccinazione_ok=true;
            }catch (Exception e) {
                VisualizzaMessaggioErrore(id2view.get(getString(R.string.vaccinoTag_data_prossima_somministrazione)),getString(R.string.data_prossima_somministrazione_errata));
                return;
            }
        }

        // The free-text symptom is added only when it is not empty; otherwise its key is absent
        // from the request.
        if(!((TextView)findViewById(R.id.sintomi_altro)).getText().toString().isEmpty())
            vaccino_value.put(getString(R.string.sintomiTag_altro),((TextView)findViewById(R.id.sintomi_altro)).getText().toString());

        try {
            // requireNonNull throws when the ID file cannot be read, and get(0) throws when the
            // file is empty. Both land in the catch below, which reports noUID_error through
            // SubmitDatiFinish.
            String uid = Objects.requireNonNull(MainActivity.LeggiFile(this, getString(R.string.IDFileName))).get(0);
            if (uid != null) {
                // The user ID is stored under the R.string.id tag, so it travels with the answers
                // as an ordinary parameter.
                vaccino_value.put(getString(R.string.id), uid);
                List<Pair<String, String>> req_params_list = new ArrayList<>();
                for (Map.Entry<String, String> entry : vaccino_value.entrySet()) {
                    req_params_list.add(new Pair<>(entry.getKey(), entry.getValue()));
                }
                List<DatoDaInviare> data_to_send = MainActivity.BuildSendDataList(req_params_list);
                // invioDone and the disabled button are both set before the thread starts, which
                // blocks a second send.
                invioDone = true;
                ((Button) findViewById(R.id.invia_button)).setEnabled(false);
                // This waiting message stays visible until SubmitDatiFinish replaces it.
                String msg = getString(R.string.pre_msg_1);
                ((TextView)findViewById(R.id.messaggio_risultato_text)).setText(msg);
                ((CardView)findViewById(R.id.messaggio_risultato_card)).setVisibility(View.VISIBLE);
                Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
                SubmitDatiThread submitDatiThread = new SubmitDatiThread(
                    new SubmitDatiCompleted<String>() {
                        @Override
                        public Void call() {
                            // The result field of the completion object is handed on.
                            // SubmitDatiFinish treats null or an empty string as success.
                            SubmitDatiFinish(result);
                            return null;
                        }
                    }
                    ,getString(R.string.VaccinoURL)
                    ,data_to_send
                    ,this
                    ,handler
                );
                submitDatiThread.execute();
            }
        }catch (Exception e) {
            SubmitDatiFinish(getString(R.string.noUID_error));
        }
    }

    /**
     * Scrolls to the question's view, then shows a dialog that closes itself after 5000 ms unless
     * the user dismisses it first.
     */
    private void VisualizzaMessaggioErrore(View view ,String msg ) {
        MainActivity.scrollToView(findViewById(R.id.scrollView),view);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setTitle("");
        builder.setPositiveButton("Continua", (dialog, id) -> dialog.dismiss());
        final AlertDialog dialog = builder.create();
        dialog.show();

        final Handler handler  = new Handler();
        final Runnable runnable = () -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        };
        // Removing the callback on dismissal stops the delayed runnable once the dialog has been
        // closed by hand.
        dialog.setOnDismissListener(dialog1 -> handler.removeCallbacks(runnable));
        handler.postDelayed(runnable, 5000);
    }

    /**
     * Returns the view to point the user at, or null when everything required is answered. An
     * administration-date text that still contains '-' is reported first, then the first tag left
     * in noAnswerID.
     */
    private View ControllaSeRisposteDate() {
        if(((TextView)findViewById(R.id.vaccino_data_somministrazione)).getText().toString().contains("-"))
            return id2view.get(getString(R.string.vaccinoTag_data_somministrazione));
        else if(!noAnswerID.isEmpty())
            return id2view.get(noAnswerID.first());
        else
            return null;
    }

    /**
     * A null or empty message means the send succeeded. Any other text is an error: it shows
     * noUID_msg for the missing-ID case and server_msg_2 otherwise.
     */
    public void SubmitDatiFinish(String msg) {
        boolean okSubmit = true;
        if(msg != null && !msg.equals("")) {
            if(msg.equals(getString(R.string.noUID_error))) {
                msg = getString(R.string.noUID_msg);
            }else {
                msg = getString(R.string.server_msg_2);
            }
            // Clearing invioDone allows another send, but the timer below still closes the
            // activity with RISULTATO_KO.
            invioDone = false;
            okSubmit = false;
        }else {
            // Controllo se la vaccinazione e' vicina o lontana rispetto ad oggi
            Calendar today = Calendar.getInstance();
            today.set(Calendar.MILLISECOND, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.HOUR_OF_DAY, 0);
            // The millisecond difference is divided by one day and rounded, so a clock change
            // still yields whole days; for example, 71 hours rounds to 3. A vaccination at most 7
            // days old, today included, gets the "futuro" message, and an older one gets
            // "passato".
            long diffInDays = Math.round(((float)(today.getTimeInMillis() - dataVaccinazione.getTimeInMillis()))/(24*60*60*1000));
            if (diffInDays <= 7) {
                msg = getString(R.string.vaccinazione_msg_finale_futuro);
            } else {
                msg = getString(R.string.vaccinazione_msg_finale_passato);
            }
        }
        ((TextView)findViewById(R.id.messaggio_risultato_text)).setText(msg);
        // Mostro il messaggio per n secondi e poi lo nascondo e chiudo l'activity se necessario
        CardView cv = findViewById(R.id.messaggio_risultato_card);
        cv.setVisibility(View.VISIBLE);
        // Copied to a final local because the delayed lambda can only capture effectively final
        // values.
        final boolean finalOkSubmit = okSubmit;
        final Handler handler  = new Handler();
        // After messageServerTimer milliseconds the card is hidden and ChiudiIntent runs with the
        // outcome captured above.
        handler.postDelayed(() -> {
            cv.setVisibility(View.INVISIBLE);
            ChiudiIntent(finalOkSubmit);
        }, getResources().getInteger(R.integer.messageServerTimer));
    }

    /** DATA PICKER **/
    public void ShowDataSomministrazionePickerDialog(View view) {
        // The fragment receives the TextView it fills, which is the one that onClickSintomiSubmit
        // later parses.
        MainActivity.DatePickerFragment newFragment = new MainActivity.DatePickerFragment(findViewById(R.id.vaccino_data_somministrazione));
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void ShowDataProssimaSomministrazionePickerDialog(View view) {
        MainActivity.DatePickerFragment newFragment = new MainActivity.DatePickerFragment(findViewById(R.id.vaccino_data_prossima_somministrazione));
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /** CHECKBOX HANDLER ON CLICK **/
    public void onCheckboxPSClicked(View view) {
        // The date field is only hidden, not cleared, when the box is unticked;
        // onClickSintomiSubmit ignores it unless the box is checked.
        boolean checked = ((CheckBox) view).isChecked();
        TextView v = findViewById(R.id.vaccino_data_prossima_somministrazione);
        if(checked){
            // checkbox checked - rendo visibile e selezionabile la data
            v.setEnabled(true);
            v.setClickable(true);
            v.setAlpha(1.0f);
        }else {
            // checkbox unchecked - nascondo la data
            v.setEnabled(false);
            v.setClickable(false);
            v.setAlpha(0.0f);
        }
    }

    /** CHIUDI INTENT E SETTA I PARAMETRI **/
    public void ChiudiIntent(boolean ok_submit) {
        // Scrivo quando l'utente ha atterrato in PrimaVaccinazioneActivity l'ultima volta
        if(ok_submit) {
            // The timestamp uses the default locale's date-time format.
            String d = DateFormat.getDateTimeInstance().format(new Date());
            MainActivity.ScriviFile(this, getString(R.string.PrimaVaccinazioneToggleFileName), d);
            // scrivo che ho fatto una vaccinazione nel file predisposto
            d = vaccino_value.get(getString(R.string.vaccinoTag_tipo)) + "\n" + data_somministrazione;
            // The file holds two lines: the chosen vaccine name, then the yyyy-mm-dd date.
            MainActivity.ScriviFile(this, getString(R.string.VaccinazioneFileName), d);
            // setto l'informazione sulla data della prossima vaccinazione
            if(data_prossima_vaccinazione_ok && vaccino_value.containsKey(getString(R.string.vaccinoTag_data_prossima_somministrazione))) {
                // The date is written only after it passed validation. Otherwise an older
                // next-dose file is deleted, so VaccinoView will not offer it as the default date
                // next time.
                d = vaccino_value.get(getString(R.string.vaccinoTag_data_prossima_somministrazione));
                MainActivity.ScriviFile(this, getString(R.string.ProssimaVaccinazioneFileName), d);
            }else {
                // cancello la traccia della prossima vaccinazione - se presente
                MainActivity.CancellaFile(this, getString(R.string.ProssimaVaccinazioneFileName));
            }
            // The caller receives RISULTATO_OK only after all the local files have been written.
            setResult(MainActivity.RISULTATO_OK);
        }else {
            setResult(MainActivity.RISULTATO_KO);
        }
        finish();
    }

    /** ALTRE METODI **/
    public void ChangeRadioGroup(View v) {
        // se il bottone e' selezionato salvo la risposta nella struttura dati
        String tag_key = (String) v.getTag(R.id.tag_key);
        String tag_value = (String) v.getTag(R.id.tag_value);
        // Only a checked button records its answer. Checking another button in the same group
        // overwrites the value under the same key.
        if(((RadioButton)v).isChecked()) {
            vaccino_value.put(tag_key, tag_value);
            noAnswerID.remove(tag_key);
        }
    }

}
