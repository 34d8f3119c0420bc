/*
 * Reservation form whose street field is prefilled from the CALLE argument, with date and time
 * pickers that write formatted text into their fields. onCreateView hides the host action bar and
 * consumes the back key, so the screen is left through the cancel action of the floating menu.
 * That action asks for confirmation, finishes the activity, starts MainActivity and shows the
 * action bar again. The send action runs annotation validation over the annotated fields and, when
 * all of them pass, only shows a toast.
 */
package com.syrelio.user.cnc.fragmentactions;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.utils.Dialogos;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.MinValue;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.util.Calendar;

public class ReservaFragment extends Fragment{
    /**
     * FormValidator reads these annotations at run time, so onCreateView must assign every
     * annotated field before the send action can run.
     */
    @MinLength(value = 3, messageId = R.string.validation_calle_length, order = 1)
    @NotEmpty(messageId = R.string.validation_calle, order = 1)
    public EditText calleText;
    /**
     * The value must be at least 1; this NotEmpty has no messageId, so the library's default
     * message is used.
     */
    @MinValue(value = 1, messageId = R.string.validation_numero, order = 2)
    @NotEmpty
    public EditText numberText;
    @NotEmpty(messageId = R.string.validation_reference, order = 3)
    public EditText referenceText;
    @NotEmpty(messageId = R.string.validation_date, order = 4)
    public EditText dateText;
    @NotEmpty(messageId = R.string.validation_time, order = 5)
    public EditText timeText;
    /**
     * The type spinner is checked in the same validation pass as the text fields.
     */
    @NotEmpty(messageId = R.string.validation_type)
    private Spinner mSpinner;

    View view;
    ActionBar aBar;

    /**
     * The same key is written by newInstanceState and read by onCreateView.
     */
    public static final String ARG_CALLE = "CALLE";

    /**
     * The fragment must be created through this method, because onCreateView calls toString on the
     * CALLE value, and a missing value throws a NullPointerException.
     */
    public static Fragment newInstanceState(String calle)
    {

        Bundle args = new Bundle();
        args.putString(ARG_CALLE, calle);

        ReservaFragment f = new ReservaFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reserva, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        aBar = activity.getSupportActionBar();
        assert aBar != null;
        // The bar stays hidden for the whole reservation; only the confirmed cancel shows it
        // again.
        aBar.hide();

        dateText = (EditText) view.findViewById(R.id.fFecha);
        timeText = (EditText) view.findViewById(R.id.fHora);
        calleText = (EditText) view.findViewById(R.id.fCalle);
        numberText = (EditText) view.findViewById(R.id.fNumero);
        referenceText = (EditText) view.findViewById(R.id.fReferencia);

        btnDate = (BootstrapButton) view.findViewById(R.id.btn_date);
        btnTime = (BootstrapButton) view.findViewById(R.id.btn_time);

        mSpinner = (Spinner) view.findViewById(R.id.tipo);

        setupFab();

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupDate();
            }
        });

        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTime();
            }
        });

        String calle = getArguments().get(ARG_CALLE).toString();
        calleText.setText(calle);

        // The root view must be focusable and focused, or the key listener below receives no key
        // events.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Swallow the back key so the reservation can only be left through the cancel button
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Only the down event of back is consumed; every other key and action
                            // returns false and is handled normally.
                            return true;

                        default:
                            break;
                    }
                }

                return false;
            }
        });

        return  view;
    }

    private void setupFab() {
        // Final so that both button listeners can collapse the menu after they act.
        final FloatingActionsMenu menu = (FloatingActionsMenu) view.findViewById(R.id.multiple_actions_down);

        FloatingActionButton uno = (FloatingActionButton) view.findViewById(R.id.uno);
        uno.setIcon(R.mipmap.ic_close);
        uno.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msj = getActivity().getResources().getString(R.string.dialogo_titulo1);
                // The first listener confirms the cancel, and the second only closes the dialog.
                Dialogos.dialogShow(getActivity(), msj, "Esta seguro de cancelar el viaje", Effectstype.Newspager, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The current activity is replaced by a fresh MainActivity, and the action
                        // bar hidden in onCreateView is restored.
                        getActivity().finish();
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        aBar.show();
                        Dialogos.hide();
                    }
                },new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Dialogos.hide();
                    }
                }, false);
                menu.collapse();
            }
        });

        FloatingActionButton dos = (FloatingActionButton) view.findViewById(R.id.dos);
        dos.setIcon(R.drawable.ic_content_send);
        dos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validate();
                menu.collapse();
            }
        });
    }

    /**
     * Assigned in onCreateView before their click listeners are set.
     */
    BootstrapButton btnDate, btnTime;

    //Date Handler
    public void setupDate()
    {

        // The picker opens on today's date.
        Calendar now = Calendar.getInstance();

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so it gets 1 added; day and month are not
                        // padded, so day 5 with month index 8 gives "5/9/" followed by the year.
                        String date = dayOfMonth + "/" + (monthOfYear+1) + "/" + year;
                        dateText.setText(date);
                    }
                },
                now.get(Calendar.YEAR), // Initial year selection
                now.get(Calendar.MONTH), // Initial month selection
                now.get(Calendar.DAY_OF_MONTH) // Initial day selection
        );

        // The picker is shown through the activity's platform FragmentManager, not the support one
        // that hosts this fragment.
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    //Time Handler
    public void setupTime()
    {

        Calendar now = Calendar.getInstance();

        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        // Hour and minute are padded to two digits, so 9 and 5 give "09:05";
                        // hourOfDay runs from 0 to 23, so the text is in 24-hour form even though
                        // the picker shows 12-hour mode.
                        String hourString = hourOfDay < 10 ? "0"+hourOfDay : ""+hourOfDay;
                        String minuteString = minute < 10 ? "0"+minute : ""+minute;
                        String time = hourString + ":" +minuteString;

                        timeText.setText(time);
                    }
                },
                now.get(Calendar.HOUR_OF_DAY), // Initial hour selection
                now.get(Calendar.MINUTE), // Initial minute selection
                false // 12-hour mode
        );

        tpd.show(getActivity().getFragmentManager(), "TimePickerdialog");
    }

    private void validate() {

        // The validation is timed in elapsed milliseconds, and the result is logged at debug
        // level.
        long startTime = SystemClock.elapsedRealtime();

        boolean isValid = FormValidator.validate(
                this,
                new SimpleErrorPopupCallback(getActivity(), true));

        long endTime = SystemClock.elapsedRealtime();
        long difference = endTime - startTime;
        Log.d(getClass().getName(), "validation finished in [ms] " + difference);

        // When validation passes, the only outcome is a toast; no request is sent.
        if(isValid) {
            Toast.makeText(getActivity(), "validado", Toast.LENGTH_SHORT).show();
        }
    }

}
