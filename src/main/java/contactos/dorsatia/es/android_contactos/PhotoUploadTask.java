/*
 * Uploads one image file for a contact as a hand-built multipart/form-data POST, run off the main
 * thread by AsyncTask. Callers set serverNumber, user and pin before execute and pass the file
 * path and contact id as the two parameters. doInBackground picks the host and writes the
 * credential, action, source and id parts. It then streams the file in chunks, publishing the
 * bytes left, and returns the server's response message. Every failure is logged or printed and
 * yields null.
 */
package contactos.dorsatia.es.android_contactos;

import android.os.AsyncTask;

import app.log.NativeLog;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class PhotoUploadTask extends AsyncTask<String, Integer, String> {

    /**
     * The value 10 selects the cgi host; any other value selects the scgi host.
     */
    int serverNumber;
    String user;
    String pin;
    final String logPrefix = "\n[HttpPostUpload] ";

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        String fichero = params[0];
        String idContacto = params[1];
        // Keeps the text after the last '/'. When the path has no '/', lastIndexOf returns -1 and
        // the whole path is kept.
        String filename = fichero.substring(fichero.lastIndexOf("/") + 1);

        NativeLog.printLog(logPrefix + "doInBackground");

        try {
            NativeLog.printLog(logPrefix + "usuario: " + user + "  pin: ****" + "fichero:" + fichero + " id_contacto: " + idContacto);

            try {
                URL url = null;
                if (serverNumber == 10) {
                    url = new URL("https://cgi.contacts.example/cgi-bin/app/contacts");

                } else {
                    url = new URL("https://scgi.contacts.example/cgi-bin/app/contacts");
                }
                NativeLog.printLog(logPrefix + "url:" + url);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                FileInputStream fileInputStream = new FileInputStream(fichero);
                // Each part starts with twoHyphens + boundary + crlf, then its headers, a blank
                // line, the value and crlf. The final line adds twoHyphens after the boundary to
                // close the body.
                final String boundary = "*****";
                final String crlf = "\r\n";
                final String twoHyphens = "--";


                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // Use a post method.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // getOutputStream connects, so every setRequestProperty call must come before it.
                DataOutputStream request = new DataOutputStream(
                        connection.getOutputStream());

                request.writeBytes(twoHyphens + boundary + crlf);
                // Part names depend on ContactsHelper.callType: voip sends usuario_voip and
                // password_voip, and anything else sends principal and pin.
                if (ContactsHelper.callType.equalsIgnoreCase("voip"))
                    request.writeBytes("Content-Disposition: form-data; name=\"usuario_voip\"" + crlf);
                else
                    request.writeBytes("Content-Disposition: form-data; name=\"principal\"" + crlf);
                request.writeBytes(crlf);
                // writeBytes sends only the low byte of each char. A null user or pin throws a
                // NullPointerException, which the outer catch prints before null is returned.
                request.writeBytes(user);
                request.writeBytes(crlf);

                request.writeBytes(twoHyphens + boundary + crlf);
                if (ContactsHelper.callType.equalsIgnoreCase("voip"))
                    request.writeBytes("Content-Disposition: form-data; name=\"password_voip\"" + crlf);
                else
                    request.writeBytes("Content-Disposition: form-data; name=\"pin\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(pin);
                request.writeBytes(crlf);

                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"accion\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes("subir_foto");
                request.writeBytes(crlf);

                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"source\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes("android");
                request.writeBytes(crlf);

                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"id\"" +
                        crlf);
                request.writeBytes(crlf);
                request.writeBytes(idContacto);
                request.writeBytes(crlf);

                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"fichero\";filename=\"" +
                        filename + "\"" + crlf);
                request.writeBytes("Content-Type:image/png" + crlf);
                request.writeBytes(crlf);

                int bytesAvailable = fileInputStream.available();
                NativeLog.printLog(logPrefix + "bytesavailables:" + bytesAvailable);

                // Chunks are at most 1024 bytes and sized from available(). When it reports 0, the
                // buffer length is 0, read returns 0 and the loop ends. A 2500-byte file is sent
                // as 1024, 1024 and 452 bytes, publishing 1476, 452 and 0.
                int bufferSize = Math.min(bytesAvailable, 1024);

                byte[] buffer = new byte[bufferSize];
                int bytesRead = 0;

                while ((bytesRead = fileInputStream.read(buffer, 0, bufferSize)) > 0) {
                    request.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, 1024);
                    publishProgress(bytesAvailable);
                }

                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary +
                        twoHyphens + crlf);
                fileInputStream.close();


                NativeLog.printLog(logPrefix + "El tamano de la peticion:" + request.size());
                request.flush();
                request.close();

                // getResponseCode sends the finished request and waits for the reply.
                NativeLog.printLog(logPrefix + "Resultado del envio => "
                        + connection.getResponseCode());

                // Only the status message is returned; the response body is not read.
                result = connection.getResponseMessage();
            } catch (MalformedURLException e) {
                NativeLog.printLog(logPrefix + "URL error: " + e.getMessage());
            } catch (IOException e) {
                NativeLog.printLog(logPrefix + "IO error: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
