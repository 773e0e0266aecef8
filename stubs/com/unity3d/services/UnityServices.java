// Stand-in for Unity Services: only the error kind a monetization listener is handed.
package com.unity3d.services;

public class UnityServices {
    /** The stand-in never fails, so it names no error. */
    public enum UnityServicesError {
    }
}
