package standin;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.lorvaza.turadiotaxi.MapsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, under Robolectric (the README's start command runs it): the stand-in server is already
 * up; this launches the launcher activity, MapsActivity, as a device would, with the device's
 * location and geocoder from stubs/, and prints what the screen shows. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user allows the location when the app asks
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(ShadowGeocoderSustituto.ubicacion());

        ActivityController<MapsActivity> controlador = Robolectric.buildActivity(MapsActivity.class).setup();
        Anfitrion.correrServicios();
        mostrar(controlador.get(), "al abrir");

        // the next GPS fix
        shadowOf(lm).simulateLocation(ShadowGeocoderSustituto.ubicacion());
        Anfitrion.correrServicios();
        shadowOf(Looper.getMainLooper()).idle();
        mostrar(controlador.get(), "con la ubicacion");

        Intent siguiente = shadowOf(controlador.get()).getNextStartedActivity();
        System.out.println("Abre: " + (siguiente == null ? "nada" : siguiente.getComponent().getClassName()));
    }

    private static void mostrar(MapsActivity activity, String momento) {
        System.out.println("== MapsActivity, " + momento + " ==");
        for (String texto : Anfitrion.textos(activity)) System.out.println("  " + texto.replace("\n", " / "));
    }
}
