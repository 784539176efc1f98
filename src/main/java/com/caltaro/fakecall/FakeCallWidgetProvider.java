package com.caltaro.fakecall;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.caltaro.fakecall.callerscreen.CallingScreen;

/**
 * Home-screen widget whose image starts the calling screen with the saved call settings.
 */
public class FakeCallWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            CallConfig callConfig = new CallConfig();
            // Falls back to default settings when the stored ones cannot be read.
            boolean success = callConfig.readFromPreferences(context.getSharedPreferences("FakeCall_shared", Context.MODE_PRIVATE));
            if (!success) {
                callConfig.reset();
            }

            Intent displayintent = new Intent(context,
                    CallingScreen.class);
            displayintent.putExtras(callConfig.toBundle());
            // Needed because the activity is started from outside any activity task.
            displayintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Every widget uses request code 0 with the same intent target, so all widgets share
            // one PendingIntent, whose extras each update replaces.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, displayintent, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget);

            views.setOnClickPendingIntent(R.id.iv_widget, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
