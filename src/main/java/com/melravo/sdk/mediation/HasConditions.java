/*
 * Lets rule types expose their condition strings through one shared accessor.
 */
package com.melravo.sdk.mediation;

import java.util.List;

interface HasConditions {
    List<String> getConditions();
}
