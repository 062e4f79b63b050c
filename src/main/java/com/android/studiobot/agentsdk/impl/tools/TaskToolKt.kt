package com.android.studiobot.agentsdk.impl.tools
