package ru.brivono;

/**
 * Holds the custom permission name used for cloud-to-device messages and required of the senders
 * of the app's own broadcasts; the string must stay in the app's package namespace.
 */
public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="ru.brivono.permission.C2D_MESSAGE"; 
    } 
}
