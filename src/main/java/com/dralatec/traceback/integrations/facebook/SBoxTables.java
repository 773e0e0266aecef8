// A placeholder: these S-boxes serve only hidden strings, whose tables stay empty by house rule,
// so the table is empty.
package com.dralatec.traceback.integrations.facebook;

final class SBoxTables {

    /**
     * The one shared instance through which sBoxes is read.
     */
    static final SBoxTables INSTANCE = new SBoxTables();

    /**
     * It has zero rows, so any indexed lookup into it throws ArrayIndexOutOfBoundsException.
     */
    final int[][] sBoxes = {};
}
