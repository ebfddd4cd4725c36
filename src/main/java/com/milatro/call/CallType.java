/*
 * Plain enum with no fields; a call's kind is known only from which constant it holds.
 */
package com.milatro.call;

/**
 * Direction and kind of a call. APP_TO_PHONE and PHONE_TO_APP have an external phone number at one
 * end; the two APP_TO_APP types have an app user at both ends.
 */
public enum CallType {
    APP_TO_APP_OUTGOING,
    APP_TO_APP_INCOMING,
    APP_TO_PHONE,
    PHONE_TO_APP
}
