/*
 * Edits one contact on a form and hands the changes to ContactSyncTask and PhotoUploadTask
 * requests. onCreate wires the views, then either parses the XML in the "contacto" extra and fills
 * the form, or starts an empty form. Popup pickers for tags, groups and provinces write into
 * labels on the form, and a gallery pick is cached as a temp PNG. saveContact reads the rows back
 * into the Contact, queues photo and group requests, then sends one insert or modify request.
 * onTaskResult dismisses the progress dialog, sets the result and calls closeEditor. Row fields
 * are found by fixed child positions shared by addFieldRow and every method that reads rows.
 */
package contactos.dorsatia.es.android_contactos;

import common.DrawableRes;
import common.ColorIds;
import common.IdRes;
import common.LayoutIds;
import common.MenuIds;
import common.StringRes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.log.NativeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract base editor for creating or editing one contact; subclasses supply closeEditor. Kind 1
 * rows live in phonesLayout, kind 2 rows in emailsLayout, and kind 3 name/value
 * rows in extraFieldsLayout. The text watchers in addFieldRow keep a blank row at the end of each
 * list.
 */
public abstract class ContactEditActivity extends AppCompatActivity implements ContactsView {
	static String logPrefix = "\n[DetalleContactoPadre] ";
	final int defaultKind = 2;

	LinearLayout phonesLayout, emailsLayout, extraFieldsLayout;
	/**
	 * Stays null while a new contact is being entered. onCreate sets it for an existing contact,
	 * and saveContact creates one on first save, which is how saveContact tells insert from
	 * modify.
	 */
	Contact contact = null;
	EditText nameField = null, surnameField = null, addressField = null, cityField = null, zipField = null, countryField = null, organizationField = null, jobTitleField = null, notesField;
	/**
	 * Created in onCreate. saveContact and confirmDelete show it and onTaskResult dismisses it, so
	 * those calls need onCreate to have run first.
	 */
	ProgressDialog progressDialog;
	/**
	 * onCreateOptionsMenu reads editingExisting to hide the delete item for a new contact.
	 * pickingImage is set before the gallery opens and cleared when any result for that request
	 * arrives.
	 */
	public boolean editingExisting = false, pickingImage = true;
	/**
	 * While true, the row text watchers do not append blank rows. fillFormFromContact sets it
	 * around its programmatic setText calls, because each filled row would otherwise add a new
	 * row. Being static, it is shared by every instance of the editor.
	 */
	static boolean updatingFields;
	/**
	 * True while the tag picker shows its custom entry. ScrollRunnable reads it to decide whether
	 * to scroll the picker to the bottom.
	 */
	boolean customTagVisible = false;

	LinearLayout detailsSection, extrasSection;
	TextView detailsToggle, extrasToggle;
	/**
	 * Track the two collapsible sections. The toggles in onCreate flip them, and
	 * fillFormFromContact opens both.
	 */
	boolean detailsExpanded = false, extrasExpanded = false;

	/**
	 * Each is assigned when its picker is built. The click handlers inside the picker read the
	 * field when clicked, so they dismiss the dialog most recently shown.
	 */
	AlertDialog groupsDialog, tagsDialog, provinceDialog;

	// Imagen
	ImageView photoView;
	/**
	 * Empty means no new image in this session. cacheImageTemp sets it to the temp PNG path, the
	 * remove action of photoButton clears it, and saveContact reads it to choose the photo
	 * request.
	 */
	String newImagePath = "";
	/**
	 * photoButton's selected state marks that an image is currently shown, so a tap removes the
	 * image instead of opening the gallery.
	 */
	Button photoButton, groupsButton;

	// Grupos asignados
	ArrayList<ContactGroup> selectedGroups = null;
	/**
	 * provinceLabel holds either a chosen province or the placeholder text. saveContact compares
	 * it with that placeholder string to decide whether to copy it into the contact.
	 */
	TextView groupsLabel, provinceLabel;

	/**
	 * Read from the preference in onCreate; in this class it only chooses the icon of the delete
	 * dialog.
	 */
	boolean darkMode = false;

	/**
	 * Passed to setResult in onTaskResult. In onActivityResult a parameter with the same name
	 * hides this field.
	 */
	static int resultCode = 44;

	public abstract void closeEditor();

	/**
	 * Shows a dialog of phone types for kind 1 and address types for any other kind. Tapping a
	 * type writes it into relatedTextView and closes the dialog. Tapping the entry whose text is
	 * "Personalizado" (any case) reveals a free text field instead, and its save button writes
	 * that text into the same label.
	 */
	void showTagPicker(int tagKind, TextView relatedTextView){
		NativeLog.printLog(logPrefix + "abrir_listado_etiquetas(tipo:" + tagKind + ", textview_etiqueta_actual)");
		float density= getResources().getDisplayMetrics().density;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tagPickerView = null;
		if(inflater != null) {tagPickerView = inflater.inflate(LayoutIds.popup_labels, findViewById(IdRes.pickerRoot));}
		if(tagPickerView == null){return;}
		final Button closeButton = tagPickerView.findViewById(IdRes.closeButton), saveButton = tagPickerView.findViewById(IdRes.saveButton);
		final LinearLayout tagsLayout = tagPickerView.findViewById(IdRes.linearTags), customTagLayout = tagPickerView.findViewById(IdRes.customTagLayout);
		final EditText customTagField = tagPickerView.findViewById(IdRes.customTagField);
		final ScrollView rootScroll = tagPickerView.findViewById(IdRes.pickerRoot);

		final TextView related = relatedTextView;

		// Each layout pass of the picker posts a scroll to the bottom. The scroll only takes
		// effect while customTagVisible is true, which brings the custom text field into view.
		rootScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollOnLayoutListener(this, rootScroll));

