/*
 * Base screen for registration: it reads the app name from the launching intent, shows the
 * pre-registration layout, wires its buttons and runs the license check. Subclasses supply
 * startRegistration. The sign-up button opens a web sign-up page chosen by app name.
 */
package app.log;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public abstract class RegistrationActivity extends AppCompatActivity {
	Button registrationButton;
	Button signUpButton;
	public String appName = "";
	static String logTag="\n[PreRegistroPadre] ";

	/**
	 * Called from the registration button with an empty language argument.
	 */
	public abstract void startRegistration(String appName, String langue);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    NativeLog.printLog(logTag+"onCreate()");
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	            // If the extra is absent, appName keeps "".
	            appName = bundle.getString("nombre_app", "");
	            NativeLog.printLog(logTag+"El nombre de la app es "+appName);
	    }
	    
	    setContentView(LayoutRes.preRegistration);
	    
	    // Each button is looked up and wired only if the layout contains it.
	    registrationButton = findViewById(ViewIds.registrationButton);
	    if(registrationButton != null){
	    	registrationButton.setOnClickListener(view -> onRegistrationButtonClick(view));
	    }
	    
	    signUpButton = findViewById(ViewIds.signUpButton);
	    if(signUpButton != null){
	    	signUpButton.setOnClickListener(view -> onSignUpButtonClick(view));
	    }
	  
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	    	actionBar.hide();
	    }
	    // The result is not used; the license dialog, when needed, shows over this screen, and
	    // appName feeds its terms link.
	    EulaDialog.checkAccepted(this,this.appName);
	    
	}
	
	
	private void onRegistrationButtonClick(View view) {
		startRegistration(this.appName, "");
	}
	
	
	private void onSignUpButtonClick(View view) {
		Intent intent;
		// A case-insensitive match on this one app name picks the first sign-up page; every other
		// name gets the second.
		if (this.appName.equalsIgnoreCase("reloj_laboral")){
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"https://www.signup-portal.example/alta.php?from=app&app="+this.appName+"&source=android"));
		}else{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse( 
				"https://scgi.vendor-site.example/mioficinaweb/alta.php?from=app&app="+this.appName+"&source=android"));
		}
		startActivity(intent);
	}
}
