package com.syrelio.user.cnc.servicio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.activities.MainActivity;

/**
 * Posts each step of the service as one notification, replaced at every step; a tap opens the map.
 */
public class Notificacion {

    private static final String CANAL = "servicio";
    private static final int ID = 1;
    private final Context context;

    public Notificacion(Context context) {
        this.context = context;
    }

    public void pedido() {
        mostrar("Buscando un taxi cerca de ti");
    }

    public void enCamino() {
        mostrar("Tu taxi va en camino");
    }

    public void avisado() {
        mostrar("Tu taxi ha llegado");
    }

    public void concluido() {
        mostrar("Servicio concluido, califica tu viaje");
    }

    public void cancelado() {
        mostrar("El servicio ha terminado");
    }

    private void mostrar(String texto) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CANAL, "Servicio", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CANAL);
        }
        PendingIntent abrir = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(texto)
                .setContentIntent(abrir)
                .setAutoCancel(true);
        manager.notify(ID, builder.build());
    }
}
