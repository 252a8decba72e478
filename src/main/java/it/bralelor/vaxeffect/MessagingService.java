/*
 * Handles Firebase Cloud Messaging callbacks: incoming messages are only logged. Each new
 * registration token is written to the UIDFileName file through MainActivity. If the IDFileName
 * file can be read, the token is also sent as the "uid" parameter to the UIDUpdateURL endpoint on
 * a SubmitDatiThread, which is given a handler bound to the main looper. The token file is written
 * before that check, so it is saved locally even when nothing is sent.
 */
package it.bralelor.vaxeffect;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.core.os.HandlerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class MessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(LOG_TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0)
            Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
            Log.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "Refreshed token: " + token);

        // Scrivo il nuovo UID nel file UIDFileName
        MainActivity.ScriviFile(getApplicationContext(),getString(R.string.UIDFileName),token);

        // Se il token era gia' stato registrato lo metto subito a valore sul server
        if(MainActivity.LeggiFile(this,getString(R.string.IDFileName))!=null){
            // The single "uid" pair goes through MainActivity.BuildSendDataList, the same path the
            // vaccination form uses for its answers.
            List<Pair<String, String>> req_params_list = new ArrayList<>();
            req_params_list.add(new Pair<>("uid",token));
            List<DatoDaInviare> data_to_send = MainActivity.BuildSendDataList(req_params_list);
            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
            SubmitDatiThread submitDatiThread = new SubmitDatiThread(
                new SubmitDatiCompleted<String>() {

                    @Override
                    public Void call() {
                        // The callback does nothing with the upload result, so a failed update is
                        // neither reported nor retried here.
                        return null;
                    }
                }
                , getString(R.string.UIDUpdateURL)
                , data_to_send
                , this
                , handler
            );
            submitDatiThread.execute();
        }
    }
}
