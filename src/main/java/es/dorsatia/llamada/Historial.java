package es.dorsatia.llamada;

import android.os.Bundle;
import android.preference.PreferenceManager;

import app.calls.AccountSettings;
import app.calls.CallHistoryActivity;
import app.log.NativeLog;

/**
 * The history tab of Llamada: the call history of the logged-in account, whose calls are placed
 * the way the app places them.
 */
public class Historial extends CallHistoryActivity
{
    static String logPrefix = "\n[Historial] ";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);
        setTheme(modo_oscuro ? R.style.Tema_Dark : R.style.Tema_Light);
        // CallHistoryActivity.onCreate reads the file and asks the server for this account.
        AccountSettings.user = CallHelper.getUser(this);
        AccountSettings.password = CallHelper.getPin(this);
        AccountSettings.callerNumber = CallHelper.getPhone(this);
        AccountSettings.serverType = CallHelper.getOrigin(this);
        AccountSettings.appType = "llamada";
        AccountSettings.accountIndex = 1;
        AccountSettings.version = CallHelper.getAppVersion(this).replace("version=", "");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void dialLogic(String number)
    {
        NativeLog.printLog(logPrefix + "Llamar " + number);
        ((Llamada) getParent()).callNumber(number);
    }
}
