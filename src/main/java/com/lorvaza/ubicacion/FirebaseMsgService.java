/*
 * Passes Firebase Cloud Messaging events on inside the app through LocalBroadcastManager. Each
 * incoming message becomes a broadcast with action TAG carrying the notification title and body
 * and the "datos" data value; each new registration token becomes a broadcast with action
 * TAG_TOKEN. Only receivers registered with LocalBroadcastManager in the same process get them.
 */
package com.lorvaza.ubicacion;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMsgService extends FirebaseMessagingService {
    public static final String TAG = "lorvaza.remisjet.FMS";
    public static final String TAG_TOKEN = "lorvaza.remisjet.FMS.TOKEN";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Start as empty strings, so a data-only message is sent with an empty title and body, and
        // a message without "datos" with an empty "retorno".
        String  datos="",title="",body="";
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            if (remoteMessage.getData().containsKey("datos")){
                datos = remoteMessage.getData().get("datos");
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }
        // Broadcasts on every message, even one with neither a data nor a notification payload.
        EnviarIntent(title, body, datos);
    }

    private void EnviarIntent(String strTitulo, String strCuerpo, String strDatos) {
        Intent intent = new Intent();
        intent.setAction(TAG);
        intent.putExtra("titulo", strTitulo);
        intent.putExtra("cuerpo", strCuerpo);
        intent.putExtra("retorno", strDatos);
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(this);
        localBroadcaster.sendBroadcast(intent); //Enviamos intent local
    }

    @Override
    public void onNewToken(String token) {
        // Only the event is logged; the token itself goes out just in the broadcast's "token"
        // extra.
        Log.d(TAG, "Refreshed token");
        Intent intent = new Intent();
        intent.setAction(TAG_TOKEN);
        intent.putExtra("token", token);
        LocalBroadcastManager localBroad = LocalBroadcastManager.getInstance(this);
        localBroad.sendBroadcast(intent); //Enviamos intent local
    }
}
