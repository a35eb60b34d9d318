/*
 * Declares an empty public class with no fields or methods.
 */
package com.RaltaRel.GCM;

public class NotificationListner {
}
