/*
 * Marker type with no members, held by tool call steps as their optional payload.
 */
package com.android.studiobot.datamodel.conversations

interface Payload
