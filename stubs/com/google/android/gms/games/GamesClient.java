/* Stand-in for the Play Games client (see Games): there are no pop-ups here to place. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    public void setGravityForPopups(int gravity) {
    }

    public void setViewForPopups(View view) {
    }
}
