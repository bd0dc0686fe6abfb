/*
 * Fragment that runs the contacts screen. It puts ContactosLista into R.id.contenedor, shows one
 * selector button for the device's Android contacts and up to three account buttons, and offers an
 * options popup and a group-chooser dialog. The pieces share state through the static fields of
 * ComunSubmoduloContactos and the private "login" SharedPreferences. Choosing an account goes
 * through cambiar_cuenta_seleccionada and then pedir_contactos, which either stays on Android
 * contacts or starts a SincronizacionTask on a background thread. That task reports back through
 * the AsyncResponse callbacks processFinish, actualizar_listado and actualizar_estado, and
 * guardar_informacion sets which account's preference keys and credentials the task uses.
 */
package contactos.dorsatia.es.android_contactos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import es.dorsatia.android_ayuda.manda_printf;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Receives the sync task's callbacks as its AsyncResponse delegate, which nuevo_sincronizaciontask
 * sets to this instance.
 */
public class ContactosPrincipal extends Fragment implements AsyncResponse {
	static String TAG = "\n[ContactosPrincipal] ";
	ImageButton opciones;
	AlertDialog  dgrupos;
	TextView estado;
	LinearLayout panel_informativo;
	/**
	 * Selection markers drawn next to each source button; exactly one is made visible for the
	 * current ComunSubmoduloContactos.cuenta_seleccionada.
	 */
	View android_sel;
	View cuenta1_sel;
	View cuenta2_sel;
	View cuenta3_sel;
	public Button candroid;
	public Button cuenta1;
	public Button cuenta2;
	public Button cuenta3;
	Button ver_grupos;
	/**
	 * Private "login" preferences that hold the per-account last-modified and last-deleted values,
	 * their previous values and the chosen group, under key names set by guardar_informacion.
	 */
	SharedPreferences prlogin;
	Map<String, Integer> mapIndex;
	
	/**
	 * Starts at 1, so adaptar_interfaz shows only the first account container until
	 * guardar_informacion stores a different count.
	 */
	int total_cuentas = 1;
	
	/**
	 * Containers around the account buttons; they start hidden and adaptar_interfaz shows as many
	 * as total_cuentas allows.
	 */
	LinearLayout contenedor_cuenta1;
	LinearLayout contenedor_cuenta2;
	LinearLayout contenedor_cuenta3;
	LinearLayout contenedor_android;
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View vista = inflater.inflate(R.layout.contactos_principal, container, false);
	
		panel_informativo = vista.findViewById(R.id.panel_informativo);
	
		prlogin = getContext().getSharedPreferences("login", Context.MODE_PRIVATE);
		panel_informativo = vista.findViewById(R.id.panel_informativo);
		estado = vista.findViewById(R.id.estado);

		// The contact list fragment fills the shared container and goes on the back stack, so the
		// settings screen opened from the menu later replaces it in the same slot.
		final ContactosLista fc = new ContactosLista();
 		getFragmentManager().beginTransaction().replace(R.id.contenedor, fc).addToBackStack("lista_contactos").commit();

 		// Runs before the popup and adaptar_interfaz, both of which branch on
 		// ComunSubmoduloContactos.ver_contactos.
 		ComunSubmoduloContactos.valor_ver_contactos(getContext());

		opciones = vista.findViewById(R.id.opciones);
		opciones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manda_printf.manda_printf(TAG+"Abrir las opciones");

				PopupMenu popup = new PopupMenu(getContext(), v);
				MenuInflater inflater = popup.getMenuInflater();

