/*
 * Shows a splash layout, then after a 1.5 second delay applies the stored language as the app
 * locale and opens the login screen. onCreate logs the screen width in dp and writes a false flag
 * to shared preferences. On API 26 and up it also registers two notification channels, one with a
 * custom sound. onResume posts the delayed Runnable and onPause removes it, so leaving the screen
 * before the delay ends cancels the switch until the screen resumes again.
 */
package com.dortaren.ezypos_prod.login;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

  private static final String TAG = "SplashActivity";

  /**
   * The no-argument Handler binds to the Looper of the thread that builds this activity, which is
   * the main thread, so the Runnable runs on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Reads the language code from the application class when it runs, not when it is created, so a
   * value changed during the delay is still used.
   */
  private final Runnable openLogin = () -> setLocale(EzyPosApplication.getLingual());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
    float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
    Log.d(TAG, "onCreate: " + dpWidth);

    // todo: set off service shared value..
    SharedPreferences sharedPreferencesPopUpNotifi = EzyPosApplication.getSharedPreferences();
    SharedPreferences.Editor myEditorRemark = sharedPreferencesPopUpNotifi.edit();
    myEditorRemark.putBoolean("is_off_service_branch__", false);
    if (myEditorRemark.commit()) {
      myEditorRemark.apply();
    }


    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.socket_foreground_channel_name);
      String description = getString(R.string.socket_foreground_channel_id);
      int importance = NotificationManager.IMPORTANCE_HIGH;


      //Creating URI
      String pkgName = getPackageName();
      // The raw tone is addressed by its integer resource id under this app's package, giving the
      // channel a sound URI it can resolve.
      Uri soundUri = Uri.parse("android.resource://" + pkgName + "/" + R.raw.noti_tone);


      // The string read into description is used as the channel id, and the channel-name string as
      // its visible name. Notifications must be posted with this same id to use this channel.
      NotificationChannel mChannel = new NotificationChannel(description, name, importance);

      mChannel.setSound(soundUri, new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build());

      String push_name = getString(R.string.push_notification_channel_name);
      String push_id = getString(R.string.push_notification_channel);


      // This channel gets no setSound call, so unlike the socket channel it keeps the system
      // default sound.
      NotificationChannel mChannelPush = new NotificationChannel(push_id, push_name, importance);

      // Register the channel with the system. You can't change the importance
      // or other notification behaviors after this.
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(mChannel);
      notificationManager.createNotificationChannel(mChannelPush);
    }



  }

  @Override
  protected void onResume() {
    super.onResume();
    // The delay keeps the splash visible for 1.5 s. The callback is removed in onPause and posted
    // again on the next onResume.
    handler.postDelayed(openLogin, 1500);
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(openLogin);
    super.onPause();
  }

  /**
   * Switches the locale to lang, then replaces this screen with LoginActivity; finish removes the
   * splash from the back stack.
   */
  public void setLocale(String lang) {

    Log.d("Splash", "setLocale: " + lang);

    // new Locale treats lang as a language code, and setDefault changes the default locale for the
    // whole process, including number and date formatting.
    Locale myLocale = new Locale(lang);
    Locale.setDefault(myLocale);
    Resources res = getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    // Only the locale is set on this fresh Configuration before it is applied, so string lookups
    // through these resources afterwards use lang.
    Configuration conf = new Configuration();
    conf.locale = myLocale;
    res.updateConfiguration(conf, dm);
    Intent refresh = new Intent(this, LoginActivity.class);
    startActivity(refresh);
    finish();
  }
}
