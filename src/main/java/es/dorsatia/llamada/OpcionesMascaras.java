/*
 * Shows three radio options for cambiar_mascara and writes the chosen one straight to the login
 * preferences: 1 ask, 2 change, 3 do not change. The stored value is checked before the listeners
 * are attached, so restoring the state writes nothing.
 */
package es.dorsatia.llamada;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.log.NativeLog;

public class OpcionesMascaras extends AppCompatActivity
{
  static String logPrefix = "\n[OpcionesMascaras] ";
  RadioButton askOption;
  RadioButton changeOption;
  RadioButton noChangeOption;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    boolean modo_oscuro = sp.getBoolean("modo_oscuro", false);
    NativeLog.printLog(logPrefix + "modo_oscuro " + modo_oscuro);
    setTheme(modo_oscuro ? R.style.Tema_Dark_simple : R.style.Tema_Light_simple);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.opciones_mascaras);

    setTitle(R.string.opciones_mascaras);

    ActionBar ab = getSupportActionBar();
    if (ab != null)
      ab.setDisplayHomeAsUpEnabled(true);

    askOption = findViewById(R.id.preguntar);
    changeOption = findViewById(R.id.cambiar);
    noChangeOption = findViewById(R.id.no_cambiar);

    final SharedPreferences s = getSharedPreferences("login", MODE_PRIVATE);
    // The default 1, and any value other than 2 or 3, checks the ask option.
    int cambiar = s.getInt("cambiar_mascara", 1);
    // One editor is shared by all three listeners; each checked event stores its value and applies
    // it at once.
    final SharedPreferences.Editor e = s.edit();

    if (cambiar == 2)
    {
      changeOption.setChecked(true);
    }
    else if (cambiar == 3)
    {
      noChangeOption.setChecked(true);
    }
    else
    {
      askOption.setChecked(true);
    }

    noChangeOption.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Only the checked side writes and an uncheck just logs, so the key holds the last option
        // checked.
        if (isChecked)
        {
          e.putInt("cambiar_mascara", 3);
          e.apply();
        }
        else
        {
          NativeLog.printLog(logPrefix + "no_cambiar nochecked");
        }
      }
    });
    changeOption.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          e.putInt("cambiar_mascara", 2);
          e.apply();
        }
        else
        {
          NativeLog.printLog(logPrefix + "no_cambiar cambiar");
        }
      }
    });
    askOption.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          e.putInt("cambiar_mascara", 1);
          e.apply();
        }
        else
        {
          NativeLog.printLog(logPrefix + "no_cambiar preguntar");
        }
      }
    });

  }


  /**
   * Finishing and returning null makes the up arrow close this screen without navigating to a
   * parent.
   */
  @Override
  public Intent getSupportParentActivityIntent()
  {
    finish();
    return null;
  }
}