		// Close hides the custom entry again but leaves the dialog open.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				customTagLayout.setVisibility(View.GONE);
				customTagVisible = false;
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				related.setText(customTagField.getText());
				tagsDialog.dismiss();
			}
		});

		String[] tags;
		// Any kind other than 1 falls back to addressTypes, matching the kind 2 rows.
		if(tagKind == 1){tags=ContactsHelper.phoneTypes;} else {tags=ContactsHelper.addressTypes;}

		for(String tag : tags) {
			final TextView tagTextView = new TextView(ContactEditActivity.this);
			// Heights are given in dp and converted with the screen density; at density 2.0 each
			// entry is 100 px tall.
			LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * density), 1);
			tagTextView.setLayoutParams(buttonParams);
			tagTextView.setText(tag);
			tagTextView.setTextSize(20);
			tagsLayout.addView(tagTextView);
			tagTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View textView) {
					TextView tv = (TextView)textView;
					if (tv.getText().toString().equalsIgnoreCase("Personalizado")) {
						EditText et = findViewById(IdRes.customTagField);
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputManager != null) {inputManager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);}
						NativeLog.printLog(logPrefix + "selecciona etiqueta personalizada");
						customTagLayout.setVisibility(View.VISIBLE);
						customTagVisible=true;
					} else {
						related.setText(tv.getText());
						tagsDialog.dismiss();
					}
				}
			});

			// && binds tighter than ||, so this reads as kind 1 with an unknown phone type, or
			// kind 2 with an unknown address type. When the current label is not in its list, the
			// picker opens with the custom entry already visible and filled with that label. The
			// test depends only on the label, not on tag, so each pass of the loop gives the same
			// result.
			if (tagKind == 1 && ContactsHelper.phoneTypeIndex(relatedTextView.getText().toString())==-1 || tagKind == 2 && ContactsHelper.addressTypeIndex(relatedTextView.getText().toString()) == -1) {
				customTagLayout.setVisibility(View.VISIBLE);
				customTagVisible = true;
				customTagField.setText(relatedTextView.getText());
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ContactEditActivity.this);
		builder.setView(tagPickerView);
		// The field is set before show, and the handlers above dismiss the dialog through it.
		tagsDialog = builder.create();
		tagsDialog.show();
	}

	/**
	 * Shows one checkbox per entry of ContactsHelper.groups, checked when contact already belongs
	 * to that group. Saving rebuilds selectedGroups and groupsLabel from the checked boxes;
	 * closing drops the changes.
	 */
	void showGroupPicker() {
		NativeLog.printLog(logPrefix + "abrir_listado_grupos() ");
		float density= getResources().getDisplayMetrics().density;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View groupsPickerView = null;
		if(inflater != null) {groupsPickerView = inflater.inflate(LayoutIds.popup_groups, findViewById(IdRes.pickerRoot));}
		if(groupsPickerView == null){return;}
		final Button closeButton = groupsPickerView.findViewById(IdRes.closeButton), saveButton = groupsPickerView.findViewById(IdRes.saveButton);
		final LinearLayout groupsLayout = groupsPickerView.findViewById(IdRes.linearGroups);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				groupsDialog.dismiss();
			}
		});

		ScrollView scrollView = groupsPickerView.findViewById(IdRes.scroll);
		scrollView.setScrollbarFadingEnabled(false);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectedGroups is cleared and refilled in place. Child i is matched to
				// ContactsHelper.groups.get(i), which holds only while groupsLayout contains
				// exactly the boxes added below, in the same order.
				selectedGroups.clear();
				String groups = "";
				CheckBox c;
				for(int i=0; i<groupsLayout.getChildCount(); i++){
					c = (CheckBox)groupsLayout.getChildAt(i);
					if(c.isChecked()) {
						// Names are joined with a trailing comma that is cut afterwards: checking
						// A and C gives "A,C," and then "A,C". With none checked, the label shows
						// the no-groups string instead.
						groups = groups.concat(c.getText().toString() + ",");
						NativeLog.printLog(logPrefix + "SELECCIONO " + ContactsHelper.groups.get(i).name+ "("+ContactsHelper.groups.get(i).id+")");
						selectedGroups.add(ContactsHelper.groups.get(i));
					}
				}
				//Quitamos la coma final
				if(groups.length()>0) {groups = groups.substring(0, groups.length()-1);} else {groups = getResources().getString(StringRes.StringNoGroups);}
				groupsLabel.setText(groups);
				groupsDialog.dismiss();
			}
		});

		for(int i=0; i<ContactsHelper.groups.size(); i++) {
			final CheckBox group = new CheckBox(ContactEditActivity.this);
			LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * density), 1);
			group.setLayoutParams(buttonParams);
			group.setText(ContactsHelper.groups.get(i).name);
			group.setTextSize(20);
			// The first checks come from the contact's stored groups, not from selectedGroups. For
			// a new contact nothing starts checked.
			if (contact != null) {
				NativeLog.printLog(logPrefix + "Grupo para compara " + ContactsHelper.groups.get(i).name + " " + ContactsHelper.groups.get(i).id);
				if(contact.indexOfGroup(ContactsHelper.groups.get(i))>=0) {
					group.setChecked(true);
				}
			}
			groupsLayout.addView(group);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(groupsPickerView);
		groupsDialog = builder.create();
		groupsDialog.show();
	}

	/**
	 * Shows ContactsHelper.provinces as tappable rows. A tap copies the row text into
	 * provinceLabel and closes the dialog.
	 */
	void showProvincePicker(){
		NativeLog.printLog(logPrefix + "abrir_listado_provincias()");
		float density= getResources().getDisplayMetrics().density;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View provincePickerView = null;
		if(inflater != null) {provincePickerView = inflater.inflate(LayoutIds.popup_provinces, findViewById(IdRes.pickerRoot));}
		if(provincePickerView == null){return;}

		LinearLayout provinceLayout = provincePickerView.findViewById(IdRes.provinceLayout);

		LayoutParams params;
		for(int i=0; i<ContactsHelper.provinces.length; i++) {
			final TextView province = new TextView(ContactEditActivity.this);
			params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * density), 1);
			// The side margins are raw pixels, not scaled by density.
			params.setMargins(20,0, 20, 0);
			province.setLayoutParams(params);
			province.setText(ContactsHelper.provinces[i]);
			provinceLayout.addView(province);
			province.setTextSize(20);
			province.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					provinceLabel.setText(province.getText());
					// Non-empty text is shown in white. An entry with empty text puts back the
					// placeholder in gray instead.
					if (!provinceLabel.getText().toString().isEmpty()) {
						provinceLabel.setTextColor(Color.WHITE);
					} else {
						provinceLabel.setText(StringRes.PlaceHolderProvincia);
						provinceLabel.setTextColor(Color.GRAY);
					}
					provinceDialog.dismiss();
				}
			});
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ContactEditActivity.this);
		builder.setView(provincePickerView);
		provinceDialog = builder.create();
		provinceDialog.show();
	}

	/**
	 * Appends one blank row to layout and returns it. Kind 3 rows are holder[icon, name EditText,
	 * value EditText, remove button]. Kinds 1 and 2 are holder[icon, column[value EditText,
	 * row[tag TextView, arrow]], remove button]. hasEmptyField, removeFieldRow, saveContact and
	 * fillFormFromContact read fields by these child positions, so the order of the addView calls
	 * must not change.
	 */
	LinearLayout addFieldRow(final LinearLayout layout, final int kind) {
		float density = getResources().getDisplayMetrics().density;

		LinearLayout inputLayoutHolder = new LinearLayout(ContactEditActivity.this);
		inputLayoutHolder.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams inputLayoutHolderParams;
		float iconWidth, removeWidth;

		// Kind 3 rows are 40 dp tall, with a 10 dp top margin on every row after the first.
		if (kind == 3) {
			iconWidth = (int) (40 * density);
			removeWidth = iconWidth;
			inputLayoutHolderParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) iconWidth, 1);
			if (layout.getChildCount() > 0) inputLayoutHolderParams.setMargins(0, (int) (10 * density), 0, 0);
			inputLayoutHolder.setLayoutParams(inputLayoutHolderParams);

			ImageView icon = new ImageView(ContactEditActivity.this);
			icon.setImageResource(DrawableRes.icon_extra);
			icon.setLayoutParams(new LayoutParams((int) iconWidth, (int) iconWidth));

			// INVISIBLE keeps the icon's space, so later rows stay aligned with the first row of
			// the list, which shows the icon.
			if (layout.getChildCount() > 0) icon.setVisibility(View.INVISIBLE);

			final ImageView removeButton = new ImageView(ContactEditActivity.this);
			removeButton.setImageResource(DrawableRes.icon_remove);
			removeButton.setLayoutParams(new LayoutParams((int) iconWidth, (int) removeWidth));

			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeFieldRow((LinearLayout) removeButton.getParent(), kind);
				}
			});
			// Starts hidden; hasEmptyField makes it visible once the row has text.
			removeButton.setVisibility(View.INVISIBLE);

			final EditText field1 = new EditText(ContactEditActivity.this);
			field1.setHint(getResources().getString(StringRes.HintNombreExtra));

			EditText field2 = new EditText(ContactEditActivity.this);
			field2.setHint(getResources().getString(StringRes.HintValorExtra));

			field1.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			field2.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			// Only the name field has a watcher, and hasEmptyField checks only the name field, so
			// typing just a value does not add a row.
			field1.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					// Appends a blank row once no row in this list is empty, unless a fill is in
					// progress. With one row, the first typed character makes hasEmptyField false
					// and adds a second row. Later characters find that blank row and add nothing.
					if (!hasEmptyField(layout, kind) && !updatingFields) {
						addFieldRow(layout, kind);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			inputLayoutHolder.addView(icon);
			inputLayoutHolder.addView(field1);
			inputLayoutHolder.addView(field2);
			inputLayoutHolder.addView(removeButton);
		} else {
			// Kinds 1 and 2 are 80 dp tall to hold the value field above the tag row.
			LayoutParams inputLayoutHolder2Params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (80 * density), 1);
			inputLayoutHolder2Params.gravity = Gravity.CENTER_VERTICAL;
			ImageView icon = new ImageView(ContactEditActivity.this);
			// A kind other than 1 or 2 gets an icon with no image, a tag label with no text and a
			// field with no hint.
			if (kind == 1) {
				icon.setImageResource(DrawableRes.icon_phone);
			} else if (kind == 2) {
				icon.setImageResource(DrawableRes.icon_address);
			}
			if (layout.getChildCount() > 0) {
				icon.setVisibility(View.INVISIBLE);
				inputLayoutHolder2Params.setMargins(0, (int) (10 * density), 0, 0);
			}
			inputLayoutHolder.setLayoutParams(inputLayoutHolder2Params);

			iconWidth = 40 * density;
			icon.setLayoutParams(new LayoutParams((int) iconWidth, (int) iconWidth));

			final ImageView removeButton2 = new ImageView(ContactEditActivity.this);
			removeButton2.setImageResource(DrawableRes.icon_remove);
			removeWidth = 40 * density;
			LayoutParams removeButtonParams = new LayoutParams((int) removeWidth, (int) removeWidth);
			// This params object is already the holder's, so this call replaces the 10 dp top
			// margin set above. Every phone and email row, including the first, gets a 20 dp top
			// margin.
			inputLayoutHolder2Params.setMargins(0, (int) (20 * density), 0, 0);
			removeButton2.setLayoutParams(removeButtonParams);
			removeButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeFieldRow((LinearLayout) removeButton2.getParent(), kind);
				}
			});
			removeButton2.setVisibility(View.INVISIBLE);

			LinearLayout lay = new LinearLayout(ContactEditActivity.this);
			lay.setOrientation(LinearLayout.VERTICAL);
			LayoutParams lParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			lay.setLayoutParams(lParams);

			LinearLayout lay2 = new LinearLayout(ContactEditActivity.this);
			lay2.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) removeWidth, 1));

			final TextView aux = new TextView(ContactEditActivity.this);
			aux.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) removeWidth, 1));
			aux.setTextSize(18);
			aux.setGravity(Gravity.CENTER);

			// The tag label starts with the first entry of the matching type list.
			if (kind == 1) {
				aux.setText(ContactsHelper.phoneTypes[0]);
			} else if (kind == 2) {
				aux.setText(ContactsHelper.addressTypes[0]);
			}

			// Tapping the label opens the tag picker bound to this label, which writes the choice
			// back into it.
			aux.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTagPicker(kind, aux);
				}
			});

			ImageView arrow = new ImageView(ContactEditActivity.this);
			arrow.setLayoutParams(new LayoutParams((int) removeWidth, (int) removeWidth));
			arrow.setImageResource(DrawableRes.icon_dropdown);

			lay2.addView(aux);
			lay2.addView(arrow);

			EditText field = new EditText(ContactEditActivity.this);
			// Kind 1 opens a phone keypad; kind 2 requests the email address variation.
			if (kind == 1) {
				field.setHint(getResources().getString(StringRes.HintTelefono));
				field.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (kind == 2) {
				field.setHint(getResources().getString(StringRes.HintDireccion));
				field.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			field.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) removeWidth, 1));
			field.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					if (!hasEmptyField(layout, kind) && !updatingFields) {
						addFieldRow(layout, kind);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			lay.addView(field);
			lay.addView(lay2);

			inputLayoutHolder.addView(icon);
			inputLayoutHolder.addView(lay);
			inputLayoutHolder.addView(removeButton2);
		}
		// New rows go to the end of the list, after any existing blank row.
		layout.addView(inputLayoutHolder);
		return inputLayoutHolder;
	}

	/**
	 * Walks the rows in order and returns true at the first row whose main field is empty. Each
	 * non-empty row passed before that has its remove button made visible. With rows [filled,
	 * filled, blank], the first two show their buttons and the call returns true.
	 */
	boolean hasEmptyField(LinearLayout layout, int kind){
		NativeLog.printLog(logPrefix + "buscar_vacio(lista, tipo:" + kind + ")");
		ImageView removeButton;
		int iRemoveButton;
		LinearLayout inputLayoutHolder, inputLayoutHolder2;
		for(int i=0; i<layout.getChildCount(); i++){
			inputLayoutHolder = (LinearLayout)layout.getChildAt(i);
			if(kind == 3) {
				// Kind 3 tests the name field only; its remove button is child 3.
				if (((EditText) inputLayoutHolder.getChildAt(1)).getText().length() == 0) return true;
				iRemoveButton = 3;
			} else {
				// Rows without exactly three children are skipped: they are not counted as empty
				// and do not get a visible remove button.
				if(inputLayoutHolder.getChildCount() != 3){continue;}
				inputLayoutHolder2 = (LinearLayout)inputLayoutHolder.getChildAt(1);
				if(((EditText)inputLayoutHolder2.getChildAt(0)).getText().length() == 0){return true;}
				iRemoveButton = 2;
			}
			removeButton = (ImageView)inputLayoutHolder.getChildAt(iRemoveButton);
			removeButton.setVisibility(View.VISIBLE);
		}
		return false;
	}

	/**
	 * Asks before deleting. This needs contact to be set, so it only works when editing an
	 * existing contact. onTaskResult closes the progress dialog.
	 */
	public void confirmDelete() {
		NativeLog.printLog(logPrefix + "eliminar()");
		AlertDialog.Builder builder;
		String message = getResources().getString(StringRes.EliminarContacto) + " \"" + contact.name + " " + contact.surnames + "\"";
		builder = new AlertDialog.Builder(ContactEditActivity.this)
			.setTitle(StringRes.Eliminar)
			.setMessage(message)
			.setPositiveButton(StringRes.StringSi, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NativeLog.printLog(logPrefix + "acepta eliminar desde el detalle");
					// The progress message is set before the task starts; onTaskResult dismisses
					// the dialog.
					progressDialog.setMessage(getResources().getString(StringRes.MessageEliminando));
					progressDialog.show();
					ContactSyncTask task = createSyncTask();
					// The request name "eliminar" comes first, followed by the contact id and the
					// shared credentials.
					task.execute("eliminar",contact.contactId,ContactsHelper.user,ContactsHelper.password);
				}
			})
			.setNegativeButton(StringRes.StringNo,null);
		// darkMode picks the icon variant for the dialog.
		builder.setIcon(darkMode?DrawableRes.icon_delete_dark:DrawableRes.icon_delete_light);
		builder.show();
	}

	@Override
	public void showContacts(ArrayList<Contact> contacts, ArrayList<ContactGroup> groups, int accountNumber) {}

	@Override
	public void showMessage(String message){
		Toast.makeText(ContactEditActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the file path of a picked image from the DATA column of the first row. Returns null
	 * when the query gives no cursor, no row or no DATA column.
	 */
	public String getImagePath(Uri selectedImageUri) {
		String[] projection = {MediaStore.MediaColumns.DATA};
		Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
		if(cursor == null) return null;
		int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		// && short-circuits, so moveToFirst is called only when the DATA column exists.
		String selectedImagePath = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
		cursor.close();
		NativeLog.printLog(logPrefix + "El path de la imagen es:" + selectedImagePath);
		return selectedImagePath;
	}

	/**
	 * Copies the form into contact, creating one for a new contact. For an existing contact it
	 * then queues separate photo and group requests. Finally it shows the progress dialog and
	 * sends one insert or modify request. Each request runs on its own ContactSyncTask or
	 * PhotoUploadTask.
	 */
	void saveContact() {
		NativeLog.printLog(logPrefix + "guardar()");
		String operation;
		// The operation string is also the first task argument and the branch key below.
		if(contact == null) {
			contact = new Contact();
			operation = "insertar";
		} else{
			operation = "modificar";
		}
		NativeLog.printLog(logPrefix + "guardar() operacion:" + operation);

		LinearLayout field;
		EditText valueField;
		TextView aux;
		Contact.LabeledValue lv;

		contact.name = nameField.getText().toString();
		contact.surnames = surnameField.getText().toString();

		// Clonamos Telefonos
		contact.phones.clear();
		// Each phone row is read by position. Holder child 1 is the column, whose child 0 is the
		// value field and child 1 the tag row, with the label at child 0. Rows with an empty
		// value, such as the trailing blank row, are skipped.
		for(int i=0; i<phonesLayout.getChildCount(); i++){
			field = (LinearLayout)((LinearLayout)phonesLayout.getChildAt(i)).getChildAt(1);
			valueField = (EditText)field.getChildAt(0);
			aux = (TextView)((LinearLayout)field.getChildAt(1)).getChildAt(0);
			if(valueField.getText().toString().length()>0) {
				lv = contact.newLabeledValue();
				lv.value = valueField.getText().toString();
				// A label missing from phoneTypes is saved as type "Personalizado" with the label
				// text in customLabel. A known label is saved as the type itself.
				if(ContactsHelper.phoneTypeIndex(aux.getText().toString())==-1) {
					lv.type = "Personalizado";
					lv.customLabel = aux.getText().toString();
				} else {lv.type = aux.getText().toString();}
				contact.phones.add(lv);
			}
		}
		// The counts are kept equal to the list sizes, which fillFormFromContact loops over.
		contact.phoneCount = contact.phones.size();

		// Clonamos Email
		contact.emails.clear();
		for(int i=0; i<emailsLayout.getChildCount(); i++){
			field = (LinearLayout)((LinearLayout)emailsLayout.getChildAt(i)).getChildAt(1);
			valueField = (EditText)field.getChildAt(0);
			aux = (TextView)((LinearLayout)field.getChildAt(1)).getChildAt(0);
			if(valueField.getText().toString().length()>0) {
				lv = contact.newLabeledValue();
				lv.value = valueField.getText().toString();
				if(ContactsHelper.addressTypeIndex(aux.getText().toString())==-1) {
					lv.type = "Personalizado";
					lv.customLabel = aux.getText().toString();
				} else {lv.type = aux.getText().toString();}
				contact.emails.add(lv);
			}
		}
		contact.emailCount = contact.emails.size();

		contact.address = addressField.getText().toString();
		contact.city = cityField.getText().toString();
		contact.postalCode = zipField.getText().toString();
		// The province is copied only when the label differs, ignoring case, from the placeholder
		// text. Otherwise contact.province keeps the value it already had.
		if(!provinceLabel.getText().toString().equalsIgnoreCase(getResources().getString(StringRes.PlaceHolderProvincia))){contact.province = provinceLabel.getText().toString();}
		contact.country = countryField.getText().toString();
		contact.note = notesField.getText().toString();
		contact.organization= organizationField.getText().toString();
		contact.jobTitle= jobTitleField.getText().toString();

		// Clonamos campos extra
		contact.extras.clear();
		for(int i=0; i<extraFieldsLayout.getChildCount(); i++){
			field = (LinearLayout)extraFieldsLayout.getChildAt(i);
			EditText nameField = (EditText)field.getChildAt(1);
			EditText valueField2 = (EditText)field.getChildAt(2);
			// An extra is kept when either its name or its value is non-empty, so a row with only
			// a value is saved too.
			if(nameField.getText().toString().length()>0 || valueField2.getText().toString().length()>0) {
				Contact.ContactExtra extra = contact.newExtra();
				extra.value = valueField2.getText().toString();
				extra.name = nameField.getText().toString();
				contact.extras.add(extra);
			}
		}
		contact.extraCount = contact.extras.size();

		// Imagen
		// Nuevo contacto
		if(operation.equalsIgnoreCase("insertar") && photoButton.isSelected() && newImagePath.length()>0) {
			NativeLog.printLog(logPrefix + "El contacto nuevo tiene imagen path" + newImagePath);
			contact.localImagePath = newImagePath;
			ContactsHelper.selectedContact = contact;
		// El contacto ya tenia foto
		} else if(operation.equalsIgnoreCase("modificar")) {
			// Escogemos una nueva para cambiar
			if(contact.originalPhotoUri.length() > 0 && newImagePath.length()>0){
				String nombre_imagen = getFilesDir() + File.separator + ContactsHelper.imagesDir + File.separator + contact.contactId + ".png";
				NativeLog.printLog(logPrefix + "el usuario modifico la imagen");
				File antiguo = new File(newImagePath);
				File nuevo = new File(nombre_imagen);
				// A failed rename is only logged; the upload below still starts with the new name.
				if(!antiguo.renameTo(nuevo)){
					NativeLog.printLog(logPrefix + "Error al renombrear from:" + antiguo.getAbsolutePath() + "\n to:" + nuevo.getAbsolutePath());
				}
				PhotoUploadTask task = new PhotoUploadTask();
				task.user=ContactsHelper.user;
				task.pin=ContactsHelper.password;
				task.serverNumber=ContactsHelper.serverNumber;
				task.execute(nombre_imagen, contact.contactId);
			// Escogemos la opcion de eliminar (boton "cargar imagen con valor seleccionado de nuevo")
			} else if(contact.originalPhotoUri.length() > 0 && !photoButton.isSelected()) {
				NativeLog.printLog(logPrefix + "se elimina la foto del contacto porque el usuario la quito");
				ContactSyncTask task = createSyncTask();
				task.execute("eliminar_foto", contact.contactId);
			}
		}

		// Grupos
		NativeLog.printLog(logPrefix + "grupos antes de modificar el contacto " + contact.groups.size());
		// Nothing is sent when the picker result matches the stored groups.
		// A new contact's groups are assigned by the insert task once the server gives its id.
		if(contact != null && !operation.equalsIgnoreCase("insertar") && !contact.hasSameGroups(selectedGroups)) {
			NativeLog.printLog(logPrefix + "  ORIGINALES " + contact.groups.size() + "  CAMBIADOS:" + selectedGroups.size());

			ContactSyncTask task;
			int g;

			// Si antes tenia 0 grupos, le asignamos a todos los grupos seleccionados
			if (contact.groups.size() == 0) {
				// No stored groups: each selected group is assigned with its own request.
				for (int i = 0; i < selectedGroups.size(); i++) {
					task = createSyncTask();
					task.execute("asignar_grupo_id", contact.contactId, selectedGroups.get(i).id);
				}

			// Si ahora tiene 0 grupos, le quitamos todos los originales (antes tenia grupos seguro)
			} else if (selectedGroups.size() == 0) {
				// Nothing selected: each stored group is removed with its own request.
				for (int i = 0; i < contact.groups.size(); i++) {
					task = createSyncTask();
					task.execute("quitar_grupo_id", contact.contactId, contact.groups.get(i).id);
				}

			// tenia algunos grupos antes y tambien ahora tiene algunos
			} else {
				// Mixed case: each selected group missing from contact.groups is assigned, and
				// each one already there is removed from that local list, so what is left is then
				// unassigned. Stored {A,B} with selected {B,C}: C is assigned, B drops out and A
				// is removed. This step changes contact.groups.
				for (int i = 0; i < selectedGroups.size(); i++) {
					ContactGroup selectedGroup = selectedGroups.get(i);
					// Si no lo tenia add
					g = contact.indexOfGroup(selectedGroup);
					if(g < 0){
						task = createSyncTask();
						task.execute("asignar_grupo_id", contact.contactId, selectedGroup.id);
					}
					NativeLog.printLog(logPrefix + "POSICION :" + g);
					if(g>=0) contact.groups.remove(g);
				}

				// los grupos que le quedan son los que debe eliminar
				for (int i = 0; i < contact.groups.size(); i++) {
					task = createSyncTask();
					task.execute("quitar_grupo_id", contact.contactId, contact.groups.get(i).id);
				}
			}
		}

		// The message depends on the operation.
		progressDialog.setMessage(operation.equalsIgnoreCase("insertar")?getResources().getString(StringRes.MessageInsertando):getResources().getString(StringRes.MessageModificando));
		progressDialog.show();
		ContactSyncTask task = createSyncTask();
		// Only insert carries the local image and the groups; createSyncTask sets localImagePath
		// to null for every other request.
		if(operation.equalsIgnoreCase("insertar")) {task.localImagePath = contact.localImagePath; task.newGroups = selectedGroups;}
		// toQueryString has encoded every value, so no space is left to replace.
		String query = contact.toQueryString().replace(" ", "%20");
		NativeLog.printLog(logPrefix + "mandamos la peticion de insertar / modificar el contacto");
		// The query string follows the operation name as the second argument.
		task.execute(operation, query);
	}

	/**
	 * Decodes the picked image downsampled, saves it as PNG to a fixed temp file in the images
	 * folder and records that path. Each pick overwrites the same file. IO errors are printed and,
	 * like an image the decoder cannot read, leave newImagePath unchanged.
	 */
	void cacheImageTemp(Uri photoUri, String path){
		// Obtenemos la imagen y la guardamos temporalmente
		NativeLog.printLog(logPrefix + "guardamos la la imagen " + path + " temporalmente");
		InputStream imageStream;
		File myDir;
		try {
			imageStream = getContentResolver().openInputStream(photoUri);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The decoder rounds inSampleSize down to a power of two, so 6 acts as 4. A 4000x3000
			// image decodes to 1000x750, a sixteenth of the pixels.
			bounds.inSampleSize = 6;
			Bitmap bm = BitmapFactory.decodeStream(imageStream, null, bounds);
			imageStream.close();
			int bytes = 0;
			if (bm != null) {
				bytes = bm.getByteCount();
			}
			NativeLog.printLog(logPrefix + "El tamano de la imagen que guardo es " + bytes);
			if (bm == null) return;
			myDir = new File(getFilesDir() + File.separator + ContactsHelper.imagesDir + "/temporal2.png");
			try (OutputStream outStream = new FileOutputStream(myDir)) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
			}
			// newImagePath is set only after the PNG is written. For an existing contact the same
			// path also goes into originalPhotoUri, which saveContact checks before uploading.
			newImagePath = getFilesDir() + File.separator + ContactsHelper.imagesDir + "/temporal2.png";
			NativeLog.printLog(logPrefix + "path_imagen_actual " + newImagePath);
			// Indicamos la ruta donde temporalmente tiene la imagen
			if (contact != null) contact.originalPhotoUri = newImagePath;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh task for each request. It takes this activity as view and context, and the
	 * shared user, password, server number and images folder from ContactsHelper.
	 */
	ContactSyncTask createSyncTask(){
		ContactSyncTask task = new ContactSyncTask();
		task.view = this;
		task.context = this;
		task.user = ContactsHelper.user;
		task.password = ContactsHelper.password;
		task.imagesFolder = ContactsHelper.imagesDir;
		task.serverNumber = ContactsHelper.serverNumber;
		task.localImagePath = null;
		return task;
	}

	/**
	 * Removes a row from its list, and the list is not left empty: removing the last row adds a
	 * new blank one. When one row remains, its icon (child 0) is made visible, since rows after
	 * the first were built with the icon hidden. Removing the first of two rows therefore shows
	 * the second row's icon.
	 */
	void removeFieldRow(LinearLayout divLayout, int kind){
		LinearLayout layout = (LinearLayout)divLayout.getParent();
		layout.removeView(divLayout);
		if(layout.getChildCount() == 0) addFieldRow(layout, kind);
		if(layout.getChildCount() == 1) ((ImageView)((LinearLayout)layout.getChildAt(0)).getChildAt(0)).setVisibility(View.VISIBLE);
	}

	/**
	 * Writes contact into the form, so it needs the views found in onCreate and contact parsed
	 * first. updatingFields stays true throughout, so filling the rows adds no rows through the
	 * watchers. Instead, one blank row is appended after each list.
	 */
	void fillFormFromContact(){
		NativeLog.printLog(logPrefix + "rellenar_datos_contactos()");
		updatingFields = true;

		// Nombre
		nameField.setText(contact.name);

		// Apellidos
		surnameField.setText(contact.surnames);

		addressField.setText(contact.address);

		cityField.setText(contact.city);

		zipField.setText(contact.postalCode);

		countryField.setText(contact.country);

		organizationField.setText(contact.organization);

		jobTitleField.setText(contact.jobTitle);

		// Both collapsible sections are opened when editing, with the expanded arrow.
		detailsExpanded = true;
		detailsSection.setVisibility(View.VISIBLE);
		detailsToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.icon_arrow_down, 0);

		extrasExpanded = true;
		extrasSection.setVisibility(View.VISIBLE);
		extrasToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.icon_arrow_down, 0);

		notesField.setText(contact.note);

		// An empty province shows the placeholder in the PlaceHolder color, matching what
		// saveContact treats as no province.
		if(contact.province.length()==0){
			provinceLabel.setText(StringRes.PlaceHolderProvincia);
			provinceLabel.setTextColor(ContextCompat.getColor(this, ColorIds.PlaceHolder));
		} else {
			provinceLabel.setText(contact.province);
			provinceLabel.setTextColor(Color.WHITE);
		}

		// Telefonos
		for(int i=0; i<contact.phoneCount; i++) {
			LinearLayout layout = addFieldRow(phonesLayout, 1);
			// The child count checks match the kind 1 row built by addFieldRow before its children
			// are cast.
			if (layout.getChildCount() == 3) {
				LinearLayout layout2 = (LinearLayout) layout.getChildAt(1);
				if (layout2.getChildCount() == 2) {
					((EditText) layout2.getChildAt(0)).setText(contact.phones.get(i).value);
					((TextView) ((LinearLayout) layout2.getChildAt(1)).getChildAt(0)).setText(ContactsHelper.phoneTypeIndex(contact.phones.get(i).type) == 21?contact.phones.get(i).customLabel:contact.phones.get(i).type);
				}
			}
		}
		// The trailing blank row lets the user add another phone.
		addFieldRow(phonesLayout, 1);

		// Email
		for(int i=0; i<contact.emailCount; i++) {
			LinearLayout layout = addFieldRow(emailsLayout, 2);
			if (layout.getChildCount() == 3) {
				LinearLayout layout2 = (LinearLayout) layout.getChildAt(1);
				if (layout2.getChildCount() == 2) {
					((EditText) layout2.getChildAt(0)).setText(contact.emails.get(i).value);
					((TextView) ((LinearLayout) layout2.getChildAt(1)).getChildAt(0)).setText(ContactsHelper.addressTypeIndex(contact.emails.get(i).type) == 2?contact.emails.get(i).customLabel:contact.emails.get(i).type);
				}
			}
		}
		addFieldRow(emailsLayout, 2);

		// Extra
		for(int i=0; i<contact.extraCount; i++){
			LinearLayout layout = addFieldRow(extraFieldsLayout, 3);
			// A kind 3 row has four children; the name and value fields are children 1 and 2.
			if(layout.getChildCount() == 4) {
				EditText nameField = (EditText) layout.getChildAt(1);
				EditText valueField = (EditText) layout.getChildAt(2);
				nameField.setText(contact.extras.get(i).name);
				valueField.setText(contact.extras.get(i).value);
			}
		}
		addFieldRow(extraFieldsLayout, 3);

		// Imagen
		File myDir;
		// The photo is shown only when <contactId>.png exists in the images folder. The button is
		// then selected, so its next tap removes the image.
		myDir = new File(getFilesDir() + File.separator + ContactsHelper.imagesDir + File.separator + contact.contactId + ".png");
		if(myDir.exists()) {
			photoView.setImageURI(Uri.fromFile(myDir));
			photoButton.setSelected(true);
			photoButton.setText(StringRes.StringRemoveImage);
		}
		// Cleared so user edits add rows again.
		updatingFields = false;
	}

	/**
	 * Request code 2 is the gallery pick started by photoButton; other codes are ignored.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
		switch(requestCode) {
			// Abrir el carrete
			case 2:
				// Cleared for any outcome, including cancel.
				pickingImage = false;
				if(resultCode == RESULT_OK){
					// On OK the preview shows the picked URI, the button switches to the remove
					// action, and the image is cached to the temp PNG that saveContact uses.
					// getImagePath's result is only passed on to cacheImageTemp's log line.
					Uri selectedImage = imageReturnedIntent.getData();
					String path = getImagePath(selectedImage);
					photoView.setImageURI(selectedImage);
					photoButton.setSelected(true);
					photoButton.setText(getResources().getString(StringRes.StringRemoveImage));
					cacheImageTemp(selectedImage, path);
				}
			break;
		}
	}

	/**
	 * Finds the views and wires the listeners, then branches on the "contacto" extra. The views
	 * and progressDialog must be set before fillFormFromContact runs, which is why the branch
	 * comes last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.add_edit_contact);

		provinceLabel = findViewById(IdRes.infoProvince);
		provinceLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {showProvincePicker();
			}
		});

		photoView = findViewById(IdRes.infoImage);

		groupsButton = findViewById(IdRes.groupButton);
		groupsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NativeLog.printLog(logPrefix + "Pincha en ver la lista de grupos");
				showGroupPicker();
			}
		});

		// The "modo_oscuro" preference defaults to false when unset.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		darkMode = sharedPref.getBoolean("modo_oscuro", false);
		NativeLog.printLog(logPrefix + "modo_oscuro " + darkMode);

		groupsLabel = findViewById(IdRes.groupsLabel);

		photoButton = findViewById(IdRes.photoButton);
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NativeLog.printLog(logPrefix + "Pincha en el boton de cargar imagen");
				// A selected button means an image is shown. The tap then restores the
				// placeholder, chosen by ContactsHelper.callType ("voip" or "llamada", any case),
				// clears newImagePath and resets the button. Otherwise the tap opens the gallery.
				if(photoButton.isSelected()){
					NativeLog.printLog(logPrefix + "La imagen ya estaba cargada, le mostramos la opcion de cambiar o eliminar");
					photoView.setImageResource(ContactsHelper.callType.equalsIgnoreCase("voip")||ContactsHelper.callType.equalsIgnoreCase("llamada")?DrawableRes.img_perfil_no_foto_logo_voip:DrawableRes.img_perfil_no_foto);
					newImagePath = "";
					photoButton.setText(StringRes.AgregarFoto);
					photoButton.setSelected(false);
				} else {
					NativeLog.printLog(logPrefix + "Abrirmos el carrete");
					// Borramos el fichero si existe y luego lo creamos
					String tempPath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).toString() + "/temporal3";
					String fileName  = tempPath + "/temporal.png";
					File f = new File(fileName);
					try {
						if (f.exists()){
							if(!f.delete()){
								NativeLog.printLog(logPrefix + "error al borrar el fichero " + f.getName());
							} else{
								NativeLog.printLog(logPrefix + "abrir_carrete El fichero existe => lo borramos");
							}
						}
						if (!f.createNewFile()) {
							NativeLog.printLog(logPrefix + "error al crear el fichero " + f.getName());
						} else {
							NativeLog.printLog(logPrefix + "fichero " + f.getName() + "creado correctametne");
						}
					} catch (IOException e) {
						NativeLog.printLog(logPrefix + "abrir_carrete No se pudo crear el fichero");
					}

					// The picked image returns to onActivityResult under request code 2.
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pickingImage = true;
					startActivityForResult(photoPickerIntent, 2);
				}
			}
		});

		detailsSection = findViewById(IdRes.detailsSection);
		extrasSection = findViewById(IdRes.extrasSection);

		detailsToggle = findViewById(IdRes.detailsToggle);
		detailsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Expanded shows the down arrow and collapsed the up arrow; fillFormFromContact
				// sets the same expanded state.
				if (detailsExpanded) {
					detailsExpanded = false;
					detailsSection.setVisibility(View.GONE);
					detailsToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.icon_arrow_up, 0);
				} else {
					detailsExpanded = true;
					detailsSection.setVisibility(View.VISIBLE);
					detailsToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.icon_arrow_down, 0);
				}
			}
		});

		extrasToggle = findViewById(IdRes.extrasToggle);
		extrasToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (extrasExpanded) {
					extrasExpanded = false;
					extrasSection.setVisibility(View.GONE);
					extrasToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.icon_arrow_up, 0);
				} else {
					extrasExpanded = true;
					extrasSection.setVisibility(View.VISIBLE);
					extrasToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.icon_arrow_down, 0);
				}
			}
		});

		notesField = findViewById(IdRes.notes);

		Intent intent = getIntent();
		String xmlData = null;
		// A contact passed as XML in the "contacto" extra means editing. No extras, or no such
		// key, means a new contact.
		if(intent.getExtras()!=null) xmlData = intent.getExtras().getString("contacto");
		final boolean isNewContact = xmlData==null;

		nameField = findViewById(IdRes.textName);
		surnameField = findViewById(IdRes.textSurname);
		emailsLayout = findViewById(IdRes.emailsLayout);
		phonesLayout = findViewById(IdRes.phonesLayout);
		extraFieldsLayout = findViewById(IdRes.extrasLayout);
		addressField = findViewById(IdRes.infoAddress);
		cityField = findViewById(IdRes.infoCity);
		zipField = findViewById(IdRes.infoZip);
		countryField = findViewById(IdRes.infoCountry);
		organizationField = findViewById(IdRes.infoOrganization);
		jobTitleField = findViewById(IdRes.infoJobTitle);

		// Created before either branch so that saveContact and confirmDelete can use it.
		progressDialog = new ProgressDialog(ContactEditActivity.this);

		// Si ya existe rellenamos los campos
		if(!isNewContact) {
			contact = new Contact();
			editingExisting = true;

			setTitle(getResources().getString(StringRes.TituloEditContacto));
			try {
				// A parse error is printed, and the form is still filled from whatever the contact
				// holds.
				contact.parseXml(xmlData);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			// After filling, selectedGroups starts as a copy of the stored groups. saveContact
			// therefore sends no group requests until the group picker saves a different
			// selection.
			fillFormFromContact();

			// Grupos
			selectedGroups = new ArrayList<>(contact.groups);
			// The button text comes from groupCount, and the label from the joined group names.
			if(contact.groupCount == 0){
				groupsButton.setText(StringRes.StringButtonSelectGroup);
				groupsLabel.setText(StringRes.StringNoGroups);
			} else {
				groupsButton.setText(StringRes.StringButtonGroupsSelected);
				groupsLabel.setText(contact.joinGroupNames());
			}

		// El contacto es nuevo
		} else {
			NativeLog.printLog(logPrefix + "Es un contacto nuevo");
			editingExisting = false;
			setTitle(getResources().getString(StringRes.TituloAddContacto));
			// A new contact starts with one blank row per list, and no groups or province.
			addFieldRow(emailsLayout, 2);
			addFieldRow(phonesLayout, 1);
			addFieldRow(extraFieldsLayout, 3);

			groupsButton.setText(StringRes.StringButtonSelectGroup);
			groupsLabel.setText(StringRes.StringNoGroups);
			provinceLabel.setText(StringRes.PlaceHolderProvincia);

			selectedGroups = new ArrayList<>();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.edit, menu);
		// Si es un nuevo contacto (no se puede eliminar)
		if (!editingExisting) {
			menu.getItem(0);
			// For a new contact the item at index 1 is hidden, which relies on the order of items
			// in the menu resource.
			MenuItem itemToRemove = menu.getItem(1);
			itemToRemove.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == IdRes.action_save) {
			saveContact();
		} else if(item.getItemId() == IdRes.action_delete) {
			confirmDelete();
		} else {
			// Any other item, such as the home button, closes without saving.
			closeEditor();
		}
		return true;
	}

	@Override
	public void showProgress(String status, int accountNumber){

	}

	/**
	 * Each call ends the editor. The progress dialog is dismissed and a toast is shown for
	 * "sin_conexion" or "otro_error". Then the result is set with the static code and closeEditor
	 * runs, whatever the outcome.
	 */
	@Override
	public void onTaskResult(String result, String operation) {
		NativeLog.printLog(logPrefix + "processFinish() resultado:" + result);
		progressDialog.dismiss();
		if(operation.equalsIgnoreCase("sin_conexion")){
			Toast.makeText(ContactEditActivity.this, getResources().getString(StringRes.ErrorNetwork), Toast.LENGTH_LONG).show();
		}
		// Por si ocurrio algun error en el servidor al insertar / modificar el contacto
		if(operation.equalsIgnoreCase("otro_error")){
			Toast.makeText(ContactEditActivity.this, StringRes.ErrorServer, Toast.LENGTH_LONG).show();
		}
		setResult(resultCode,null);
		closeEditor();
	}

}
