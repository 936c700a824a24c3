package com.soldanor.client.android.eventsdk.invite;

/**
 * The answer of a service call that only reports its outcome, {"success": true} or an empty body.
 * SpitfireJsonParser gives none for {"success": false}, so callers take a non-null JsonSuccess as
 * success.
 */
public class JsonSuccess {
}
