/*
 * Runs one contacts-service request per task on a background thread and applies the reply to a
 * saved contacts file, an images folder and a view. The caller fills the package fields (context,
 * view, credentials, account, file and folder names, syncStamp, presync) before execute.
 * doInBackground builds a GET URL from the credentials and the action in params[0] and reads the
 * reply into one string. For "listar" it either replaces the whole local list (presync) or merges
 * server changes into the saved list. onPostExecute decodes status text from that string for the
 * view, and after an insert starts follow-up tasks for group assignment and photo upload.
 */
package contactos.dorsatia.es.android_contactos;

import common.StringRes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import app.log.NativeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

class ContactSyncTask extends AsyncTask<String, String, String> {
	/**
	 * Set from params[0] in doInBackground and read again in onPostExecute, so it picks both the
	 * request and how the reply is read.
	 */
	private String action;
	static String logPrefix = "\n[SincronizacionTask]";
	/**
	 * Filled at the start of doInBackground; every image path is built from it, so the image
	 * helpers only work once doInBackground has begun.
	 */
	private String filesDir;
	ContactsView view = null;
	Context context = null;
	String user;
	String password;
	String contactsFile;
	/**
	 * Parsed with Integer.parseInt and compared with ContactsHelper.parseDate values during a
	 * merge; a non-numeric stamp throws, and the catch makes doInBackground return null.
	 */
	String syncStamp;
	/**
	 * True replaces the whole local list with the server listing; false merges only the returned
	 * changes into the saved list.
	 */
	boolean presync;
	String imagesFolder;
	/**
	 * A value of 10 selects the cgi host and any other value the scgi host, both for the main
	 * request and for follow-up tasks.
	 */
	int serverNumber;
	int account;
	/**
	 * Path of an image picked for a new contact; after a successful insert it is renamed to the
	 * new id and uploaded.
	 */
	String localImagePath;
	/**
	 * Groups to assign once the server has returned the inserted contact's id.
	 */
	ArrayList<ContactGroup> newGroups;

	/**
	 * Shared by all presync download threads; caps simultaneous image downloads at
	 * CONCURRENT_DOWNLOADS.
	 */
	private Semaphore downloadPermits;

	public ContactSyncTask() {
		downloadPermits = new Semaphore(CONCURRENT_DOWNLOADS);
	}