				// Mode 2 gets the plain menu; every other mode gets the menu that includes the
				// sync entries.
				if (ComunSubmoduloContactos.ver_contactos == 2) {
					inflater.inflate(R.menu.c_menu, popup.getMenu());
				} else {
					inflater.inflate(R.menu.c_menu_sincro, popup.getMenu());
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						manda_printf.manda_printf(TAG + "popup selected item()--------------------");

						if (item.getItemId() == R.id.nuevo_contacto) {
							manda_printf.manda_printf(TAG + "onOptionsItemSelected nuevo_contacto");

							// True only for the Android path: any mode other than 1, except mode 3
							// with an account above 0 selected. For example, mode 3 with account 2
							// skips nuevo_contacto, while mode 3 with account 0 calls it.
							if (ComunSubmoduloContactos.ver_contactos != 1 && (ComunSubmoduloContactos.ver_contactos != 3 || ComunSubmoduloContactos.cuenta_seleccionada <= 0)) {
								nuevo_contacto();
							}
						} else if (item.getItemId() == R.id.sincronizar) {
							manda_printf.manda_printf(TAG + "onOptionsItemSelected sincronizar");

						} else if (item.getItemId() == R.id.resetear) {
							manda_printf.manda_printf(TAG + "onOptionsItemSelected resetear");

							// Passes empty values for the stored last-deleted, last-modified and
							// group entries of account 1 through ComunSubmoduloContactos helpers.
							ComunSubmoduloContactos.actualizar_ult_eliminado(getContext(), 1, "");
							ComunSubmoduloContactos.actualizar_ult_modificado(getContext(), 1, "");
							ComunSubmoduloContactos.actualizar_grupo_seleccionado(getContext(), 1, "");

						} else if (item.getItemId() == R.id.ajustes_contactos) {
							manda_printf.manda_printf(TAG + "onOptionsItemSelected ajustes_contactos");

							AjustesContactosFragmentPadre contactos = new AjustesContactosFragmentPadre();
							getFragmentManager().beginTransaction().replace(R.id.contenedor, contactos).addToBackStack("ajustes_contactos").commit();
						}

						// Returning false reports the item as not consumed by this listener.
						return false;
					}
				});

				popup.show();
			}
		});

		registerForContextMenu(opciones);

		ver_grupos = vista.findViewById(R.id.ver_grupos);
		ver_grupos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				manda_printf.manda_printf(TAG+"Quiere ver los grupos");
			}
		});
				
		android_sel = vista.findViewById(R.id.android_seleccion);
		cuenta1_sel = vista.findViewById(R.id.cuenta_1_seleccion);
		cuenta2_sel = vista.findViewById(R.id.cuenta_2_seleccion);
		cuenta3_sel = vista.findViewById(R.id.cuenta_3_seleccion);
		
		// All markers start GONE; adaptar_interfaz then shows the one for the current selection.
		android_sel.setVisibility(View.GONE);
		cuenta1_sel.setVisibility(View.GONE);
		cuenta2_sel.setVisibility(View.GONE);
		cuenta3_sel.setVisibility(View.GONE);
		
		cuenta1 = vista.findViewById(R.id.cuenta1);
			
		cuenta1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each account button first switches the selection, which also empties the shared
				// contact list, and then requests contacts for that account.
				cambiar_cuenta_seleccionada(1);
				pedir_contactos();
			}
		});		
		
		cuenta2 = vista.findViewById(R.id.cuenta2);
		cuenta2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cambiar_cuenta_seleccionada(2);
				pedir_contactos();		
			}
		});	
	
		cuenta3 = vista.findViewById(R.id.cuenta3);
		cuenta3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cambiar_cuenta_seleccionada(3);
				pedir_contactos();	
			}
		});		
				
		contenedor_cuenta1 = vista.findViewById(R.id.contenedor_cuenta1);
		contenedor_cuenta2 = vista.findViewById(R.id.contenedor_cuenta2);
		contenedor_cuenta3 = vista.findViewById(R.id.contenedor_cuenta3);
		contenedor_android = vista.findViewById(R.id.contenedor_android);
		
		contenedor_cuenta1.setVisibility(View.GONE);
		contenedor_cuenta2.setVisibility(View.GONE);
		contenedor_cuenta3.setVisibility(View.GONE);
		contenedor_android.setVisibility(View.GONE);
				
		candroid = vista.findViewById(R.id.android);
		candroid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				manda_printf.manda_printf(TAG+"click en contactos android");
				// The Android button clears the list and switches the selection, but it does not
				// call pedir_contactos.
				ComunSubmoduloContactos.listado_contactos.clear();
				cambiar_cuenta_seleccionada(0);
			}
		});
		
		// Runs last, after every view field is bound, because adaptar_interfaz toggles those views
		// and then calls pedir_contactos.
		adaptar_interfaz();

		return vista;
	}

	void nuevo_contacto() {
		manda_printf.manda_printf(TAG+"NUEVO CONTACTO");
	}
	
	/**
	 * Requests the selected account's contacts from the server. It does nothing when the account
	 * has no permission, and otherwise chooses between a full download and an incremental sync on
	 * a new thread.
	 */
	public void pedir_contactos_dorsatia() {
		boolean permitidos_contactos_cuenta = false;
		permitidos_contactos_cuenta = ComunSubmoduloContactos.permitidos_contactos_cuenta(getContext());

		manda_printf.manda_printf(TAG+"pedir_contactos_dorsatia cuenta_seleccionada=<"+ComunSubmoduloContactos.cuenta_seleccionada+">   permiso cuenta=<"+permitidos_contactos_cuenta+">");
		
		if (!permitidos_contactos_cuenta) {
			manda_printf.manda_printf(TAG + "Los contactos no estan permitidos");
			return;
		}

		// The preference reads and task setup run off the UI thread; actualizar_estado posts its
		// text change back to the UI thread.
		new Thread() {
			public void run() {
				SincronizacionTask task;

				String ult_modificado = "";
				String ult_eliminado = "";
				String grupo = "";
				SharedPreferences.Editor editor;

				ult_modificado = prlogin.getString(ComunSubmoduloContactos.ult_modificado, "");
				ult_eliminado = prlogin.getString(ComunSubmoduloContactos.ult_eliminado, "");

				manda_printf.manda_printf(TAG+"ult_modificado length "+ult_modificado.length());

				manda_printf.manda_printf(TAG+"pedir_contactos_dorsatia listado_contactos:"+ComunSubmoduloContactos.listado_contactos.size());
				// Sin fecha de ultima modificacion: descarga completa inicial
				if (ult_modificado.length() == 0) {
					manda_printf.manda_printf(TAG+"PRESINCRONIZACION");
					// The full download starts from an empty list and sets presincronizando
					// instead of sincronizando, so other code can tell the two modes apart.
					ComunSubmoduloContactos.listado_contactos.clear();
					ComunSubmoduloContactos.sincronizando = false;
					ComunSubmoduloContactos.presincronizando = true;
					task = nuevo_sincronizaciontask();
					task.presincro = true;
					actualizar_estado(getString(R.string.c_descargando_contactos),0);
					// A null filter argument and an empty group ask the server for the whole list.
					task.execute("listar", null, "");
				} else {
					manda_printf.manda_printf(TAG+"SINCRONIZAR");
					actualizar_estado(getResources().getString(R.string.c_sincronizando),0);
					ult_modificado = prlogin.getString(ComunSubmoduloContactos.ult_modificado, "");
					if (ult_modificado.length() > 0) {
						// Stored dates are strings; they are turned into timestamps before they go
						// into the query.
						ult_modificado = String.valueOf(ComunSubmoduloContactos.pasar_string_timestamp(ult_modificado));
					}
					if (ult_modificado.length() > 0) {
						ult_eliminado = String.valueOf(ComunSubmoduloContactos.pasar_string_timestamp(ult_eliminado));
					}
					manda_printf.manda_printf(TAG+"mandar_sincronizar " + ComunSubmoduloContactos.ult_modificado + ":" + ult_modificado + " " + ComunSubmoduloContactos.ult_eliminado + ":" + ult_eliminado);

					// Restricts the incremental sync to the group chosen in the group dialog, or
					// to none when the stored group is empty.
					grupo = obtener_ajustar_grupo_seleccionado();
					ComunSubmoduloContactos.sincronizando = true;
					editor = prlogin.edit();
					// Saves the values this request is based on under the previous-value keys
					// before the task starts, and also hands the modified value to the task.
					editor.putString(ComunSubmoduloContactos.ult_modificado_anterior, ult_modificado);
					editor.putString(ComunSubmoduloContactos.ult_eliminado_anterior, ult_eliminado);
					editor.apply();
					task = nuevo_sincronizaciontask();
					task.presincro = false;
					task.modificado_anterior = ult_modificado;
					// Sends both timestamps as query parameters, for example
					// "&actualizado=<ts>&eliminados=<ts>".
					task.execute("listar", "&actualizado="+ult_modificado+"&eliminados="+ult_eliminado, grupo);
				}
			}
		}.start();
	}

	/**
	 * Stores one account's credentials in ComunSubmoduloContactos and derives the preference key
	 * names and image folder for it. Accounts 0 and 1 share the unsuffixed keys; account 2 uses
	 * keys such as "ult_modificado_2".
	 */
	public void guardar_informacion(String nusuario, String npin, String napp, int ntipo_cuenta, int nbd, String nfichcontactos, int numero_cuenta, int n_cuentas) {
		manda_printf.manda_printf(TAG+"GUARDAMOS INFORMACION CUENTA = "+ numero_cuenta);
		ComunSubmoduloContactos.usuario = nusuario;
		ComunSubmoduloContactos.pin = npin;
		ComunSubmoduloContactos.tipo_cuenta = ntipo_cuenta;
		ComunSubmoduloContactos.bd = nbd;
		ComunSubmoduloContactos.fichcontactos = nfichcontactos;
		ComunSubmoduloContactos.app = napp;

		if (numero_cuenta != 1 && numero_cuenta != 0) {
			ComunSubmoduloContactos.ult_eliminado = "ult_eliminado_" + numero_cuenta;
			ComunSubmoduloContactos.ult_modificado = "ult_modificado_" + numero_cuenta;
			ComunSubmoduloContactos.ult_eliminado_anterior = "ult_eliminado_anterior_" + numero_cuenta;
			ComunSubmoduloContactos.ult_modificado_anterior = "ult_modificado_anterior_" + numero_cuenta;
			ComunSubmoduloContactos.grupo_seleccionado = "grupo_seleccionado_" + numero_cuenta;
		} else {
			ComunSubmoduloContactos.ult_eliminado = "ult_eliminado";
			ComunSubmoduloContactos.ult_modificado = "ult_modificado";
			ComunSubmoduloContactos.ult_eliminado_anterior = "ult_eliminado_anterior";
			ComunSubmoduloContactos.ult_modificado_anterior = "ult_modificado_anterior";
			ComunSubmoduloContactos.grupo_seleccionado = "grupo_seleccionado";
		}

		// Image folders differ even where keys are shared: account 0 uses "imagenes" and account 1
		// uses "cuenta_1/imagenes".
		if (numero_cuenta == 0) {
			ComunSubmoduloContactos.directorio_imagenes = "imagenes";
		} else {
			ComunSubmoduloContactos.directorio_imagenes = "cuenta_" + numero_cuenta + "/imagenes";
		}

		ComunSubmoduloContactos.numero_cuenta = numero_cuenta;

		// Sets how many account containers adaptar_interfaz will show.
		total_cuentas = n_cuentas;
		manda_printf.manda_printf(TAG+"TOTAL CUENTA "+total_cuentas);
	}

	/**
	 * Records the chosen source (0 for Android, 1 to 3 for accounts), empties the shared contact
	 * list so the previous source's contacts are not kept, and moves the marker.
	 */
	public void cambiar_cuenta_seleccionada(int cuenta) {
		manda_printf.manda_printf(TAG+"cambiar_cuenta_seleccionada(cuenta:"+cuenta+")");
		
		ComunSubmoduloContactos.cuenta_seleccionada = cuenta;
		ComunSubmoduloContactos.listado_contactos.clear();
		
		// INVISIBLE rather than GONE keeps each marker's space, so the button row does not shift
		// when the selection changes.
		android_sel.setVisibility(View.INVISIBLE);
		cuenta1_sel.setVisibility(View.INVISIBLE);
		cuenta2_sel.setVisibility(View.INVISIBLE);
		cuenta3_sel.setVisibility(View.INVISIBLE);
		
		if (ComunSubmoduloContactos.cuenta_seleccionada == 0) {
			android_sel.setVisibility(View.VISIBLE);
		}
		if (ComunSubmoduloContactos.cuenta_seleccionada == 1) {
			cuenta1_sel.setVisibility(View.VISIBLE);
		} else if (ComunSubmoduloContactos.cuenta_seleccionada == 2) {
			cuenta2_sel.setVisibility(View.VISIBLE);
		} else if (ComunSubmoduloContactos.cuenta_seleccionada == 3) {
			cuenta3_sel.setVisibility(View.VISIBLE);
		}

		// Groups belong only to accounts, so the group button is hidden for Android contacts.
		if (ComunSubmoduloContactos.cuenta_seleccionada == 0) {
			// ANDROID
			ver_grupos.setVisibility(View.GONE);
			estado.setText(R.string.contactos_android);
		} else {
			ver_grupos.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the same test as the options menu. Mode 1, or mode 3 with an account above 0, goes to
	 * the server sync; the Android branch only logs.
	 */
	public void pedir_contactos() {
		manda_printf.manda_printf(TAG+"pedir_contactos()");
		
		if (ComunSubmoduloContactos.ver_contactos != 1 && (ComunSubmoduloContactos.ver_contactos != 3 || ComunSubmoduloContactos.cuenta_seleccionada <= 0)) {
			manda_printf.manda_printf(TAG+"PEDIMOS CONTACTOS ANDROID");
		} else {
			manda_printf.manda_printf(TAG+"PEDIMOS CONTACTOS DORSATIA");
			pedir_contactos_dorsatia();
		}
	}
	
	/**
	 * Builds and shows a scrollable dialog of groups. It returns early when there is no context or
	 * when ComunSubmoduloContactos.listado_grupos is empty.
	 */
	public void abrir_listados_grupos_todos() {
		int i;
		
		manda_printf.manda_printf(TAG+"abrir_listado_grupos_todos() <"+ComunSubmoduloContactos.grupo_seleccionado+">");
	
		Context c;
		
		c = getContext();
		if (c == null) {
			return;
		}
	
		if (ComunSubmoduloContactos.listado_grupos.size() == 0) {
			Toast.makeText(getContext(), getString(R.string.sin_grupos), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String grupo_seleccionado_local = obtener_ajustar_grupo_seleccionado();
	
		manda_printf.manda_printf(TAG+"EL GRUPO SELECCIONADO ES "+grupo_seleccionado_local);
	
		// Density turns dp into pixels; for example, at density 2.0 each 30 dp row is 60 px tall.
		float scale = getResources().getDisplayMetrics().density;
		    
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1.0f);
		params.setMargins(0, 100, 0, 0);
	
		LinearLayout wrapper = new LinearLayout(getContext());
		wrapper.setOrientation(LinearLayout.VERTICAL);
	
		LinearLayout dentro = new LinearLayout(getContext());
		dentro.setOrientation(LinearLayout.VERTICAL);
	
		ScrollView scrol = new ScrollView(getContext());
		scrol.addView(dentro);
		scrol.setScrollbarFadingEnabled(false);
	
		wrapper.addView(scrol);
	
		LinearLayout.LayoutParams lp = null;
		LinearLayout.LayoutParams lp_linea = null;
	
		// Shared by every row, including the "all contacts" row. It turns the row text back into a
		// group name, stores it, and closes the dialog held in dgrupos.
		View.OnClickListener listener_grupo_seleccionado = new View.OnClickListener() {

			public void onClick(View view1) {
				manda_printf.manda_printf(TAG+"Selecciona el grupo "+((TextView) view1).getText().toString());
				String texto = ((TextView) view1).getText().toString();
				
				// Quita el sufijo " (n)" con el numero de contactos
				int posicion_padre                 =  texto.lastIndexOf("(");
				String grupo_seleccionado_local = "";
				// For "Familia (12)", lastIndexOf returns 8 and substring(0, 7) gives "Familia",
				// which also drops the space. When there is no "(" or it sits at position 0 or 1,
				// the name stays empty.
				if (posicion_padre > 1) {
					grupo_seleccionado_local = texto.substring(0,posicion_padre-1);
				}
				
				String anterior = prlogin.getString(ComunSubmoduloContactos.grupo_seleccionado, "");				
				manda_printf.manda_printf(TAG+"Anteriormente grupo_seleccionado = <"+anterior+">");
				
				SharedPreferences.Editor editor = prlogin.edit();
			
				// Removing the key first and writing it back only for a real group means choosing
				// "all contacts" leaves no stored group, which obtener_ajustar_grupo_seleccionado
				// reads as "".
				editor.remove(ComunSubmoduloContactos.grupo_seleccionado);
				if (!grupo_seleccionado_local.equalsIgnoreCase(getString(R.string.todos_los_contactos))) {
					editor.putString(ComunSubmoduloContactos.grupo_seleccionado, grupo_seleccionado_local);
				}
				editor.apply();
				
				grupo_seleccionado_local = obtener_ajustar_grupo_seleccionado();
	
				// dgrupos is read when the row is clicked, so it must already hold the dialog that
				// is created at the end of this method.
				dgrupos.dismiss();
			}
		};
	
		TextView tv = new TextView(getContext());
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (30 * scale),
				1.0f);
		lp.setMargins(30, 20, 10, 20);
		tv.setLayoutParams(lp);
		tv.setText(getString(R.string.todos_los_contactos) + " (" + ComunSubmoduloContactos.total_ncontactos + ")");
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER_VERTICAL);

		// "All contacts" is highlighted when no group is stored; group rows are highlighted when
		// their name matches the stored one, ignoring case.
		if (grupo_seleccionado_local.length() == 0) {
			tv.setTextColor(ContextCompat.getColor(c, R.color.principal));		
		}
		tv.setOnClickListener(listener_grupo_seleccionado);
	
		dentro.addView(tv);
	
		lp_linea = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (1 * scale),
				1.0f);
		lp_linea.setMargins(10, 9, 10, 0);
		View linea = new View(getContext());
		linea.setLayoutParams(lp_linea);
		linea.setBackgroundColor(Color.parseColor("#BDBDBD"));
	
		dentro.addView(linea);

		manda_printf.manda_printf(TAG+"ComunSubmoduloContactos listado grupos size "+ComunSubmoduloContactos.listado_grupos.size());
	
		for (i = 0; i < ComunSubmoduloContactos.listado_grupos.size(); i++) {
			tv = new TextView(getContext());
			// Every group row reuses the layout params of the first row, so all rows share the
			// same height and margins.
			tv.setLayoutParams(lp);
			
			tv.setText(ComunSubmoduloContactos.listado_grupos.get(i).nombre +" (" + ComunSubmoduloContactos.listado_grupos.get(i).ncontactos + ")");
			if (grupo_seleccionado_local.equalsIgnoreCase(ComunSubmoduloContactos.listado_grupos.get(i).nombre)) {
				tv.setTextColor(ContextCompat.getColor(getContext(), R.color.principal));
			}
			tv.setTextSize(20);
			tv.setGravity(Gravity.CENTER_VERTICAL);
	
			dentro.addView(tv);
	
			tv.setOnClickListener(listener_grupo_seleccionado);
	
			// A 1 dp grey separator follows each row.
			linea = new View(getContext());
			linea.setLayoutParams(lp_linea);
			linea.setBackgroundColor(Color.parseColor("#BDBDBD"));
	
			dentro.addView(linea);
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(wrapper);
		dgrupos = builder.create();
	
		dgrupos.show();
	}
	
	/**
	 * Returns the stored group name for the current account's key, or "" when the key is missing
	 * or reading it throws, for example when the value stored under that key is not a String.
	 */
	String obtener_ajustar_grupo_seleccionado() {
		String grupo_seleccionado = "";
		try {
			grupo_seleccionado = prlogin.getString(ComunSubmoduloContactos.grupo_seleccionado, "");
		} catch (Exception er) {
			er.printStackTrace();
		}

		return grupo_seleccionado;
	}
	
	/**
	 * Shows the marker and account containers only in modes 1 and 3, and the Android container
	 * only in mode 3. Then it always requests contacts.
	 */
	void adaptar_interfaz() {		
		manda_printf.manda_printf(TAG+"adaptar_interfaz()");
		
		if (ComunSubmoduloContactos.ver_contactos == 1 || ComunSubmoduloContactos.ver_contactos == 3) {
			if (ComunSubmoduloContactos.cuenta_seleccionada == 0) {
				android_sel.setVisibility(View.VISIBLE);
			} else if (ComunSubmoduloContactos.cuenta_seleccionada == 1) {
				cuenta1_sel.setVisibility(View.VISIBLE);
			} else if (ComunSubmoduloContactos.cuenta_seleccionada == 2) {
				cuenta2_sel.setVisibility(View.VISIBLE);
			} else if (ComunSubmoduloContactos.cuenta_seleccionada == 3) {
				cuenta3_sel.setVisibility(View.VISIBLE);
			}
			
			if (ComunSubmoduloContactos.ver_contactos == 3) {
				contenedor_android.setVisibility(View.VISIBLE);
			}
			
			contenedor_cuenta1.setVisibility(View.GONE);
			contenedor_cuenta2.setVisibility(View.GONE);
			contenedor_cuenta3.setVisibility(View.GONE);
			
			// The counts add up: for example, total_cuentas 2 shows the first and second account
			// containers and keeps the third hidden.
			if (total_cuentas >= 1) {
				contenedor_cuenta1.setVisibility(View.VISIBLE);
			}
			if (total_cuentas >= 2) {
				contenedor_cuenta2.setVisibility(View.VISIBLE);
			}
			if (total_cuentas == 3) {
				contenedor_cuenta3.setVisibility(View.VISIBLE);
			}
		}	
		pedir_contactos();
	}
	
	/**
	 * Copies the current account's credentials and folder into a new task and tags it with the
	 * selected account, so results can later be matched to the account that asked for them.
	 */
	SincronizacionTask nuevo_sincronizaciontask() {
		SincronizacionTask task = new SincronizacionTask();
		task.usuario = ComunSubmoduloContactos.usuario;
		task.pin = ComunSubmoduloContactos.pin;
		task.bd = ComunSubmoduloContactos.bd;
		task.fichero_contactos = ComunSubmoduloContactos.fichcontactos;
		task.directorio_imagenes = ComunSubmoduloContactos.directorio_imagenes;
		task.delegate = this;
		task.contexto = getContext();
		task.cuenta = ComunSubmoduloContactos.cuenta_seleccionada;
		return task;
	}
	
	@Override
	public void mostrar_toast(String mensaje) {
		Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Maps the task's operation code to a toast for the two error codes; a finished "listar" is
	 * only logged here.
	 */
	@Override
	public void processFinish(String output, String operacion) {
		manda_printf.manda_printf(TAG+"processFinish output:"+output.length()+" operacion "+operacion);

		if (operacion.equalsIgnoreCase("sin_conexion")) {
			manda_printf.manda_printf(TAG+"No hay conexion a internet");
			
			Toast.makeText(getContext(), getString(R.string.sin_conexion), Toast.LENGTH_LONG).show();
		} else if (operacion.equalsIgnoreCase("otro_error")) {
			manda_printf.manda_printf(TAG+"Ocurrio algun error");
		
			Toast.makeText(getContext(), getString(R.string.no_se_completo_operacion), Toast.LENGTH_LONG).show();
		} else if (operacion.equalsIgnoreCase("listar")) {
			manda_printf.manda_printf(TAG+"operacion listar");

			new Date();
		}
	}
	
	@Override
	public void actualizar_listado(ArrayList<DatosContactos> listado, final ArrayList<Grupo> listado_grupos, final int cuenta) {
		manda_printf.manda_printf(TAG+"actualizar_listado size:"+listado.size()+" cuenta:"+cuenta+" actual:"+ComunSubmoduloContactos.cuenta_seleccionada);

		// Drops results that belong to an account that is no longer selected. For example, a sync
		// for account 1 that ends after the user chose account 2 arrives with cuenta 1 and is
		// ignored.
		if (ComunSubmoduloContactos.cuenta_seleccionada != cuenta) {
			return;
		}
		
		final ArrayList<DatosContactos> lc = listado;
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The shared references are swapped on the UI thread, so views that read them
				// there do not see them change halfway through.
				ComunSubmoduloContactos.listado_contactos = lc;
				ComunSubmoduloContactos.listado_grupos = listado_grupos;
			}
		});
	}

	@Override
	public void actualizar_estado(final String sestado, int cuenta) {
		manda_printf.manda_printf(TAG+"actualizar estado estado:"+sestado+" de la cuenta "+cuenta);

		// This is also called from the sync thread in pedir_contactos_dorsatia, and the view may
		// only be touched on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				estado.setText(sestado);
			}
		});
	}
	
}
