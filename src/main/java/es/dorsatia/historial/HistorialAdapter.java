/*
 * Fills a list with call-history rows from a list of DatosHistorial, one row per record, and draws
 * a date header above the first row of each day. For each row, getView reads the session values in
 * ComunHistorial to decide whether the call came in or went out. It then picks the other party's
 * number, shortens a same-account extension to "*" plus the extension, and looks up the contact
 * name, label and photo. Tapping a row's call area works out the number to dial again from the
 * record and passes it to delegate.realizar_llamada. The context must be an Activity, since rows
 * are inflated through its layout inflater.
 */
package es.dorsatia.historial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import es.dorsatia.android_ayuda.manda_printf;

import java.util.ArrayList;
import java.util.Calendar;

class HistorialAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Receives the number to dial; the click listener calls it without a null check, so it must be
     * set before any row can be tapped.
     */
    AsyncResponse delegate;
    private static final String TAG = "\n[HistorialAdapter] ";
    /**
     * Stored by reference: rows and taps read the caller's list, so changes to it appear once the
     * adapter is notified.
     */
    private ArrayList<DatosHistorial> llamadas;
    private Context context;
    private boolean oscuro;

    HistorialAdapter(Context context, ArrayList<DatosHistorial> llamadas) {
        super();
        this.llamadas = llamadas;
        this.context = context;
        SharedPreferences mispreferencias = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Dark mode is read once here and only chooses the placeholder for rows without a contact
        // photo; a later change of the preference takes a new adapter.
        oscuro=mispreferencias.getBoolean("modo_oscuro",false);
    }

    /**
     * The SectionIndexer methods are stubs; date headers are drawn inside each row by getView, not
     * through fast-scroll sections.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getCount() {
        return llamadas.size();
    }

    @Override
    public Object getItem(int position) {
        return llamadas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolderItem viewHolder;

        // A recycled row reuses the ViewHolderItem stored in its tag, so each visible state below
        // has to be set on every pass, or values from an earlier row remain.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.historial, parent, false);
            viewHolder = new ViewHolderItem();
            //find the image, title and description resources.
            viewHolder.nombre_contacto = convertView.findViewById(R.id.nombre);
            viewHolder.img_contacto = convertView.findViewById(R.id.foto);
            viewHolder.mas_informacion = convertView.findViewById(R.id.mas_informacion);
            viewHolder.img_contacto = convertView.findViewById(R.id.foto);
            viewHolder.tipo_llamada = convertView.findViewById(R.id.tipo_llamada);
            viewHolder.hist_llamar = convertView.findViewById(R.id.hist_llamar);
            viewHolder.cabecera=convertView.findViewById(R.id.section);
            viewHolder.fondo_llamar=convertView.findViewById(R.id.fondollamar);

            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // DatosHistorial holds the data to display.
        final DatosHistorial ob = llamadas.get(position);

        if (ob!=null){

            // Seleccionamos el llamante y el llamado en función del tipo de app y de la llamada.

            if (ComunHistorial.lapp.equalsIgnoreCase("voip")){
                viewHolder.hist_llamar.setImageResource(R.drawable.llamar_histo_voip);
            }

            // The user's own number, used to tell incoming from outgoing: lmovil for the llamada
            // app, lusuario for any other.
            String dmovil="";
            if (ComunHistorial.lapp.equalsIgnoreCase("llamada")){
                dmovil=ComunHistorial.lmovil;
            }
            else{
                dmovil=ComunHistorial.lusuario;
            }

            String numero;
            String nombre;

            // Row 0 always shows a header. A later row shows one only when its Fecha differs,
            // ignoring case, from the previous record's, so a date-sorted list gets one header per
            // day. The GONE branch is needed because a recycled row may have shown a header
            // before.
            if (position==0) {

                viewHolder.cabecera.setVisibility(View.VISIBLE);
                setSection(viewHolder.cabecera, ob.Fecha);

            }
            else
            {
                if (!llamadas.get(position-1).Fecha.equalsIgnoreCase(ob.Fecha)) {
                    setSection(viewHolder.cabecera, ob.Fecha);
                    viewHolder.cabecera.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.cabecera.setVisibility(View.GONE);
                }
            }

            boolean entrante;

            //Cuál es el llamado??
            numero=ob.Llamado;
            // NombreLlamado, and NombreLlamante for incoming calls, must not be null, since they
            // are trimmed without a check.
            nombre=ob.NombreLlamado.trim();

            if (numero==null) numero="";

            // The call counts as incoming when the called number is the user's own, with or
            // without "@VoIP", or is empty. For example, own number "5000" and Llamado "5000@VoIP"
            // make the row show the caller.
            if (numero.equalsIgnoreCase(dmovil)||numero.replaceAll("@VoIP","").equalsIgnoreCase(dmovil)||numero.length()==0)//LLAMADO ENTRANTE
            {

                numero=ob.Llamante;
                if (numero==null)numero="";
                nombre=ob.NombreLlamante.trim();
                numero=numero.replaceAll("@VoIP","");
                entrante=true;
            }
            else //LLAMADO SALIENTE
            {
                //primero miramos si es una extensión.
                String cusuario="",cdestino="";

                // An account prefix is the part before the first dot. With lusuario "500.1" and
                // Llamado "500.23@VoIP" both prefixes are "500", so the row shows "*23"; a
                // destination in another account keeps its dotted form.
                if (ComunHistorial.lusuario.contains(".")) cusuario=ComunHistorial.lusuario.substring(0, ComunHistorial.lusuario.indexOf("."));
                if (numero.contains(".")) cdestino=numero.substring(0, numero.indexOf(".")).replaceAll("@VoIP","");

                if (numero.contains("@VoIP"))
                {
                    numero=numero.replaceAll("@VoIP","");
                }

                if (numero.contains("."))
                {
                    if(cdestino.equalsIgnoreCase(cusuario))
                    {
                        numero="*"+numero.substring(numero.indexOf(".")+1);
                    }
                }

                nombre=ob.NombreLlamado.trim();
                entrante=false;
            }

            // The contact name and label are looked up with the number before the leading "34" is
            // removed below, while the photo lookup uses the shortened number.
            String[] resultado_contacto=ComunHistorial.buscar_contacto(numero,this.context);
            String descriptor="";
            String nombre_contacto="";

            if (resultado_contacto!=null)
            {
                nombre_contacto=resultado_contacto[0];
                descriptor=resultado_contacto[1];
            }

            //quitamos el prefijo 34
            if (numero.length()>2){
                if (numero.charAt(0)=='3'){
                    if (numero.charAt(1)=='4'){
                        numero=numero.substring(2);
                    }
                }
            }

            if (viewHolder.img_contacto!=null){

                //buscar_foto
                Bitmap bm= ComunHistorial.buscar_foto_contacto(numero,this.context);
                if (bm!=null)
                {
                    viewHolder.img_contacto.setImageBitmap(bm);
                }
                else
                {
                    if (oscuro){
                        viewHolder.img_contacto.setImageResource(R.drawable.sin_imagen);
                    }else{
                        viewHolder.img_contacto.setImageResource(R.drawable.sin_imagen_light);
                    }

                }
            }

            // Name precedence: the contact name when non-empty, then the name stored in the
            // record, then the number itself.
            if (viewHolder.nombre_contacto!=null)
            {
                if (nombre_contacto!=null)
                {
                    if (nombre_contacto.length()>0)
                    {
                        viewHolder.nombre_contacto.setText(nombre_contacto);
                    }
                    else
                    {
                        if (nombre.length()>0)
                        {
                            viewHolder.nombre_contacto.setText(nombre);
                        }
                        else
                        {
                            viewHolder.nombre_contacto.setText(numero);
                        }
                    }
                }
                else
                {
                    if (nombre.length()>0)
                    {
                        viewHolder.nombre_contacto.setText(nombre);
                    }
                    else
                    {
                        viewHolder.nombre_contacto.setText(numero);
                    }
                }
            }

            if (viewHolder.tipo_llamada!=null)
            {
                boolean perdida=false;

                if (entrante)
                {
                    // For incoming rows, Duracion must hold three colon-separated integers.
                    // "00:00:00" gets the missed icon, while "00:00:05" or any other nonzero part
                    // gets the incoming icon; outgoing rows never show as missed.
                    String []tipo_arr = ob.Duracion.split(":");
                    if (Integer.parseInt(tipo_arr[0])==0)
                    {
                        if(Integer.parseInt(tipo_arr[1])==0)
                        {
                            if(Integer.parseInt(tipo_arr[2])==0)
                            {
                                perdida=true;
                            }
                        }
                    }
                    if (perdida){
                        viewHolder.tipo_llamada.setImageResource(R.drawable.perdida);
                    }
                    else
                    {
                        viewHolder.tipo_llamada.setImageResource(R.drawable.entrante);
                    }

                }
                else
                {
                    viewHolder.tipo_llamada.setImageResource(R.drawable.saliente);
                }

            }

            if(viewHolder.mas_informacion!=null){
                // For three grouped calls with label "Mobile" at "10:15" this gives " (3) Mobile
                // 10:15"; the count appears only above one, and the text always starts with a
                // space.
                String mh = "";
                int contador=ob.mas_horas.size();
                if (contador>1) mh = " ("+Integer.toString(contador)+")";

                if (descriptor.length()>0) mh = mh+" "+descriptor;
                mh = mh+" "+ob.Hora;

                viewHolder.mas_informacion.setText(mh);
            }

            // The listener reads llamadas at click time, so it dials whatever row is at this
            // position then.
            viewHolder.fondo_llamar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    manda_printf.manda_printf(TAG+"pincha en el telefono "+position);
                    manda_printf.manda_printf(TAG+"hace click en un registro");

                    DatosHistorial datos_recuperados=llamadas.get(position);
                    String numero_s=datos_recuperados.Llamado;

                    manda_printf.manda_printf(TAG+"LLAMANTE: "+datos_recuperados.Llamante+"  LLAMADO: "+datos_recuperados.Llamado+" tipo="+datos_recuperados.Tipo+"  la app es "+ComunHistorial.lapp);

                    // For a missed call in the voip or llamada app, the number to dial starts as
                    // the caller; otherwise it starts as the called number.
                    if (datos_recuperados.Tipo.equalsIgnoreCase("llamada_perdida"))
                    {
                        if (ComunHistorial.lapp.equalsIgnoreCase("voip")||ComunHistorial.lapp.equalsIgnoreCase("llamada"))
                        {
                            manda_printf.manda_printf(TAG+"es una llamada perdida...");
                            numero_s=datos_recuperados.Llamante;
                        }
                    }

                    if (numero_s!=null)
                    {
                        // A null number or one under 9 characters is not dialled. The check runs
                        // before "@VoIP" is removed and extensions are shortened, so a long
                        // extension can still end up as a short "*" code.
                        if (numero_s.length()<9){
                            return;
                        }
                    }
                    else{
                        return;
                    }

                    manda_printf.manda_printf(TAG+"el numero es:"+numero_s);

                    String cdestino="";
                    String cusuario="";

                    if (ComunHistorial.lusuario.contains(".")) cusuario=ComunHistorial.lusuario.substring(0, ComunHistorial.lusuario.indexOf("."));

                    if (numero_s.contains(".")) cdestino=numero_s.substring(0, numero_s.indexOf(".")).replaceAll("@VoIP","");

                    // In the test below && binds tighter than ||. The record is taken as incoming
                    // when the number without "@VoIP" equals lusuario in the voip app, or lmovil
                    // in the llamada app, and then the caller is dialled instead.
                    manda_printf.manda_printf(TAG+"cusuario : "+cusuario+"  cdestino: "+cdestino);
                    manda_printf.manda_printf(TAG+"  numero "+numero_s+"  lusuario "+ComunHistorial.lusuario);

                    //si app es voip y es entrante el numero de referencia es el llamado
                    if(numero_s.replaceAll("@VoIP","").equalsIgnoreCase(ComunHistorial.lusuario)&&ComunHistorial.lapp.equalsIgnoreCase("voip")||numero_s.replaceAll("@VoIP","").equalsIgnoreCase(ComunHistorial.lmovil)&&ComunHistorial.lapp.equalsIgnoreCase("llamada"))
                    {
                        //ES UNA LLAMADA ENTRANTE

                        numero_s=datos_recuperados.Llamante;
                        manda_printf.manda_printf(TAG+"es una llamada entrante");
                        // A missing or empty caller leaves nothing to dial, so the tap is ignored.
                        if (numero_s==null || numero_s.length()==0) return;

                        numero_s=numero_s.replaceAll("@VoIP","");

                        if (numero_s.contains("."))
                        {
                            // la cuenta es la del llamante, no la del numero propio
                            cdestino=numero_s.substring(0, numero_s.indexOf("."));
                            // Same account as the user: "500.7" with cusuario "500" is dialled as
                            // "*7".
                            if(cdestino.equalsIgnoreCase(cusuario))
                            {
                                numero_s="*"+numero_s.substring(numero_s.indexOf(".")+1);
                            }
                            else
                            {
                                // For another account the dot is just dropped, so "501.12" is
                                // dialled as "50112".
                                numero_s=numero_s.replace(".","");//si no es una extension sino un dect...
                            }
                        }

                    }
                    else
                    {
                        //ES UNA LLAMADA SALIENTE
                        manda_printf.manda_printf(TAG+"ES UNA LLAMADA SALIENTE");

                        if (numero_s.contains("@VoIP")) numero_s=numero_s.replaceAll("@VoIP","");

                        if (numero_s.contains("."))
                        {
                            // cdestino here comes from the dialled number with "@VoIP" removed.
                            // The same account gives "*" plus the extension, while another account
                            // keeps only the part before the dot, so "501.12" is dialled as "501",
                            // unlike the incoming branch, which drops the dot.
                            if(cdestino.equalsIgnoreCase(cusuario))
                            {
                                numero_s="*"+numero_s.substring(numero_s.indexOf(".")+1);
                            }
                            else
                            {
                                numero_s=numero_s.substring(0, numero_s.indexOf("."));
                            }

                        }
                    }

                    // As in the row text, a leading "34" is dropped before dialling, so
                    // "34123456789" is dialled as "123456789".
                    if (numero_s.charAt(0)=='3'){
                        if (numero_s.charAt(1)=='4'){
                            numero_s=numero_s.substring(2);
                        }
                    }

                    manda_printf.manda_printf(TAG+"Va a llamar a "+numero_s);
                    // The adapter places no call itself; the delegate receives the final number.
                    delegate.realizar_llamada(numero_s);
                }
            });
        }
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row; cabecera,
     * fondo_llamar and hist_llamar are used without null checks, so the layout must contain them.
     */
    private class ViewHolderItem {
        TextView nombre_contacto;
        ImageView img_contacto;
        ImageView hist_llamar;
        TextView mas_informacion;
        ImageView tipo_llamada;
        LinearLayout cabecera;
        LinearLayout fondo_llamar;
    }


    /**
     * Builds today's date as zero-padded dd/MM/yyyy and compares it with fecha ignoring case.
     * Fecha must use that exact format to match; any other format makes the header show the raw
     * text.
     */
    private boolean esHoy(String fecha){

        Calendar calendario=Calendar.getInstance();
        String dia=Integer.toString(calendario.get(Calendar.DAY_OF_MONTH));
        if (dia.length()==1) dia="0"+dia;
        String mes=Integer.toString(calendario.get(Calendar.MONTH)+1);
        if (mes.length()==1) mes="0"+mes;
        String año=Integer.toString(calendario.get(Calendar.YEAR));
        String dia_mes_año=dia+"/"+mes+"/"+año;

        return dia_mes_año.equalsIgnoreCase(fecha);

    }

    private boolean esAyer(String fecha){

        Calendar calendario=Calendar.getInstance();
        // Calendar.add rolls the month and year back as needed, so on the first day of a month the
        // comparison is against the last day of the previous month.
        calendario.add(Calendar.DAY_OF_MONTH, -1);

        String dia=Integer.toString(calendario.get(Calendar.DAY_OF_MONTH));
        if (dia.length()==1) dia="0"+dia;
        String mes=Integer.toString(calendario.get(Calendar.MONTH)+1);
        if (mes.length()==1) mes="0"+mes;
        String año=Integer.toString(calendario.get(Calendar.YEAR));
        String dia_mes_año=dia+"/"+mes+"/"+año;

        return dia_mes_año.equalsIgnoreCase(fecha);
    }

    /**
     * Rebuilds the header on every call; removeAllViews drops the TextView added on an earlier
     * pass, so a recycled header never shows two titles.
     */
    private void setSection(LinearLayout inn_section,String fecha){

        TextView inn_titulo = new TextView(context);

        //obtenemos linear layout para modificarlo
        inn_section.setBackgroundColor(ContextCompat.getColor(context,R.color.principal));
        inn_titulo.setTextColor(Color.WHITE);
        // Today and yesterday get the localized hoy and ayer strings; any other date shows Fecha
        // as stored.
        if (esHoy(fecha))
        {
            inn_titulo.setText(context.getResources().getString(R.string.hoy));
        }
        else
        {
            if (esAyer(fecha))
            {
                inn_titulo.setText(context.getResources().getString(R.string.ayer));
            }
            else
            {
                inn_titulo.setText(fecha);
            }
        }
        inn_titulo.setPadding(5, 0, 0, 0);
        inn_titulo.setGravity(Gravity.CENTER_VERTICAL);
        inn_section.removeAllViews();
        inn_section.addView(inn_titulo);
    }

}
