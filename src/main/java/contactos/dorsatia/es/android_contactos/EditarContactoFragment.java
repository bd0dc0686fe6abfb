/*
 * Inflates the detalle_contacto layout without attaching it, then returns null from onCreateView,
 * so this fragment contributes no view of its own.
 */
package contactos.dorsatia.es.android_contactos;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EditarContactoFragment extends Fragment
{
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflater.inflate(R.layout.detalle_contacto, container, false);

        return null;
    }

}
