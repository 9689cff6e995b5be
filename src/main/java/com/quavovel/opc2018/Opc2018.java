/*
 * Specializes Quavovel by returning a fixed event id from getEventId.
 */
package com.quavovel.opc2018;

import com.raltalix.quavovel.Quavovel;

public class Opc2018 extends Quavovel {
    @Override
    protected long getEventId() {
        return 542l;
    }
}
