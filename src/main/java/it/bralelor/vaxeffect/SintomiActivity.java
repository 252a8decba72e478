/*
 * Shows a post-vaccination symptom questionnaire, collects one answer per radio group plus
 * optional free text, and posts them together with the stored session ID. SintomiView resets every
 * group and marks each tag pending, ChangeRadioGroup records a checked option and clears its tag,
 * and onClickSintomiSubmit refuses to send while any tag is pending. Otherwise it hands the
 * answers to SubmitDatiThread, whose callback runs SubmitSintomiFinish on the main thread. That
 * method shows an outcome message and, after a timer, ChiudiSintomi records the send time on
 * success, sets the activity result and finishes. The invioDone flag stops a second send while one
 * is in flight or after success.
 */
package it.bralelor.vaxeffect;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.os.HandlerCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public class SintomiActivity extends AppCompatActivity
{
    /**
     * Answers keyed by symptom tag; at submit time the free text and the session ID are added
     * under their own keys, and the whole map goes out as request pairs in key order.
     */
    private TreeMap<String,String> sintomi_value;
    /**
     * Tags of radio questions not yet answered; being a TreeSet, first() yields the smallest tag
     * by string order, not the topmost question on screen.
     */
    private TreeSet<String> noAnswerID;
    /**
     * Maps each tag to the container view to scroll to when that question still needs an answer.
     */
    private TreeMap<String,View> id2view;
    /**
     * Set once a send starts and cleared only on failure, so repeated taps cannot send the same
     * answers twice.
     */
    private boolean invioDone = false;
    /**
     * True only between onCreate and the onResume that follows it, which lets onResume tell a
     * fresh start from a return to the screen.
     */
    private boolean isOncreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sintomi);
        // The vaccination file's second line (index 1) holds the date shown in the intro text; a
        // list with fewer than two lines makes get(1) throw.
        String vaccinazione_data = MainActivity.LeggiFile(this, getString(R.string.VaccinazioneFileName)).get(1);
        // getColor gives an ARGB int and the hex string drops its first two characters, the alpha,
        // so 0xFF112233 becomes "ff112233" and then "112233" for the HTML colour.
        String colorCeleste = Integer.toHexString(getResources().getColor(R.color.colorCeleste)).substring(2);
        TextView testo_sintomi = findViewById(R.id.testo_sintomi_post);
        // &nbsp; keeps the spaces between the joined fragments once the HTML is parsed.
        testo_sintomi.setText(Html.fromHtml(getString(R.string.sintomi_descrizione_post_1) + "&nbsp;" + MainActivity.GetColoredSpanned(getString(R.string.sintomi_descrizione_post_2), "#" +colorCeleste , null) + "&nbsp;" +
                getString(R.string.sintomi_descrizione_post_3) + "&nbsp;" + MainActivity.GetColoredSpanned(MainActivity.DataToSting(vaccinazione_data), "#" + colorCeleste, null) + "&nbsp;" +
                getString(R.string.sintomi_descrizione_post_4)));
        // Marks the coming onResume as part of creation so that it does not close the screen.
        isOncreate = true;
        SintomiView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Any later onResume means the user came back to an already-created screen, so the
        // activity reports BACKSPLASHSCREEN to its caller and closes.
        if (!isOncreate)
        {
            setResult(MainActivity.BACKSPLASHSCREEN);
            finish();
        }
        isOncreate = false;
    }

    private void SintomiView()
    {
        List<String> messaggio_lavoro = MainActivity.LeggiFile(this, getString(R.string.MessaggioEntiLavoroFileName));
        TextView messaggio = findViewById(R.id.testo_sintomi_avviso);
        // The message file is used only when it has exactly two lines, and its second line is
        // shown; otherwise the default warning string appears.
        if(messaggio_lavoro != null && messaggio_lavoro.size() == 2)
            messaggio.setText(messaggio_lavoro.get(1));
        else
            messaggio.setText(getString(R.string.sintomi_preoccupato));

        // New collections each time the form is built, so no answer or pending tag survives from
        // an earlier build.
        sintomi_value = new TreeMap<>();
        noAnswerID = new TreeSet<>();
        id2view = new TreeMap<>();

        //Febbre
        id2view.put(getString(R.string.sintomiTag_febbre), findViewById(R.id.sintomi_febbre_view));
        (((RadioGroup) findViewById(R.id.sintomi_febbre))).clearCheck();
        // Each radio question starts unanswered: clearCheck removes any preselection and the tag
        // stays in noAnswerID until ChangeRadioGroup sees a checked option.
        noAnswerID.add(getString(R.string.sintomiTag_febbre));
        //Cefalea
        id2view.put(getString(R.string.sintomiTag_cefalea), findViewById(R.id.sintomi_cefalea_view));
        (((RadioGroup) findViewById(R.id.sintomi_cefalea))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_cefalea));
        //Iniezione
        id2view.put(getString(R.string.sintomiTag_iniezione), findViewById(R.id.sintomi_iniezione_view));
        (((RadioGroup) findViewById(R.id.sintomi_iniezione))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_iniezione));
        //Stanchezza
        id2view.put(getString(R.string.sintomiTag_stanchezza), findViewById(R.id.sintomi_stanchezza_view));
        (((RadioGroup) findViewById(R.id.sintomi_stanchezza))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_stanchezza));
        //Muscolari
        id2view.put(getString(R.string.sintomiTag_muscolari), findViewById(R.id.sintomi_muscolari_view));
        (((RadioGroup) findViewById(R.id.sintomi_muscolari))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_muscolari));
        //Linfonodi
        id2view.put(getString(R.string.sintomiTag_linfonodi), findViewById(R.id.sintomi_linfonodi_view));
        (((RadioGroup) findViewById(R.id.sintomi_linfonodi))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_linfonodi));
        //Articolari
        id2view.put(getString(R.string.sintomiTag_articolari), findViewById(R.id.sintomi_articolari_view));
        (((RadioGroup) findViewById(R.id.sintomi_articolari))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_articolari));
        //Parestesie
        id2view.put(getString(R.string.sintomiTag_parestesie), findViewById(R.id.sintomi_parestesie_view));
        (((RadioGroup) findViewById(R.id.sintomi_parestesie))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_parestesie));
        //Vertigini
        id2view.put(getString(R.string.sintomiTag_vertigini), findViewById(R.id.sintomi_vertigini_view));
        (((RadioGroup) findViewById(R.id.sintomi_vertigini))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_vertigini));
        //Sonnolenza
        id2view.put(getString(R.string.sintomiTag_sonnolenza), findViewById(R.id.sintomi_sonnolenza_view));
        (((RadioGroup) findViewById(R.id.sintomi_sonnolenza))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_sonnolenza));
        //Nausea
        id2view.put(getString(R.string.sintomiTag_nausea), findViewById(R.id.sintomi_nausea_view));
        (((RadioGroup) findViewById(R.id.sintomi_nausea))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_nausea));
        //Addominali
        id2view.put(getString(R.string.sintomiTag_addominali), findViewById(R.id.sintomi_addominali_view));
        (((RadioGroup) findViewById(R.id.sintomi_addominali))).clearCheck();
        noAnswerID.add(getString(R.string.sintomiTag_addominali));

        //Altro
        id2view.put(getString(R.string.sintomiTag_altro), findViewById(R.id.sintomi_altro_view));
        // The free-text field is never added to noAnswerID, so it is optional; its input is capped
        // at 100 characters.
        InputFilter[] altro_filter = new InputFilter[1];
        final int maxCharLength = 100;
        altro_filter[0] = new InputFilter.LengthFilter(maxCharLength);
        (((EditText) findViewById(R.id.sintomi_altro))).setFilters(altro_filter);

    }

    /**
     * Bound to the send button. A pending question shows an error and scrolls to it, and a send
     * already started or completed makes the tap do nothing.
     */
    public void onClickSintomiSubmit(View view)
    {
        View noAnswerView;
        if ((noAnswerView = ControllaSeRisposteDate()) == null)
        {
            if (!invioDone)
            {
                String altroString = ( (TextView) findViewById(R.id.sintomi_altro) ).getText().toString();
                // Blank free text is left out of the request rather than sent as an empty value.
                if (!altroString.isEmpty())
                    sintomi_value.put(getString(R.string.sintomiTag_altro), ( (TextView) findViewById(R.id.sintomi_altro) ).getText().toString());
                try
                {
                    // The ID file's first line is the session ID; a null list, an empty list or
                    // any other exception in this block lands in the catch and is reported as the
                    // noUID error.
                    List<String> lista_id_session = MainActivity.LeggiFile(this, getString(R.string.IDFileName));
                    // A missing ID file ends up in the noUID error below
                    Objects.requireNonNull(lista_id_session);
                    String id_session;
                    if ((id_session = lista_id_session.get(0)) != null)
                    {
                        // The session ID travels in the same map as the answers, so it is sent as
                        // one more key-value pair.
                        sintomi_value.put(getString(R.string.id), id_session);
                        List<Pair<String,String>> lista_key_value = new ArrayList<>();
                        for(Map.Entry<String,String> entry_data: sintomi_value.entrySet())
                            lista_key_value.add(new Pair<>(entry_data.getKey(), entry_data.getValue()));
                        List<DatoDaInviare> lista_dati = MainActivity.BuildSendDataList(lista_key_value);
                        // Set before the background send starts, together with disabling the
                        // button below, so further taps are ignored while the request runs.
                        invioDone = true;
                        final String url_string = getString(R.string.SintomiURL);
                        Button inviaButton = findViewById(R.id.invia_button);
                        inviaButton.setEnabled(false);
                        String messageInvio = getString(R.string.pre_msg_1);
                        TextView messageTextView = findViewById(R.id.messaggio_risultato_text);
                        // Shows a pending message in the result card while the request is in
                        // flight.
                        messageTextView.setText(messageInvio);
                        CardView cardTextMessage = findViewById(R.id.messaggio_risultato_card);
                        cardTextMessage.setVisibility(View.VISIBLE);
                        // Handler on the main looper, so the result callback, and with it
                        // SubmitSintomiFinish, runs on the UI thread where views may be touched.
                        final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
                        SubmitDatiCompleted<String> sub_comp = new SubmitDatiCompleted<String>()
                        {
                            @Override
                            public Void call()
                            {
                                // result has already been filled by notifyResult through setResult
                                // before call() runs.
                                SubmitSintomiFinish(result);
                                return null;
                            }
                        };
                        SubmitDatiThread submit_th = new SubmitDatiThread(sub_comp, url_string, lista_dati, this, handler);
                        submit_th.execute();
                    }
                }
                catch (Exception e)
                {
                    // Passes the noUID error string itself, which SubmitSintomiFinish recognises
                    // by equality to pick the missing-ID message.
                    SubmitSintomiFinish(getString(R.string.noUID_error));
                }
            }
        }
        else
        {
            VisualizzaMessaggioErrore(noAnswerView, getString(R.string.completa_error));
        }

    }

    /**
     * Scrolls to the unanswered question and shows an alert that the user can close and that also
     * closes itself after 5000 ms.
     */
    private void VisualizzaMessaggioErrore(View focusView, String errore)
    {
        MainActivity.scrollToView(findViewById(R.id.scrollView), focusView);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errore)
                .setTitle("");
        builder.setPositiveButton("Continua", (dialog, id) ->
        {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Bound to the calling thread's looper, here the UI thread, so the delayed dismiss runs
        // where the dialog lives.
        final Handler handler  = new Handler();
        final Runnable runnable = () ->
        {
            if (dialog.isShowing())
            {dialog.dismiss();}
        };
        // Closing the dialog by hand cancels the pending auto-dismiss, so the runnable never fires
        // on a dialog already gone.
        dialog.setOnDismissListener(dialog1 -> handler.removeCallbacks(runnable));
        handler.postDelayed(runnable, 5000);
    }

    /**
     * Returns the container of one unanswered question, or null once every radio question has an
     * answer.
     */
    private View ControllaSeRisposteDate()
    {
        if (!noAnswerID.isEmpty())
        {
            return id2view.get(noAnswerID.first());
        }
        return null;
    }

    /**
     * Maps the server reply to a message: null or empty means success, the noUID string means no
     * session ID, and any other text, including the Error replies from SubmitDatiThread, means the
     * send failed.
     */
    public void SubmitSintomiFinish(String risposta_server)
    {
        String messageFinale;
        boolean sendSuccessful = true;
        if (risposta_server == null || risposta_server.equals(""))
        {
            List<String> listaprox = MainActivity.LeggiFile(this, getString(R.string.ProssimaVaccinazioneFileName));
            // Unless the next-vaccination file has exactly one line, the date is unknown and a
            // neutral success message is shown.
            if (listaprox == null || listaprox.size() != 1)
            {
                messageFinale = (getString(R.string.sintomi_msg_finale_incognita));
            }
            else
            {
                // The line is read as year-month-day split on hyphens: index 0 is the year, 1 the
                // month, 2 the day.
                List<String> dataListString = Arrays.asList(listaprox.get(0).split("-"));
                String day = dataListString.get(2).trim();
                String month = dataListString.get(1).trim();
                String year = dataListString.get(0).trim();
                Calendar vaccinazione_data = Calendar.getInstance();
                // With leniency off, an out-of-range field such as day 32 makes the later getTime
                // call throw instead of rolling into the next month.
                vaccinazione_data.setLenient(false);
                // Calendar months are zero-based, so a stored month 7 is set as 6.
                vaccinazione_data.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
                vaccinazione_data.set(Calendar.MILLISECOND, 0);
                vaccinazione_data.set(Calendar.MINUTE, 0);
                vaccinazione_data.set(Calendar.HOUR, 0);
                // Recomputes the time from the fields set above
                vaccinazione_data.getTime();

                Calendar oggi_data = Calendar.getInstance();
                oggi_data.set(Calendar.MILLISECOND, 0);
                oggi_data.set(Calendar.MINUTE, 0);
                oggi_data.set(Calendar.HOUR, 0);
                oggi_data.getTime();

                // A next dose strictly later than today picks the future message; today or earlier
                // picks the past one.
                if (vaccinazione_data.compareTo(oggi_data) > 0)
                    messageFinale = (getString(R.string.sintomi_msg_finale_futuro));
                else
                    messageFinale = (getString(R.string.sintomi_msg_finale_passato));
            }

        }
        else if (risposta_server.equals(getString(R.string.noUID_error)))
        {
            // A failed send clears invioDone so it no longer counts as done, and the screen later
            // closes with RISULTATO_KO.
            invioDone = false;
            messageFinale = (getString(R.string.noUID_msg));
            sendSuccessful = false;
        }
        else
        {
            // Any other reply text counts as a server failure, handled like the missing-ID case
            // apart from the message.
            invioDone = false;
            messageFinale = (getString(R.string.server_msg_2));
            sendSuccessful = false;
        }
        TextView messageTextView = findViewById(R.id.messaggio_risultato_text);
        messageTextView.setText(messageFinale);
        CardView cardTextMessage = findViewById(R.id.messaggio_risultato_card);
        cardTextMessage.setVisibility(View.VISIBLE);
        // The lambda needs an effectively final copy of the outcome flag.
        final boolean finalSendSuccessful = sendSuccessful;
        Handler handler = new Handler();
        // The outcome stays visible for the messageServerTimer interval, then the card hides and
        // the activity closes with the matching result.
        handler.postDelayed(() ->
        {
            cardTextMessage.setVisibility(View.INVISIBLE);
            ChiudiSintomi(finalSendSuccessful);
        }, getResources().getInteger(R.integer.messageServerTimer));
    }
    /**
     * On success stores the current date and time, in the default locale format, in the
     * sent-symptoms file before setting RISULTATO_OK; the activity finishes in both cases.
     */
    public void ChiudiSintomi(boolean SendSuccessful)
    {
        if (SendSuccessful)
        {
            String dataSintomi = java.text.DateFormat.getDateTimeInstance().format(new Date());
            MainActivity.ScriviFile(this, getString(R.string.SintomiInviatiFileName), dataSintomi);
            setResult(MainActivity.RISULTATO_OK);
        }
        else
        {
            setResult(MainActivity.RISULTATO_KO);
        }
        finish();
    }

    /**
     * Click handler for the radio buttons, reading the symptom tag and answer value from each
     * button's view tags. A later choice in the same group overwrites the earlier value, and
     * removing a tag already cleared does nothing.
     */
    public void ChangeRadioGroup(View v)
    {
        String key = (String) v.getTag(R.id.tag_key);
        String value = (String) v.getTag(R.id.tag_value);
        // Only a checked button counts, so the stored value always matches the current selection.
        if (((RadioButton) v).isChecked())
        {
            sintomi_value.put(key, value);
            noAnswerID.remove(key);
        }
    }
}
