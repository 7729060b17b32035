package com.lorvaza.ubicacion;

import android.content.Context;
import android.media.MediaPlayer;

import com.lorvaza.turadiotaxi.R;

public class Sonidos {

    /**
     * Starts playback of the enpuerta raw resource and returns at once. The sound plays
     * asynchronously, and the player is released when it ends.
     */
    public static void EnPuerta(Context contexto) {
        MediaPlayer mp3 = MediaPlayer.create(contexto, R.raw.enpuerta);
        mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp3.start();
    }
}
