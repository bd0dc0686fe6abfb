/*
 * On each global layout of the tag picker, posts a ScrollRunnable to its scroll view so the scroll
 * runs after layout.
 */
package contactos.dorsatia.es.android_contactos;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final ContactEditActivity activity;
	final ScrollView scrollView;

	ScrollOnLayoutListener(ContactEditActivity context, ScrollView root) {
		activity = context;
		scrollView = root;
	}

	@Override
	public void onGlobalLayout() {scrollView.post(new ScrollRunnable(this));}

}
