/*
 * Robolectric tests of the reservation form, opened from the map's left button through
 * PedirTest.abrir at fixed coordinates. A full booking sets the date and time with the library's
 * pickers, which are found by fragment tag after the main looper runs, and then expects the
 * validado toast. Another test breaks each required field in turn and checks its error message.
 * The last test checks that cancelling asks for confirmation and then restarts MainActivity.
 */
package com.syrelio.user.cnc;

import android.app.DialogFragment;
import android.widget.EditText;

import com.syrelio.user.cnc.activities.MainActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.syrelio.user.cnc.MapaTest.texto;
import static com.syrelio.user.cnc.PedirTest.abrir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** El formulario de reserva desde el botón izquierdo del mapa. */
@RunWith(RobolectricTestRunner.class)
public class ReservaTest extends PruebaBase {

    /** Abre el selector del botón y devuelve su diálogo. */
    private static DialogFragment selector(MainActivity main, int boton, String etiqueta) {
        main.findViewById(boton).performClick();
        // The click shows the picker through a fragment transaction, and idling the main looper
        // commits it so findFragmentByTag can find it; a wrong tag gives null.
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(etiqueta);
    }

    private static void aceptar(DialogFragment selector) {
        // Pressing the picker's own OK button lets its listener write into the form, as a tap
        // would.
        selector.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
    }

    @Test
    public void reservaCompletaQuedaValidada() throws Exception {
        sesion("5550000901");
        MainActivity main = abrir(22.1517, -100.9766, R.id.btnleft);
        // The street field is already filled before any input; its exact text is asserted, doubled
        // and trailing spaces included.
        assertEquals("Calle  de Mayo ", texto(main, R.id.fCalle));
        DialogFragment fecha = selector(main, R.id.btn_date, "Datepickerdialog");
        ((DatePickerDialog) fecha).onDayOfMonthSelected(2027, 2, 5);
        aceptar(fecha);
        // The picker takes a zero-based month, so (2027, 2, 5) shows as day/month/year 5/3/2027:
        // month 2 + 1 = 3, with no zero padding.
        assertEquals("5/3/2027", texto(main, R.id.fFecha));
        DialogFragment hora = selector(main, R.id.btn_time, "TimePickerdialog");
        ((RadialPickerLayout) hora.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(9, 5);
        aceptar(hora);
        // Hour and minute are zero-padded: setTime(9, 5) gives 09:05.
        assertEquals("09:05", texto(main, R.id.fHora));
        ((EditText) main.findViewById(R.id.fNumero)).setText("215");
        main.findViewById(R.id.dos).performClick();
        // With every field valid, the right button (dos) shows the validado toast.
        assertEquals("validado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void camposFaltantesMuestranSuMensaje() throws Exception {
        sesion("5550000902");
        MainActivity main = abrir(22.1517, -100.9766, R.id.btnleft);
        // The four arrays run in parallel. Each field is set bad, the form is submitted, the error
        // is checked and the field is set good. The test relies on the form reporting fields in
        // this order, so the next submit fails on the next field.
        int[] campos = {R.id.fNumero, R.id.fReferencia, R.id.fFecha, R.id.fHora};
        String[] mensajes = {"Escribe un número válido", "Escribe una referencia", "Elige la fecha", "Elige la hora"};
        // A number of 0 must be refused just like empty text.
        String[] malos = {"0", "", "", ""}, buenos = {"12", "Portón verde", "5/3/2027", "09:05"};
        for (int i = 0; i < campos.length; i++) {
            EditText campo = (EditText) main.findViewById(campos[i]);
            campo.setText(malos[i]);
            main.findViewById(R.id.dos).performClick();
            assertEquals(mensajes[i], campo.getError());
            campo.setText(buenos[i]);
        }
        // No toast appeared, so none of the failed submits passed validation.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelarPreguntaYVuelveAlInicio() throws Exception {
        sesion("5550000903");
        MainActivity main = abrir(22.1517, -100.9766, R.id.btnleft);
        // The left button (uno) asks for confirmation before it cancels.
        main.findViewById(R.id.uno).performClick();
        assertTrue(textoDialogo().contains("Esta seguro de cancelar el viaje"));
        pulsarEnDialogo("Aceptar");
        // Accepting finishes this activity and starts a new MainActivity in its place.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
