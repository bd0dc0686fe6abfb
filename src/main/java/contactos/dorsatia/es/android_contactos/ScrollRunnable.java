/*
 * Scrolls the picker's scroll view to the bottom, but only while the editor's custom tag entry is
 * visible.
 */
package contactos.dorsatia.es.android_contactos;

import android.view.View;

class ScrollRunnable implements Runnable {
	final ScrollOnLayoutListener listener;

	ScrollRunnable(ScrollOnLayoutListener outer) {listener = outer;}

	@Override
	public void run() {if (listener.activity.customTagVisible) {listener.scrollView.fullScroll(View.FOCUS_DOWN);}
	}
}
