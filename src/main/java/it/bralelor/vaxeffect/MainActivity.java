/*
 * Drives the app's main screen as a small state machine and offers static helpers that other
 * screens can call. Each onResume rereads files in internal storage, sets flags, and
 * SetAppStatusAndLoadContent picks one of four states by a fixed priority, then inflates its
 * layout. Button handlers disable the send button, fetch a list from the server on a
 * SubmitDatiThread, save the reply to a file and open a child activity. That activity's result
 * code changes the flags before the screen is rebuilt. Play in-app update checks run in onCreate
 * and again in onResume.
 */
package it.bralelor.vaxeffect;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Date picker that writes the chosen date into one TextView as "dd / mm / yyyy" and reads that
     * same text back to preset the dialog.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Set only by the one-argument constructor; after the system recreates the fragment it is
         * null until onCreateDialog restores it.
         */
        private TextView textView;

        public DatePickerFragment(){
            super();
        }

        /**
         * The view id goes into the arguments because the framework rebuilds the fragment through
         * the no-argument constructor, and the arguments are what survive.
         */
        public DatePickerFragment(TextView textView){
            super();
            this.textView = textView;
            Bundle args = new Bundle();
            args.putInt("textViewId", textView.getId());
            setArguments(args);
        }

        /**
         * Pads day and month to two digits. DatePicker months start at 0, so the month is
         * incremented: day 5, month 2, year 2021 becomes "05 / 03 / 2021".
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            String day_s = day+"";
            if(day_s.length()==1)
                day_s = "0" + day_s;
            String month_s = (month+1)+"";
            if(month_s.length()==1)
                month_s = "0" + month_s;
            String year_s = year+"";

            String data = day_s + " / " + month_s + " / " + year_s;
            textView.setText(data);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // A picker that the system recreated, after a rotation for example, looks its field up.
            if(textView == null)
                textView = requireActivity().findViewById(requireArguments().getInt("textViewId"));
            // Use the date in the text view, or the current date, as the default date in the picker
            Calendar calendar;

            // The field's own text is compared against the empty_date placeholder, so only a date
            // written by onDateSet is parsed.
            String text_data = textView.getText().toString();
            calendar = Calendar.getInstance();

            // Changes the process-wide default locale to the resource configuration's locale
            // before Calendar values are read.
            Locale.setDefault( getResources().getConfiguration().locale );
            if (!text_data.equals(getString(R.string.empty_date))) {
                // Splitting "05 / 03 / 2021" on "/" gives three parts with spaces, which trim
                // removes before parsing.
                String[] temp = text_data.split("/");
                try {
                    int day = Integer.parseInt(temp[0].trim());
                    int month = Integer.parseInt(temp[1].trim());
                    int year = Integer.parseInt(temp[2].trim());
                    // Non-lenient mode plus the getTime call forces validation, so a day such as
                    // 31 in February throws here instead of rolling into March.
                    calendar.setLenient(false);
                    calendar.set(year, month-1, day);
                    calendar.getTime();
                }
                catch (Exception e){
                    calendar = Calendar.getInstance();
                }
            }

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog, this, year, month, day);
        }

    }

    /**
     * Each value's ordinal is used as the request code. onActivityResult maps it back with
     * values()[requestCode], so reordering these entries changes every code in use.
     */
    public enum StartActivityForResult {
        INFORMATIVA_REQUEST,
        QUESTIONARIO_REQUEST,
        PRIMO_VACCINO_REQUEST,
        SINTOMI_REQUEST,
        VACCINO_REQUEST,
        APP_UPDATE_REQUEST_CODE
    }

    /**
     * Screens the activity can show. SetAppStatusAndLoadContent picks one from the flags below,
     * and LoadContentView inflates it.
     */
    private enum StatoApp {
        splashScreen,
        benvenuto,
        errore_questionario,
        running
    }

    /**
     * Never read to choose a screen; it is recomputed from the flags on every call to
     * SetAppStatusAndLoadContent.
     */
    private StatoApp statoApp = StatoApp.splashScreen;

    /**
     * False forces the splash screen regardless of the other flags. onClickSplashScreen sets it,
     * and a BACKSPLASHSCREEN result, a failed ID request or the error state clears it.
     */
    private boolean splashScreenLoaded = false;
    /**
     * Cleared once the questionnaire file exists or a step completes; no code sets it back to
     * true.
     */
    private boolean usa_benvenuto = true;
    private boolean usa_errore_questionario = false;

    /**
     * First line of the informativa file, or null while that file is missing.
     * onClickBenvenutoSubmit uses the null to decide whether to open InformativaActivity first.
     */
    private String informativa;

    /**
     * Kept so a tap can cancel the delayed reveal of the "tap" label if the user taps before it
     * appears.
     */
    private Handler tapSplashScreenHandler;

    /**
     * Result codes returned by child activities. A child that finishes without setting a result
     * returns RESULT_CANCELED (0), which matches none of them and leads to a plain reload.
     */
    public static final int RISULTATO_OK = 1;
    public static final int RISULTATO_KO = 2;
    public static final int BACKSPLASHSCREEN = 3;


    private AppUpdateManager appUpdateManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checks once per creation for an immediate update and starts the full-screen update flow
        // with the APP_UPDATE_REQUEST_CODE ordinal as its request code.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Request the update.
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            StartActivityForResult.APP_UPDATE_REQUEST_CODE.ordinal());
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        // Runs after onActivityResult when returning from a child activity, so the state is
        // evaluated twice in that case: once there and once here.
        super.onResume();

        // An immediate update that was already started is resumed, which keeps the user in the
        // update flow after leaving and returning.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() ==
                    UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If an in-app update is already running, resume the update.
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            StartActivityForResult.APP_UPDATE_REQUEST_CODE.ordinal());
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

        AppStartOrResume();

    }

    /**
     * Rebuilds the flags from storage on every resume. A missing informativa file leaves the field
     * unchanged rather than clearing it.
     */
    private void AppStartOrResume(){

        List<String> risposte = LeggiFile(this, getString(R.string.InformativaFileName));

        if(risposte!=null)
            informativa = risposte.get(0);

        risposte = LeggiFile(this, getString(R.string.QuestionarioFileName));

        if(risposte!=null)
            usa_benvenuto = false;

        SetAppStatusAndLoadContent();

    }

    /**
     * Priority order: splash until tapped, then the welcome screen, then the questionnaire error,
     * otherwise the running screens.
     */
    private void SetAppStatusAndLoadContent(){
        if(!splashScreenLoaded)
            statoApp = StatoApp.splashScreen;
        else if(usa_benvenuto)
            statoApp = StatoApp.benvenuto;
        else if(usa_errore_questionario)
            statoApp = StatoApp.errore_questionario;
        else
            statoApp = StatoApp.running;

        LoadContentView();
    }

    /**
     * Every enum value has a case, so each call replaces the content view.
     */
    private void LoadContentView(){
        switch (statoApp){
            case splashScreen:
                LoadSplashScreen();
                break;
            case benvenuto:
                LoadBenvenuto();
                break;
            case errore_questionario:
                LoadErroreQuestionario();
                break;
            case running:
                LoadRunning();
                break;
        }

    }

    /**
     * Inter-word justification exists only from Android Q (API 29), so older devices keep the
     * default alignment.
     */
    private void LoadBenvenuto(){
        setContentView(R.layout.activity_benvenuto);

        TextView text_benvenuto_1tv = findViewById(R.id.text_benvenuto_1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            text_benvenuto_1tv.setJustificationMode( LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        }

    }

    /**
     * Chooses among the running screens from which files exist. If neither the toggle nor the
     * questionnaire file is present, the method returns without changing the content view.
     */
    private void LoadRunning(){

        List<String> risposte_questionario = LeggiFile(this, getString(R.string.QuestionarioFileName));
        List<String> prima_vaccinazione_toggle_str = LeggiFile(this, getString(R.string.PrimaVaccinazioneToggleFileName));
        List<String> vaccinazioni;

        // The questionnaire is done but no first vaccination is recorded yet, so that form is
        // shown.
        if(prima_vaccinazione_toggle_str == null && risposte_questionario != null) {
            PrimaVaccinazione();
            return;
        }

        if(prima_vaccinazione_toggle_str != null){
            // The latest vaccination file takes precedence. Without it, the toggle file's lines
            // are used, and line index 1 is expected to hold a date as yyyy-MM-dd.
            vaccinazioni = LeggiFile(this, getString(R.string.VaccinazioneFileName));
            if(vaccinazioni == null)
                vaccinazioni = prima_vaccinazione_toggle_str;

            Calendar odierno = Calendar.getInstance();
            // Both calendars have the same fields zeroed, so the subtraction compares dates rather
            // than times of day.
            odierno.set(Calendar.MILLISECOND, 0);
            odierno.set(Calendar.MINUTE, 0);
            odierno.set(Calendar.HOUR, 0);

            Calendar vaccinazione_data = Calendar.getInstance();
            String[] data = vaccinazioni.get(1).split("-");
            vaccinazione_data.set(Integer.parseInt(data[0]), Integer.parseInt(data[1])-1, Integer.parseInt(data[2]));
            vaccinazione_data.set(Calendar.MILLISECOND, 0);
            vaccinazione_data.set(Calendar.MINUTE, 0);
            vaccinazione_data.set(Calendar.HOUR, 0);


            // differenza in giorni tra la data di oggi e la data di vaccinazione

            float deltaTime = odierno.getTimeInMillis() - vaccinazione_data.getTimeInMillis();
            // Milliseconds are divided by 86,400,000 and rounded. A vaccination 8 days ago gives
            // 691,200,000 / 86,400,000 = 8, which is over 7 and moves on to symptoms. A future
            // date gives a negative number and still waits.
            long days = Math.round(deltaTime / (1000 * 60 * 60 * 24));

            if (days <= 7) { // ancora in attesa di sintomi
                Attendi(vaccinazioni);
            } else { // oltre 7 giorni dalla vaccinazione
                // The symptoms screen appears once after the waiting week; after the sintomi file
                // exists, the next-vaccination screen is shown instead.
                List<String> sintomi = LeggiFile(this, getString(R.string.SintomiInviatiFileName));
                if(sintomi == null)
                    Sintomi();
                else
                    SuccessivaVaccinazioni();
            }

        }


    }

    private void PrimaVaccinazione(){
        setContentView(R.layout.activity_benvenuto_prima_vaccinazione);
    }

    private void Attendi(List<String> vaccinazioni){

        setContentView(R.layout.activity_benvenuto_attendi);

        // Resources.getColor(int) returns the ARGB value of the color resource.
        int colore_celeste= getResources().getColor(R.color.colorCeleste);

        // For an opaque color such as 0xFF03A9F4, toHexString gives "ff03a9f4", and substring(2)
        // drops the alpha pair, leaving "#03a9f4" for the HTML span.
        String string_color = "#"+Integer.toHexString(colore_celeste).substring(2);

        TextView testo = findViewById(R.id.text_benvenuto_attendi);
        // Appends the vaccination date, for example "5 Marzo 2021", in the highlight color below
        // the waiting text.
        testo.setText(Html.fromHtml(getString(R.string.benvenuto_attendi_1)+"<br>"+GetColoredSpanned(DataToSting(vaccinazioni.get(1)), string_color, null)) );

    }

    private void Sintomi(){
        setContentView(R.layout.activity_benvenuto_sintomi);
    }

    private void SuccessivaVaccinazioni(){

        setContentView(R.layout.activity_benvenuto_successiva_vaccinazione);

        List<String> prossima_vaccinazione = LeggiFile(this, getString(R.string.ProssimaVaccinazioneFileName));

        Button invia =  findViewById(R.id.invia_button);

        // A file with exactly one line selects the "prevista" label. A missing file or any other
        // line count selects "incognita".
        if(prossima_vaccinazione!=null && prossima_vaccinazione.size()==1){
            invia.setText(getString(R.string.benvenuto_successiva_vaccinazione_prevista_tap));
        }
        else {
            invia.setText(getString(R.string.benvenuto_successiva_vaccinazione_incognita_tap));
        }

    }

    /**
     * Sends the user back to the splash screen. usa_errore_questionario stays set, so after the
     * next tap this state is chosen again unless usa_benvenuto is still true or VaiAlQuestionario
     * clears the flag.
     */
    private void LoadErroreQuestionario(){
        splashScreenLoaded = false;
        SetAppStatusAndLoadContent();
    }

    /**
     * Server replies starting with "Error:" are not stored. Otherwise the ";"-separated names are
     * saved one per line with no trailing newline, so "A;B;C" becomes "A\nB\nC". String.split
     * drops trailing empty fields, so "A;B;" saves two lines.
     */
    public void SalvaNomiVaccini(String string){

        if(!string.startsWith("Error:")) {
            StringBuilder lista = new StringBuilder();
            String[] nomi = string.split(";");

            int i = 0;
            for (String nome : nomi) {
                lista.append(nome).append(i < nomi.length - 1 ? "\n" : "");
                i++;
            }

            ScriviFile(this, getString(R.string.ElencoVacciniFileName), lista.toString());

        }

    }

    /**
     * Same conversion as SalvaNomiVaccini, written to the enti file instead.
     */
    public void SalvaNomiEntiLavoro(String string){

        if(!string.startsWith("Error:")) {
            StringBuilder lista = new StringBuilder();
            String[] nomi = string.split(";");

            int i = 0;
            for (String nome : nomi) {
                lista.append(nome).append(i < nomi.length - 1 ? "\n" : "");
                i++;
            }

            ScriviFile(this, getString(R.string.ElencoEntiFileName), lista.toString());
        }

    }

    /**
     * Static so it can be called with any Context. It stores the reply only when it splits into
     * exactly two fields: "x;y" is saved as "x\ny", while one field or three fields are ignored.
     */
    public static void SalvaMessaggioEntiLavoro(String string, Context context){

        if(!string.startsWith("Error:")) {
            StringBuilder messaggio = new StringBuilder();
            String[] dati = string.split(";");

            if(dati.length==2) {
                int i = 0;
                for (String dato : dati) {
                    messaggio.append(dato).append(i < dati.length - 1 ? "\n" : "");
                    i++;
                }

                ScriviFile(context, context.getString(R.string.MessaggioEntiLavoroFileName), messaggio.toString());
            }
        }

    }

    /**
     * Shows version name and code, then after tapTimer milliseconds reveals the "tap" label sized
     * to the splash image's drawn width.
     */
    private void LoadSplashScreen(){
        setContentView(R.layout.activity_main);

        String versionName = "";
        // Both keep these defaults if the package lookup fails, giving "Versione:  (0)".
        long versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

        TextView version = findViewById(R.id.version);
        String text = "Versione: " + versionName;
        text += " ("+versionCode+")";
        version.setText( text );

        tapSplashScreenHandler = new Handler();

        tapSplashScreenHandler.postDelayed(() -> {

            ImageView imageView = findViewById(R.id.splash_screen);
            // The content view may have been replaced before the delay ran, in which case the
            // image is gone and nothing is done.
            if(imageView!=null) {
                int imageHeight = imageView.getMeasuredHeight();
                int imageWidth = imageView.getMeasuredWidth();
                int drawableHeight = imageView.getDrawable().getIntrinsicHeight();
                int drawableWidth = imageView.getDrawable().getIntrinsicWidth();

                // compute the width occupied by the splash screen in the image view
                int occupiedWidth;
                // Ratios are compared by cross-multiplying. For a 1080x1920 view and a 540x960
                // drawable, 1920*540 <= 1080*960, so the width is 1920*540/960 = 1080.
                if (imageHeight * drawableWidth <= imageWidth * drawableHeight) { // limited by height
                    occupiedWidth = imageHeight * drawableWidth / drawableHeight;
                } else { // limited by width
                    // When the view is relatively taller, for example a 1080x1920 view with a
                    // 1000x1000 drawable (1920*1000 > 1080*1000), the image fills the full view
                    // width of 1080.
                    occupiedWidth = imageWidth;
                }

                TextView tap = findViewById(R.id.tap);
                ViewGroup.LayoutParams tap_params = tap.getLayoutParams();
                tap_params.width = occupiedWidth;
                tap.setLayoutParams(tap_params);

                tap.setVisibility(View.VISIBLE);
            }

        }, this.getResources().getInteger(R.integer.tapTimer));
    }

    /**
     * Cancels the pending label reveal and marks the splash screen as passed. If no ID is stored
     * but the questionnaire was completed, it asks the server for an ID using the saved uid before
     * moving on.
     */
    public void onClickSplashScreen(View view){

        if(tapSplashScreenHandler!=null) {
            tapSplashScreenHandler.removeCallbacksAndMessages(null);
        }

        splashScreenLoaded = true;

        List<String> id = LeggiFile(this, getString(R.string.IDFileName));
        List<String> questionario = LeggiFile(this, getString(R.string.QuestionarioFileName));

        if(id==null){

            if(questionario!=null){

                String pre_msg = getString(R.string.pre_msg_3);

                TextView server_messaggio = findViewById(R.id.messaggio_risultato_text);
                server_messaggio.setText( pre_msg );
                CardView server_messaggio_card = findViewById(R.id.messaggio_risultato_card);
                server_messaggio_card.setVisibility(View.VISIBLE);

                // Reads only the first line of the UID file as the "uid" parameter.
                List<String> uid_str_list = LeggiFile(this, getString(R.string.UIDFileName));

                List<Pair<String,String>> dati_pair = new ArrayList<Pair<String, String>>();
                dati_pair.add(new Pair<>("uid", uid_str_list.get(0)));

                List<DatoDaInviare> send_data = BuildSendDataList(dati_pair);

                // The handler is created on the main looper, which is where the view work in call
                // has to run.
                Handler handler = androidx.core.os.HandlerCompat.createAsync(Looper.getMainLooper());
                SubmitDatiThread thread = new SubmitDatiThread(new SubmitDatiCompleted<String>() {
                    @Override
                    public Void call() {
                        // The callback reads the result string it holds and passes it on for
                        // storage or error display.
                        ReturnFromIUUID(result);
                        return null;
                    }
                }, getString(R.string.GetIDFromUIDURL), send_data, this, handler);
                thread.execute();
            }
            else
                SetAppStatusAndLoadContent();

        }
        else
            SetAppStatusAndLoadContent();

    }

    /**
     * A reply not starting with "Error:" is stored as the ID and the next screen loads. On
     * failure, a message is shown and the splash flag is cleared, so the splash stays current and
     * another tap retries.
     */
    public void ReturnFromIUUID(String string){

        if(!string.startsWith("Error:")){
            ScriviFile( this, getString(R.string.IDFileName), string);
            SetAppStatusAndLoadContent();
        }
        else {
            VisualizzaMessaggioErroreAfterSend();
            splashScreenLoaded = false;
        }

    }


    /**
     * The informativa screen is shown first only while no informativa line has been loaded; its
     * result leads on to VaiAlQuestionario.
     */
    public void onClickBenvenutoSubmit( View view ){

        if(informativa==null) {
            Intent intent = new Intent(this, InformativaActivity.class);
            startActivityForResult(intent, StartActivityForResult.INFORMATIVA_REQUEST.ordinal());
        }
        else
            VaiAlQuestionario();

    }

    /**
     * Clears the error flag for a fresh attempt, then downloads the list of enti before opening
     * the questionnaire.
     */
    private void VaiAlQuestionario(){

        usa_errore_questionario = false;

        CollegamentoServer();

        Handler handler = androidx.core.os.HandlerCompat.createAsync(Looper.getMainLooper());
        MainActivity context = this;
        SubmitDatiThread thread = new SubmitDatiThread(new SubmitDatiCompleted<String>() {
            @Override
            public Void call() {
                // Saving comes before the error check, but SalvaNomiEntiLavoro itself skips
                // replies starting with "Error:".
                MainActivity.this.SalvaNomiEntiLavoro(result);
                // enable the button
                Button invia = MainActivity.this.findViewById(R.id.invia_button);
                // Re-enables the button that CollegamentoServer disabled, whether the request
                // succeeded or not.
                invia.setEnabled(true);
                if(result.startsWith("Error"))
                    MainActivity.this.VisualizzaMessaggioErroreAfterSend();
                else {
                    Intent intent = new Intent(context, QuestionarioActivity.class);
                    startActivityForResult(intent, StartActivityForResult.QUESTIONARIO_REQUEST.ordinal());
                }
                return null;
            }
        }, getString(R.string.ElencoEntiLavoroURL), null, this, handler);
        thread.execute();

    }


    /**
     * Sends the first line of the ente file as "ente" and stores the two-field message reply
     * before opening SintomiActivity.
     */
    public void onClickSintomi( View view ){

        List<String> nomi = LeggiFile(this, getString(R.string.EnteFileName));

        List<Pair<String,String>> dati_pair = new ArrayList<Pair<String,String>>();
        dati_pair.add(new Pair<>("ente", nomi.get(0)));

        List<DatoDaInviare> send_data = BuildSendDataList(dati_pair);

        Handler handler = androidx.core.os.HandlerCompat.createAsync(Looper.getMainLooper());
        MainActivity context = this;

        CollegamentoServer();

        SubmitDatiThread thread = new SubmitDatiThread(new SubmitDatiCompleted<String>() {
            @Override
            public Void call() {
                MainActivity.SalvaMessaggioEntiLavoro(result,context);

                // enable the button
                Button invia =  MainActivity.this.findViewById(R.id.invia_button);
                invia.setEnabled(true);

                if(result.startsWith("Error"))
                    MainActivity.this.VisualizzaMessaggioErroreAfterSend();
                else {
                    Intent intent = new Intent(context, SintomiActivity.class);
                    startActivityForResult(intent, StartActivityForResult.SINTOMI_REQUEST.ordinal());
                }
                return null;
            }
        }, getString(R.string.MessaggioEntiLavoroURL), send_data, this, handler);
        thread.execute();

    }

    /**
     * Fetches the vaccine names, saves them one per line, and opens the first-vaccination form
     * only if the reply does not start with "Error".
     */
    public void onClickPrimaVaccinazione( View view ){

        Handler handler = androidx.core.os.HandlerCompat.createAsync(Looper.getMainLooper());
        MainActivity context = this;

        CollegamentoServer();

        SubmitDatiThread thread = new SubmitDatiThread(new SubmitDatiCompleted<String>() {
            @Override
            public Void call() {

                MainActivity.this.SalvaNomiVaccini(result);

                // enable the button
                Button invia =  MainActivity.this.findViewById(R.id.invia_button);
                invia.setEnabled(true);

                if(result.startsWith("Error"))
                    MainActivity.this.VisualizzaMessaggioErroreAfterSend();
                else {
                    Intent intent = new Intent(context, PrimaVaccinazioneActivity.class);
                    startActivityForResult(intent, StartActivityForResult.PRIMO_VACCINO_REQUEST.ordinal());
                }
                return  null;
            }
        }, getString(R.string.ElencoVacciniURL), null, this, handler);
        thread.execute();

    }


    /**
     * Same download as onClickPrimaVaccinazione, but on success it opens VaccinazioneActivity
     * under its own request code.
     */
    public void onClickSuccessivaVaccinazione( View view ){

        Handler handler = androidx.core.os.HandlerCompat.createAsync(Looper.getMainLooper());
        MainActivity context = this;

        CollegamentoServer();

        SubmitDatiThread thread = new SubmitDatiThread(new SubmitDatiCompleted<String>() {
            @Override
            public Void call() {

                MainActivity.this.SalvaNomiVaccini(result);

                // enable the button
                Button invia =  MainActivity.this.findViewById(R.id.invia_button);
                invia.setEnabled(true);

                if(result.startsWith("Error"))
                    MainActivity.this.VisualizzaMessaggioErroreAfterSend();
                else {
                    Intent intent = new Intent(context, VaccinazioneActivity.class);
                    startActivityForResult(intent, StartActivityForResult.VACCINO_REQUEST.ordinal());
                }
                return null;
            }
        }, getString(R.string.ElencoVacciniURL), null, this, handler);
        thread.execute();

    }

    /**
     * Disables the send button so a second tap cannot start another request; each completion
     * callback re-enables it. It also shows the pre_msg_3 text in the message card.
     */
    private void CollegamentoServer(){

        Button invia_button = findViewById(R.id.invia_button);
        invia_button.setEnabled(false);

        String pre_msg = getString(R.string.pre_msg_3);

        TextView server_messaggio = findViewById(R.id.messaggio_risultato_text);
        server_messaggio.setText( pre_msg );
        CardView server_messaggio_card = findViewById(R.id.messaggio_risultato_card);
        server_messaggio_card.setVisibility(View.VISIBLE);

    }


    /**
     * Shows the failure text, then hides the card after messageServerTimer milliseconds. INVISIBLE
     * keeps the card's layout space reserved.
     */
    private void VisualizzaMessaggioErroreAfterSend(){

        TextView server_messaggio = findViewById(R.id.messaggio_risultato_text);
        server_messaggio.setText( getString(R.string.server_connessione_fallita ) );
        CardView server_messaggio_card = findViewById(R.id.messaggio_risultato_card);
        server_messaggio_card.setVisibility(View.VISIBLE);

        new Handler().postDelayed(() -> server_messaggio_card.setVisibility(View.INVISIBLE), this.getResources().getInteger(R.integer.messageServerTimer));

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is turned back into the enum by ordinal, so it must be one of the
        // values started from this activity.
        switch (StartActivityForResult.values()[requestCode]) {
            case INFORMATIVA_REQUEST:
                // A successful informativa goes straight to the questionnaire without rebuilding
                // the screen. If its file is still missing, the break also skips the rebuild.
                if(resultCode==RISULTATO_OK) {

                    List<String> risultato = LeggiFile(this, getString(R.string.InformativaFileName));
                    if(risultato!=null) {
                        informativa = risultato.get(0);
                        usa_benvenuto = false;
                        // si dovrebbe passare subito al questionario
                        VaiAlQuestionario();
                    }
                    break;
                }
                else if(resultCode==BACKSPLASHSCREEN)
                    splashScreenLoaded = false;

                SetAppStatusAndLoadContent();

                break;
            case QUESTIONARIO_REQUEST:
                // RISULTATO_KO routes the next evaluation through the error state, which returns
                // to the splash screen.
                if(resultCode==RISULTATO_KO) // errore
                    usa_errore_questionario = true;
                else if(resultCode==RISULTATO_OK) {
                    // si deve caricare il swipe delle vaccinazioni
                    usa_benvenuto = false;
                }
                else if(resultCode==BACKSPLASHSCREEN)
                    splashScreenLoaded = false;

                SetAppStatusAndLoadContent();

                break;
            case SINTOMI_REQUEST:
                if(resultCode==BACKSPLASHSCREEN) {
                    splashScreenLoaded = false;
                }

                SetAppStatusAndLoadContent();
                break;
            case VACCINO_REQUEST:
                if(resultCode==BACKSPLASHSCREEN) {
                    splashScreenLoaded = false;
                }

                SetAppStatusAndLoadContent();
                break;
            case PRIMO_VACCINO_REQUEST:
                if(resultCode==BACKSPLASHSCREEN) {
                    splashScreenLoaded = false;
                }

                SetAppStatusAndLoadContent();
                break;
            case APP_UPDATE_REQUEST_CODE:
                // A cancelled or failed update needs nothing here: onResume resumes one in progress.
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + StartActivityForResult.values()[requestCode]);
        }

    }


    /**
     * Returns every line of a file in internal storage, or null when the file is missing or an
     * IOException occurs. An existing empty file yields an empty list, not null.
     */
    public static List<String> LeggiFile( Context context, String file_name)
    {
        try {
            File file = context.getFileStreamPath(file_name);
            if(file!=null && file.exists()) {
                InputStream inputStream = context.openFileInput(file_name);
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inputStreamReader);

                    // The list is wrapped so separate threads can add and read lines without
                    // unsynchronized access.
                    List<String> ret = Collections.synchronizedList(new LinkedList<>());

                    String receiveString;

                    while ((receiveString = reader.readLine()) != null ) {
                        ret.add(receiveString);
                    }

                    inputStream.close();
                    return ret;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * MODE_PRIVATE replaces any existing content, so each call leaves only the given string in the
     * file. IOExceptions are only printed.
     */
    public static void ScriviFile( Context context, String file_name, String stringa_da_scrivere)
    {
        try {

            FileOutputStream outputStream = context.openFileOutput(file_name, Context.MODE_PRIVATE);

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);

            outputStreamWriter.write(stringa_da_scrivere);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the file only if it exists; the result of delete is ignored.
     */
    public static void CancellaFile( Context context, String file_name ){

        File path = context.getFilesDir();
        File file = new File(path, file_name);
        if(file.exists()) {
            file.delete();
        }

    }


    /**
     * Turns name-value pairs into DatoDaInviare objects in the same order, ready for
     * SubmitDatiThread.
     */
    public static List<DatoDaInviare> BuildSendDataList(List<Pair<String,String>> dati_pair){

        List<DatoDaInviare> send_data = new ArrayList<>();
        for( Pair<String,String> p : dati_pair )
            send_data.add( new DatoDaInviare(p.first, p.second) );

        return send_data;
    }

    /**
     * Focuses the view and scrolls only if no part of it is currently visible inside the scroll
     * view.
     */
    public static void scrollToView(final ScrollView scroll_view, final View view) {

        view.requestFocus();

        android.graphics.Rect rect = new Rect();
        scroll_view.getHitRect(rect);
        // getLocalVisibleRect overwrites rect and returns true if any part of the view is visible.
        boolean visibility = view.getLocalVisibleRect(rect);

        if (visibility) {
            return;
        }

        // scroll so that the view becomes visible
        Handler handler = new Handler();
        // Posting runs the scroll after the current main-thread message. getTop is measured from
        // the view's parent.
        handler.post(() ->  scroll_view.smoothScrollTo(0, view.getTop()));

    }

    /**
     * Builds an HTML span for Html.fromHtml. Without a background color only the text color is
     * set, so "5 Marzo" with "#03a9f4" becomes a span with style "color: #03a9f4".
     */
    public static String GetColoredSpanned(String text, String color, String back_color) {
        String input;
        if(back_color == null)
            input = "<span style=\"color: " + color + "\">" + text + "</span>";
        else
            input = "<span style=\"color: " + color + "; background-color:"+back_color+"\">" + text + "</span>";
        return input;
    }

    /**
     * Turns yyyy-MM-dd into day, Italian month name and year. "2021-03-05" gives "5 Marzo 2021",
     * because parseInt drops the leading zero of the day. Input that does not split into three
     * parts returns an empty string.
     */
    public static String DataToSting(String stringa){

        // yyyy-MM-dd
        String date = "";
        String[] data_dati = stringa.split("-");

        if(data_dati.length==3) {

            String day = "" + Integer.parseInt(data_dati[2]);

            String year = data_dati[0];

            int month_i = Integer.parseInt(data_dati[1]);

            String month_s;

            switch (month_i){
                case 1:
                    month_s = "Gennaio";
                    break;
                case 2:
                    month_s = "Febbraio";
                    break;
                case 3:
                    month_s = "Marzo";
                    break;
                case 4:
                    month_s = "Aprile";
                    break;
                case 5:
                    month_s = "Maggio";
                    break;
                case 6:
                    month_s = "Giugno";
                    break;
                case 7:
                    month_s = "Luglio";
                    break;
                case 8:
                    month_s = "Agosto";
                    break;
                case 9:
                    month_s = "Settembre";
                    break;
                case 10:
                    month_s = "Ottobre";
                    break;
                case 11:
                    month_s = "Novembre";
                    break;
                // Any month number outside 1 to 11, including 12, is shown as Dicembre.
                default:
                    month_s = "Dicembre";
                    break;
            }

            date = day + " " + month_s + " " + year;

        }


        return date;
    }

    /**
     * Scales by densityDpi / 160, so on a 480 dpi screen 10 dp is 30 px. ConvertPixelsToDp divides
     * by the same factor.
     */
    public static float ConvertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160F);
    }

    public static float ConvertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160F);
    }

}
