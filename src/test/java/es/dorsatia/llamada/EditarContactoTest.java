/*
 * Opens EditarContacto from the Contactos tab of ana's account, either through the new-contact
 * menu item or through a list row's dialog. Each test fills or changes the editor's fields and
 * checks the result on the server's Agenda. setUp waits for the list and the images folder, so the
 * editor starts from loaded data. onServer looks contacts up by first name, so each test's
 * contacts need distinct first names. The save action is the nuevo_contacto menu item, for new and
 * existing contacts alike.
 */
package es.dorsatia.llamada;

import static es.dorsatia.llamada.ContactosTest.names;
import static es.dorsatia.llamada.ContactosTest.next;
import static es.dorsatia.llamada.ContactosTest.open;
import static es.dorsatia.llamada.ContactosTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Agenda;
import server.StubServer;

/** J27: the contact editor as the contacts tab opens it; every change lands on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditarContactoTest {
    private Agenda agenda;
    private Contactos tab;

    @Before
    public void setUp() throws Exception {
        StubServer server = TestHost.start();
        agenda = (Agenda) server.endpoint("apicontactos2");
        tab = open("ana@example.com", "4321", 12);
        File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cuenta_1/imagenes");
        // Opening the tab is followed by a wait for Beatriz's row and for the images folder, which
        // the photo tests read from.
        TestHost.waitFor(() -> names(tab).contains("Beatriz Gomez Ruiz") && photos.isDirectory());
    }

    /**
     * Searches only ana's contacts, matching the "nombre" field alone, and returns the first hit
     * or null. Deleted contacts may still be in the list, so callers check deleted themselves.
     */
    private Agenda.Contact onServer(String name) {
        for (Agenda.Contact c : agenda.contacts) {
            if (c.user.equals("ana@example.com") && c.fields.get("nombre").equals(name)) return c;
        }
        return null;
    }

    /** The editor the list's phone dialog opens for the contact in that row. */
    private EditarContacto edit(String row) {
        ListView list = tab.findViewById(R.id.contactList);
        // The row is built fresh and clicked at its own position. The dialog's editar button then
        // starts the editor, and next builds it with that intent.
        int position = names(tab).indexOf(row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.editar).performClick();
        return next(tab, EditarContacto.class);
    }

    private static EditText firstField(Activity editor, int list) {
        // The list holds one row per entry. In the first row, the second child is a group whose
        // first child is the text field.
        ViewGroup row = (ViewGroup) ((ViewGroup) editor.findViewById(list)).getChildAt(0);
        return (EditText) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void newContactWithPhoto() throws Exception {
        shadowOf(tab).clickMenuItem(R.id.nuevo_contacto);
        EditarContacto editor = next(tab, EditarContacto.class);
        ((EditText) editor.findViewById(R.id.nombre)).setText("Zoe");
        ((EditText) editor.findViewById(R.id.apellidos)).setText("Nieto & Gil");
        EditText phone = firstField(editor, R.id.listado_telefonos);
        // The label control is the first child of the field group's sibling group. Choosing the
        // ninth label in the dialog gives "Movil Casa", as the server's phone tuple shows.
        phone.setText("600123123");
        ((ViewGroup) ((ViewGroup) phone.getParent()).getChildAt(1)).getChildAt(0).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lista_etiquetas)).getChildAt(8).performClick();
        ((EditText) editor.findViewById(R.id.puesto)).setText("Jefe I+D");
        // Checking Familia in the group dialog and accepting gives the new contact group id 1.
        editor.findViewById(R.id.ver_grupos).performClick();
        View groups = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(groups, "Familia").performClick();
        groups.findViewById(R.id.aceptar).performClick();
        editor.findViewById(R.id.cargar_imagen).performClick();
        // The photo button starts an ACTION_PICK for a result; the test answers with a file URI
        // pointing to a copy of the sample image.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = File.createTempFile("galeria", ".png");
        Files.copy(Paths.get("stubs/server/foto.png"), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The button's selected state is how the editor shows that a photo is loaded.
        assertTrue(editor.findViewById(R.id.cargar_imagen).isSelected());

        shadowOf(editor).clickMenuItem(R.id.nuevo_contacto);
        // The condition joins contact, photo, groups and the editor finishing, so none of them is
        // asserted before all are in place.
        TestHost.waitFor(() -> onServer("Zoe") != null && onServer("Zoe").photo != null && editor.isFinishing()
                && onServer("Zoe").groups.equals(List.of(1)));
        Agenda.Contact zoe = onServer("Zoe");
        // The "&" and "+" in these texts must come through unchanged.
        assertEquals("Nieto & Gil", zoe.fields.get("apellidos"));
        assertEquals("Jefe I+D", zoe.fields.get("puesto"));
        // Each phone is stored as number, label and a third, empty value.
        assertArrayEquals(new String[]{"600123123", "Movil Casa", ""}, zoe.phones.get(0));
        File uploaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cuenta_1/imagenes/" + zoe.id + ".png");
        // The uploaded photo equals the local file saved under the new contact's id.
        assertArrayEquals(Files.readAllBytes(uploaded.toPath()), zoe.photo);
    }

    @Test
    public void photosFromAGalleryWithoutPathsOrThatCannotBeDecoded() throws Exception {
        // a gallery app whose rows carry no file path (no DATA column)
        shadowOf(tab).clickMenuItem(R.id.nuevo_contacto);
        EditarContacto editor = next(tab, EditarContacto.class);
        ((EditText) editor.findViewById(R.id.nombre)).setText("Irene");
        editor.findViewById(R.id.cargar_imagen).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri shared = Uri.parse("content://galeria.example/imagenes/7");
        RoboCursor row = new RoboCursor();
        // The cursor answers with DISPLAY_NAME only, as a gallery without a DATA column does; the
        // image bytes come from the stream supplier.
        row.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        row.setResults(new Object[][]{{"foto.png"}});
        shadowOf(editor.getContentResolver()).setCursor(shared, row);
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(shared, () -> {
            try {
                return new FileInputStream("stubs/server/foto.png");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(shared));
        // The editor must close the cursor it queried.
        assertTrue(row.getCloseWasCalled());
        shadowOf(editor).clickMenuItem(R.id.nuevo_contacto);
        // Irene's photo reaches the server although no file path was available.
        TestHost.waitFor(() -> onServer("Irene") != null && onServer("Irene").photo != null);

        // a file the phone's decoder cannot read: the contact is saved without a photo
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // setAllowInvalidImageData(false) makes bitmap decoding reject data that is not an image,
        // and the text file written below is such data.
        shadowOf(tab).clickMenuItem(R.id.nuevo_contacto);
        EditarContacto second = next(tab, EditarContacto.class);
        ((EditText) second.findViewById(R.id.nombre)).setText("Yago");
        second.findViewById(R.id.cargar_imagen).performClick();
        pick = shadowOf(second).getNextStartedActivityForResult().intent;
        File text = File.createTempFile("galeria", ".png");
        Files.write(text.toPath(), "no es una imagen".getBytes());
        shadowOf(second).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        shadowOf(second).clickMenuItem(R.id.nuevo_contacto);
        TestHost.waitFor(() -> onServer("Yago") != null && second.isFinishing());
        // Yago is still saved, just without a photo.
        assertNull(onServer("Yago").photo);
    }

    @Test
    public void changeGroupsRemovePhotoAndDelete() throws Exception {
        EditarContacto editor = edit("Alberto Sanz");
        // The editor shows the contact's groups as a comma-joined list.
        assertEquals("Familia,Trabajo", ((android.widget.TextView) editor.findViewById(R.id.listado_grupos)).getText().toString());
        ((EditText) editor.findViewById(R.id.apellidos)).setText("Sanz Gil");
        editor.findViewById(R.id.ver_grupos).performClick();
        View groups = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        CheckBox familia = (CheckBox) text(groups, "Familia");
        assertTrue(familia.isChecked());
        // Unchecking Familia leaves only group 2, which the server must record together with the
        // new surname.
        familia.performClick();
        groups.findViewById(R.id.aceptar).performClick();
        shadowOf(editor).clickMenuItem(R.id.nuevo_contacto);
        TestHost.waitFor(() -> onServer("Alberto").fields.get("apellidos").equals("Sanz Gil") && onServer("Alberto").groups.equals(List.of(2)));

        Agenda.Contact beatriz = onServer("Beatriz");
        assertTrue(beatriz.photo != null);
        // Photo file 1.png must exist before Beatriz is opened, so the photo button shows as
        // selected.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cuenta_1/imagenes/1.png");
        TestHost.waitFor(photo::exists);
        editor = edit("Beatriz Gomez Ruiz");
        View photoButton = editor.findViewById(R.id.cargar_imagen);
        assertTrue(photoButton.isSelected());
        // Tapping the selected photo button removes the photo; saving then clears it on the
        // server.
        photoButton.performClick();
        shadowOf(editor).clickMenuItem(R.id.nuevo_contacto);
        TestHost.waitFor(() -> beatriz.photo == null);

        editor = edit("Carlos Perez");
        // elimina_contacto asks for confirmation, and the positive button deletes.
        shadowOf(editor).clickMenuItem(R.id.elimina_contacto);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A delete may remove the contact or mark it with deleted > 0, so either counts; no
        // undeleted Carlos may remain.
        TestHost.waitFor(() -> onServer("Carlos") == null || onServer("Carlos").deleted > 0);
        assertNull(agenda.contacts.stream().filter(c -> c.fields.get("nombre").equals("Carlos") && c.deleted == 0).findFirst().orElse(null));
    }

    @Test
    public void savingWithoutNetworkSaysSo() throws Exception {
        EditarContacto editor = edit("Beatriz Gomez Ruiz");
        // With no active network the editor sees no connection: it closes and shows sin_conexion.
        shadowOf((ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(editor).clickMenuItem(R.id.nuevo_contacto);
        TestHost.waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.sin_conexion), ShadowToast.getTextOfLatestToast());
    }
}