	/**
	 * Appends the credentials to url and writes the response body to imagesFolder/contactId.png,
	 * replacing any old file. The url must already hold a query string because the added
	 * parameters start with "&", e.g. "...?id=5" becomes
	 * "...?id=5&principal=...&pin=...&source=android". Errors are printed and swallowed, so
	 * callers cannot tell whether the file was written.
	 */
	private void descargar_imagen(String url, String contactId) {
		NativeLog.printLog(logPrefix + "descargar_imagen hilo:" + Thread.currentThread().getName());
		// Same parameter split as doInBackground: the voip call type sends usuario_voip and
		// password_voip, any other type sends principal and pin.
		if(ContactsHelper.callType.equalsIgnoreCase("voip")){
			url += "&usuario_voip=" + Uri.encode(user) + "&password_voip=" + Uri.encode(password) + "&source=android";
		}else{
			url += "&principal=" + Uri.encode(user) + "&pin=" + Uri.encode(password) + "&source=android";
		}
		// Masks password values before logging, e.g. "&pin=1234" is logged as "&pin=***".
		NativeLog.printLog(logPrefix + "getURL : " + url.replaceAll("([?&](?:password_voip|pin)=)[^&]*", "$1***"));
		try {
			URL theURL = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) theURL.openConnection();
			urlConnection.setRequestMethod("GET");
			InputStream inputStream = urlConnection.getInputStream();
			NativeLog.printLog(logPrefix + "tamano de la imagen " + urlConnection.getContentLength());
			FileOutputStream write = null;
			String targetFileName = null;
			try {
				targetFileName = filesDir + File.separator +
						imagesFolder +
						File.separator + contactId +
						".png";
				NativeLog.printLog(logPrefix + "fichero a actualizar " + targetFileName);
				// contactId comes from server data; the canonical check stops an id such as "../x"
				// from writing outside the folder, and on failure write stays null so the body is
				// never read.
				if (isInsideImagesFolder(targetFileName)) {
					write = new FileOutputStream(targetFileName);
				} else {
					NativeLog.printLog(logPrefix + "ruta de imagen no valida " + targetFileName);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

			// Copies in 1 KB chunks until read returns -1.
			byte[] buffer = new byte[1024];
			if (write != null) {
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					write.write(buffer, 0, len);
				}
				write.close();
			}
			urlConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resolves both paths canonically, removing ".." and links, and requires the path to start
	 * with the base plus a separator, so the folder itself and siblings such as "imagesX" do not
	 * match. Example: base /f/img and path /f/img/../a.png resolves to /f/a.png and gives false.
	 * An IOException also gives false, so callers skip the file.
	 */
	private boolean isInsideImagesFolder(String path) {
		try {
			String base = new File(filesDir + File.separator + imagesFolder).getCanonicalPath();
			return new File(path).getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Matches ids case-insensitively and removes only the first match, deleting its image if
	 * present; no match leaves the list unchanged, and a null list is only logged.
	 */
	private void removeLocalContact(Contact contact, ArrayList<Contact> listado) {
		NativeLog.printLog(logPrefix + "ELIMINAR CONTACTO LOCAL contacto" + contact.name + " " + contact.surnames);
		if (listado == null) {
			NativeLog.printLog(logPrefix + "listado == null");
			return;
		}
		for (int i = 0; i < listado.size(); i++) {
			Contact c = listado.get(i);
			if (c.contactId.equalsIgnoreCase(contact.contactId)) {
				File f = new File(filesDir + File.separator + imagesFolder + File.separator + c.contactId + ".png");
				if (isInsideImagesFolder(f.getPath()) && f.exists()) {
					NativeLog.printLog(logPrefix + "eliminar_contacto_local el fichero tenia imagen la borramos tambien");
					if (!f.delete()) {
						NativeLog.printLog(logPrefix + "error al borrar la imagen " + f.getName());
					}
				} else {
					NativeLog.printLog(logPrefix + "eliminar_contacto_local el fichero no tenia imagen" );
				}
				// The break is needed since removal shifts later entries down one index.
				listado.remove(i);
				break;
			}
		}
	}

	/**
	 * Appends at the end; a null list is logged and the contact is dropped.
	 */
	private void insertLocalContact(Contact contact, ArrayList<Contact> listado) {
		NativeLog.printLog(logPrefix + "INSERTAR CONTACTO LOCAL contacto" + contact.name + " " + contact.surnames);
		if (listado == null) {
			NativeLog.printLog(logPrefix + "listado == null");
			return;
		}
		listado.add(contact);
	}

	/**
	 * True only when the active network reports connected; a null ConnectivityManager or no active
	 * network gives false. A null context is only logged.
	 */
	private boolean isNetworkAvailable() {
		if (context == null)
			NativeLog.printLog(logPrefix + "el valor de contexto es nulo");
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Replaces the first entry with the same id (case-insensitive) by the server version, keeping
	 * its position. With download true the old image is deleted and the new thumbnail fetched
	 * synchronously on the calling thread. If the local entry had an original photo and the server
	 * version has none, the local image file is deleted as well.
	 */
	private void updateLocalContact(Contact contact, boolean download, ArrayList<Contact> listado) {
		NativeLog.printLog(logPrefix + "MODIFICAR CONTACTO LOCAL contacto " + contact.name + " " + contact.surnames  + " (" + contact.contactId + ")");
		if (listado == null) {
			NativeLog.printLog(logPrefix + "listado == null");
			return;
		}
		for (int i = 0; i < listado.size(); i++) {
			Contact c = listado.get(i);
			if (c.contactId.equalsIgnoreCase(contact.contactId)) {
				if (download) {
					NativeLog.printLog(logPrefix + "se modifico la imagen, la volvemos a descargar");
					// descargar_imagen only writes inside the images folder
						String localPath = filesDir + File.separator +
								imagesFolder +
								File.separator + c.contactId +
								".png";
						NativeLog.printLog(logPrefix + "ruta borrar " + localPath);
						File f = new File(localPath);
						if (isInsideImagesFolder(localPath) && f.exists()) {
							boolean ok = f.delete();
							if (!ok) {
								NativeLog.printLog(logPrefix + "La imagen NO SE BORRO");
							} else {
								NativeLog.printLog(logPrefix + "La imagen NO EXISTE");
							}
						}
					// Progress text is the downloading message followed by the contact's name.
					view.showProgress(context.getResources().getString(StringRes.downloadingImage) + " " + contact.name, account);
					descargar_imagen(contact.thumbnail120Uri, contact.contactId);
				}
				if (c.originalPhotoUri.length() > 0 && contact.originalPhotoUri.length() == 0) {
					NativeLog.printLog(logPrefix + "borro la imagen local " + c.contactId);
					String localPath = filesDir + File.separator +
							imagesFolder +
							File.separator + c.contactId +
							".png";
					File f = new File(localPath);
					if (isInsideImagesFolder(localPath) && f.exists()) {
						boolean ok = f.delete();
						if (!ok) {
							NativeLog.printLog(logPrefix + "La imagen NO SE BORRO");
						} else {
							NativeLog.printLog(logPrefix + "La imagen NO EXISTE");
						}
					}
				}
				listado.set(i, contact);
				break;
			}
		}
	}

	/**
	 * params: [0] action, [1] id or extra query text, [2] group id only when exactly three params,
	 * [3] image URL only when exactly four. Returns null on no network, unknown action or any
	 * exception; "0 msg" for a listing error; "1" after presync; "1"+count or "1 0" after a merge;
	 * "-1" or "-2" plus a parser message on parse failure; otherwise the raw reply.
	 */
	@Override
	protected String doInBackground(String... params) {
		// Must come first because every image path below is built from filesDir.
		filesDir = context.getFilesDir().getAbsolutePath();
		String result = "";
		String url = "";
		String strGrupo = "";
		String imagenURL = "";
		action = params[0];
		// Example: execute("asignar_grupo_id", id, gid) has length 3, so strGrupo becomes gid.
		if (params.length == 3)
			strGrupo = params[2];
		if (params.length == 4)
			imagenURL = params[3];
		try {
			// Returning null here makes onPostExecute report "sin_conexion".
			if (!isNetworkAvailable()) {
				view.showProgress(context.getResources().getString(StringRes.noConnection), account);
				return null;
			}
			if(ContactsHelper.callType.equals("voip")) {
				if( serverNumber == 10) {
					url = "https://cgi.contacts-service.example/cgi-bin/phone2/apicontactos2?" + "usuario_voip=" + URLEncoder.encode(user, "UTF-8") + "&password_voip=" + URLEncoder.encode(password, "UTF-8") + "&source=android";
				} else {
					url = "https://scgi.contacts-service.example/cgi-bin/phone2/apicontactos2?" + "usuario_voip=" + URLEncoder.encode(user, "UTF-8") + "&password_voip=" + URLEncoder.encode(password, "UTF-8") + "&source=android";
				}
			} else {
				if( serverNumber == 10) {
					url = "https://cgi.contacts-service.example/cgi-bin/phone2/apicontactos2?" + "principal=" + URLEncoder.encode(user, "UTF-8") + "&pin=" + URLEncoder.encode(password, "UTF-8") + "&source=android";
				} else {
					url = "https://scgi.contacts-service.example/cgi-bin/phone2/apicontactos2?" + "principal=" + URLEncoder.encode(user, "UTF-8") + "&pin=" + URLEncoder.encode(password, "UTF-8") + "&source=android";
				}
			}
			// The group filter is URL-encoded, but params[1] is appended raw, so it must carry its
			// own leading "&".
			if (action.equalsIgnoreCase("listar")) {
				if (strGrupo.length() > 0)
					url += "&accion=listar&grupo=" + URLEncoder.encode(strGrupo, "UTF-8");
				else
					url += "&accion=listar";
				if (params[1] != null && params[1].length() > 0)
					url += params[1];
			} else if (action.equalsIgnoreCase("insertar")) {
				// params[1] is appended verbatim and must already be encoded key=value pairs.
				url += "&accion=insertar&" + params[1];

			} else if (action.equalsIgnoreCase("modificar")) {
				// The local action name "modificar" is sent to the server as "actualizar".
				url += "&accion=actualizar&" + params[1];

			} else if (action.equalsIgnoreCase("eliminar")) {
				url += "&accion=eliminar&id=" + params[1];

			} else if (action.equalsIgnoreCase("descargar_imagen")) {
				// No request is made; the empty result reaches the view through onPostExecute's
				// final branch.
				descargar_imagen(imagenURL, params[1]);
				return "";
			} else if (action.equalsIgnoreCase("eliminar_foto")) {
				url += "&accion=eliminar_foto&id=" + params[1];
			} else if (action.equalsIgnoreCase("asignar_grupo_id") || action.equalsIgnoreCase("quitar_grupo_id")) {
				// id and gid are appended without encoding.
				url += "&accion=" + action + "&id=" + params[1] + "&gid=" + strGrupo;
			} else {
				NativeLog.printLog(logPrefix + "OPERACION DESCONOCIDA");
				return null;
			}
			NativeLog.printLog(logPrefix + "PETICION = " + url.replaceAll("([?&](?:password_voip|pin)=)[^&]*", "$1***"));

			StringBuilder r = new StringBuilder();
			URL theURL = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) theURL.openConnection();
			urlConnection.setRequestMethod("GET");
			// readLine drops line breaks, so the reply becomes one string and the tag searches
			// below do not depend on line layout.
			BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line = "";
			while ((line = rd.readLine()) != null) {
				r.append(line);
			}
			rd.close();

			result = r.toString();
			if (action.equalsIgnoreCase("listar")) {
				// Only an error code of 1 is treated as failure. Offsets 7 and 8 are the lengths
				// of "<error>" and "<msgerr>", e.g. "<error>1</error><msgerr>Bad</msgerr>" returns
				// "0 Bad". A non-numeric code throws and ends in null.
				int ini = result.indexOf("<error>");
				int fin = result.indexOf("</error>");
				if (ini >= 0 && fin >= 0) {
					int numError = Integer.parseInt(result.substring(ini + 7, fin));
					if (numError == 1) {
						String error = result.substring(result.indexOf("<msgerr>") + 8, result.indexOf("</msgerr>"));
						NativeLog.printLog(logPrefix + "Error al intentar listar los contactos" + error);
						return "0 " + error;
					}
				}
				if (presync) {
					NativeLog.printLog(logPrefix + "PRESINCRONIZAMOS");
					view.showProgress(context.getResources().getString(StringRes.readingContacts), account);
					XmlContactParser pcontactos = new XmlContactParser(context);
					// A parse failure is only logged; whatever was parsed is still shown and
					// saved.
					if (!pcontactos.parseContacts(result, true, account)) {
						NativeLog.printLog(logPrefix + "hubo un problema al parsear el resultado msgerr " + pcontactos.message);
					}
					NativeLog.printLog(logPrefix + "pcontactos.listado.size " + pcontactos.contacts.size() + "  pcontactos.listado.grupos " + pcontactos.groups.size());
					view.showContacts(pcontactos.contacts, pcontactos.groups, account);
					view.showProgress(context.getResources().getString(StringRes.downloadingImages), account);
					NativeLog.printLog(logPrefix + "directorio imagenes = " + filesDir + File.separator + imagesFolder);
					ContactsHelper.saveFile(context, pcontactos.contacts, pcontactos.groups, contactsFile, "contactos" + user);
					// The folder must exist before the download threads write into it.
					File f = new File(filesDir + File.separator + imagesFolder);
					if (!f.exists()) {
						if (!f.mkdirs()) {
							NativeLog.printLog(logPrefix + "Hubo un error al crear " + f.getAbsolutePath());
						}
					}
					// Threads are started but not joined, so "1" is returned while downloads
					// continue; contacts with an empty thumbnail URL are skipped.
					for (int x = 0; x < pcontactos.contacts.size(); x++) {
						final Contact contact = pcontactos.contacts.get(x);
						if (contact.thumbnail120Uri.length() > 0) {
							// Each image is downloaded on its own thread, limited by the semaphore
							new Thread() {
								public void run() {
									try {
										// Blocks until one of the four permits is free.
										downloadPermits.acquire();
										System.out.println("Descargando " + contact.thumbnail120Uri);
										descargar_imagen(contact.thumbnail120Uri, contact.contactId);
										System.out.println("Fin de la descarga de " + contact.thumbnail120Uri);
										downloadPermits.release();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}.start();
						}
					}
					NativeLog.printLog(logPrefix + "termina la presincronizacion");

					return "1";
				} else if (action.equalsIgnoreCase("listar") && !presync) {
					NativeLog.printLog(logPrefix + "SINCRONIZACION");
					XmlContactParser [] contactos = new XmlContactParser [2];
					contactos[0] = new XmlContactParser(context);
					if (!contactos[0].parseContacts(result, true, account)) {
						NativeLog.printLog(logPrefix + "Hubo un problema al parsear las modificaciones del servidor <" + contactos[0].message +">");
						// onPostExecute reads "-1" from the first two characters and shows the
						// rest as the message.
						return "-1" + contactos[0].message;
					}
					NativeLog.printLog(logPrefix + "Hay " + contactos[0].contacts.size() + " modificaciones");
					// With no changes the local file is not loaded and "1 0" is returned.
					if (contactos[0].contacts.size() > 0) {
						NativeLog.printLog(logPrefix + "Entra por aquiii");
						String lista = ContactsHelper.loadList(context, contactsFile);
						contactos[1] = new XmlContactParser(context);
						if (!contactos[1].parseContacts(lista, true, account)) {
							NativeLog.printLog(logPrefix + "Hubo un problema al parsear los contactos locales <" + contactos[1].message + ">");
							return "-2" + contactos[1].message;
						}
						NativeLog.printLog(logPrefix + "Hay " + contactos[1].contacts.size() + " contactos locales y " + contactos[1].groups.size() + " grupos.");
						// Apply each server change to the local list: removed, created after the last sync, or modified
						for (int i = 0; i < contactos[0].contacts.size(); i++) {
							Contact contact = contactos[0].contacts.get(i);
							String created = contact.created;
							String modified = contact.modified;
							String deleted = contact.deleted;
							String photoModified = contact.photoModified;
							// A change counts as a deletion only when deleted is set and created
							// and modified are empty. Otherwise, with syncStamp "100", a created
							// date parsing to 150 inserts the contact and one parsing to 90
							// updates it.
							if (deleted.length() > 0 && created.length() == 0 && modified.length() == 0) {
								NativeLog.printLog(logPrefix + "Contacto " + contact.name + "   <" + "ELIMINADO" + ">");
								removeLocalContact(contactos[0].contacts.get(i), contactos[1].contacts);
							} else if (ContactsHelper.parseDate(created) > Integer.parseInt(syncStamp)) {
								NativeLog.printLog(logPrefix + "Contacto " + contact.name + "   <" + "CREADO" + ">");
								insertLocalContact(contactos[0].contacts.get(i), contactos[1].contacts);
							} else {
								NativeLog.printLog(logPrefix + "Contacto " + contact.name + "   <" + "MODIFICADO" + ">");
								// The image is downloaded again only when the photo changed after
								// syncStamp.
								if (photoModified.length() > 0 && ContactsHelper.parseDate(photoModified) > Integer.parseInt(syncStamp))
									updateLocalContact(contactos[0].contacts.get(i), true, contactos[1].contacts);
								else
									updateLocalContact(contactos[0].contacts.get(i), false, contactos[1].contacts);
							}
						}
						ContactsHelper.saveFile(context, contactos[1].contacts, contactos[1].groups, contactsFile, "contactos" + user);
						view.showContacts(contactos[1].contacts, contactos[1].groups, account);
						// The count follows "1" directly, e.g. 5 changes gives "15"; onPostExecute
						// only reads the first two characters, which stay positive for any count.
						return "1" + contactos[0].contacts.size();
					} else {
						NativeLog.printLog(logPrefix + "Entra por aquiii 222222");
						return "1 0";
					}
				}
			}
			// Actions other than "listar" fall through here and return the raw reply.
			NativeLog.printLog(logPrefix + "********************RESULTADO " + result + "********************");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return result;
	}

	/**
	 * Runs on the UI thread with doInBackground's return value.
	 */
	@Override
	protected void onPostExecute(String result) {
		NativeLog.printLog(logPrefix + "onPostExecute result:<" + result + ">");
		if (result != null) {
			if (action.equalsIgnoreCase("listar")) {
				int functionNumber = 0;
				// The view is told the listing finished before the status is decoded.
				view.onTaskResult("", "listar");
				if( result.length() > 1 ) {
					// The first two characters carry the numeric status of the listing
					String strNumber = result.substring(0, 2).replaceAll("[^0-9-]", "");
					if( strNumber.length() > 0 )
						functionNumber =  Integer.parseInt( strNumber );
					NativeLog.printLog(logPrefix + "El resultado numerico es " + functionNumber);
					if (functionNumber > 0) {
						NativeLog.printLog(logPrefix + "TODO BIEN");
					} else if( result.length() >= 3){
						String error = result.substring(2);
						NativeLog.printLog(logPrefix + "Hubo un error " + result);
						view.showMessage(error);
					}
				}
			} else if (action.equalsIgnoreCase("insertar")) {
				NativeLog.printLog(logPrefix + "resultado de una insercion " + result);
				String mensaje;
				// A nonzero error code yields the msgerr text; code "0" yields the new contact's
				// id.
				int ini = result.indexOf("<error>");
				int fin = result.indexOf("</error>");
				String numError = result.substring(ini + 7, fin);
				if (!numError.equalsIgnoreCase("0"))
					mensaje = result.substring(result.indexOf("<msgerr>") + 8, result.indexOf("</msgerr>"));
				else {
					String id = result.substring(result.indexOf("<id>") + 4, result.indexOf("</id>"));
					NativeLog.printLog(logPrefix + "id = " + id);
					mensaje = "";
					// The new contact's groups are assigned now that it has an id
					for (int i = 0; newGroups != null && i < newGroups.size(); i++) {
						ContactSyncTask groupTask = new ContactSyncTask();
						groupTask.view = view;
						groupTask.context = context;
						groupTask.user = user;
						groupTask.password = password;
						groupTask.serverNumber = serverNumber;
						groupTask.execute("asignar_grupo_id", id, newGroups.get(i).id);
					}
					// The picked image is renamed to id.png, matching the name used for downloaded
					// images, then PhotoUploadTask uploads it under the new id.
					if (localImagePath != null) {
						NativeLog.printLog(logPrefix + "imagen_local " + localImagePath);
						String finalName = filesDir + File.separator +
								imagesFolder +
								File.separator + id +
								".png";
						if (!isInsideImagesFolder(finalName)) {
							NativeLog.printLog(logPrefix + "ruta de imagen no valida " + finalName);
						} else {
							File dest = new File(localImagePath);
							File finalFile = new File(finalName);
							if (!dest.renameTo(finalFile)) {
								NativeLog.printLog(logPrefix + "No se pudo renombre el fichero from:" + dest.getAbsolutePath() + "  a " + finalFile.getAbsolutePath());
							}
							PhotoUploadTask up = new PhotoUploadTask();
							up.user = user;
							up.pin = password;
							up.serverNumber = serverNumber;
							up.execute( finalName, id);
							view.showMessage(context.getResources().getString(StringRes.uploadingPhoto));
						}
					}
				}
				// The view receives the message and then the raw reply, both under "insertar".
				view.onTaskResult(mensaje, action);
				view.onTaskResult(result, action);
			} else if (action.equalsIgnoreCase("asignar_grupo_id") || action.equalsIgnoreCase("quitar_grupo_id")) {
				// Group assignment errors are only logged; the view is not told.
				int ini = result.indexOf("<error>");
				int fin = result.indexOf("</error>");
				String numError = result.substring(ini + 7, fin);
				if (!numError.equalsIgnoreCase("0")) {
					String mensaje = result.substring(result.indexOf("<msgerr>") + 8, result.indexOf("</msgerr>"));
					NativeLog.printLog(logPrefix + "error al asignar a grupo :" + mensaje);
				}
			} else {
				// Other actions hand the raw reply, or "" for an image download, to the view.
				view.onTaskResult(result, action);
			}
		} else {
			// The network is checked again to tell a lost connection from any other failure; the
			// reason goes in the action argument with empty text.
			String error_msg = "";
			if (!isNetworkAvailable()) {
				error_msg = "sin_conexion";
			} else {
				error_msg = "otro_error";
			}
			view.onTaskResult("", error_msg);
		}
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		NativeLog.printLog(logPrefix + "Progresoooo");
		super.onProgressUpdate(progress);
		view.showProgress(progress[0], 1 );
	}

	/**
	 * Number of download permits created in the constructor.
	 */
	private final static int CONCURRENT_DOWNLOADS = 4;
}
