package standin;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part that Android plays on a device, for the start and the tests under Robolectric: it runs
 * the services that the app starts (Robolectric only records them) and reads what the screen shows.
 */
public final class Anfitrion {

    /** Runs each service the app has started, in order, until none is left; replies reach the screens. */
    public static void correrServicios() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Method manejar = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        manejar.setAccessible(true);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> servicio = Robolectric.buildService(clase, intent).create();
            manejar.invoke(servicio.get(), intent);
            servicio.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the activity's visible views and of the dialogs on top of it. */
    public static List<String> textos(Activity activity) {
        List<String> textos = new ArrayList<>();
        juntar(activity.getWindow().getDecorView(), textos);
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogo.isShowing()) juntar(dialogo.getWindow().getDecorView(), textos);
        }
        return textos;
    }

    private static void juntar(View vista, List<String> textos) {
        // a hidden view, or one moved off the screen like a hidden bottom sheet, shows nothing
        if (vista.getVisibility() != View.VISIBLE || !vista.getGlobalVisibleRect(new Rect())) return;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            textos.add(((TextView) vista).getText().toString());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) juntar(((ViewGroup) vista).getChildAt(i), textos);
        }
    }
}
