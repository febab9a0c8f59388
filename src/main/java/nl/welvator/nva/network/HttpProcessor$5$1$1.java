package nl.welvator.nva.network;

import android.content.DialogInterface;

class HttpProcessor$5$1$1 implements android.content.DialogInterface.OnClickListener  {
    final HttpProcessor$5$1 parent;

    HttpProcessor$5$1$1(HttpProcessor$5$1 paramParent) {
        parent = paramParent;
    }

    /**
     * Only closes the notice. Caching has already started regardless.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
