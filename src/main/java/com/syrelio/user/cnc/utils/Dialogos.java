/*
 * Shows styled modal dialogs through the NiftyDialogBuilder library: a two-button confirmation and
 * a one-button notice. Both use the same colours, icon and 500 ms animation. Each call stores its
 * builder in one static field, and hide dismisses the dialog from that stored builder.
 */
package com.syrelio.user.cnc.utils;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.syrelio.user.cnc.R;

public class Dialogos {

    /**
     * Stays null until dialogShow or dialogAviso runs, then holds the builder from the most recent
     * of those calls.
     */
    private static NiftyDialogBuilder  dialogBuilder;

    public static void dialogShow(FragmentActivity activity, String titulo, String msgs, Effectstype type, View.OnClickListener listenerAceptar, View.OnClickListener listenerCancelar, boolean cancelable) {

        // Replaces the stored builder, so a later hide acts on this dialog and not on any earlier
        // one.
        dialogBuilder = NiftyDialogBuilder.getInstance(activity);

        // The six leading spaces pad only this dialog's title; dialogAviso passes its title
        // unpadded.
        dialogBuilder.withTitle("      " + titulo)
                .withTitleColor("#FFFFFF")
                .withDividerColor("#11000000")
                .withMessage(msgs)
                .withMessageColor("#FFFFFFFF")
                .withDialogColor(activity.getResources().getColor(R.color.ribbonBackgroud))
                .withIcon(R.drawable.icon)
                .isCancelableOnTouchOutside(cancelable)
                .withDuration(500)
                .withEffect(type)
                .withButton1Text("Aceptar")
                .withButton2Text("Cancelar")
                .setButton1Click(listenerAceptar)
                .setButton2Click(listenerCancelar)
                .show();

    }

    /**
     * Same styling as dialogShow, but with a single Aceptar button and no cancel button.
     */
    public static void dialogAviso(FragmentActivity activity, String titulo, String msgs, Effectstype type, boolean cancelable, View.OnClickListener listenerAceptar) {

        dialogBuilder = NiftyDialogBuilder.getInstance(activity);

        dialogBuilder.withTitle(titulo)
                .withTitleColor("#FFFFFF")
                .withDividerColor("#11000000")
                .withMessage(msgs)
                .withMessageColor("#FFFFFFFF")
                .withDialogColor(activity.getResources().getColor(R.color.ribbonBackgroud))
                .withIcon(R.drawable.icon)
                .isCancelableOnTouchOutside(cancelable)
                .withDuration(500)
                .withEffect(type)
                .withButton1Text("Aceptar")
                .setButton1Click(listenerAceptar)
                .show();
    }

    /**
     * Must follow at least one dialogShow or dialogAviso call, or the null field throws a
     * NullPointerException.
     */
    public static void hide() {
        dialogBuilder.dismiss();
    }

}
