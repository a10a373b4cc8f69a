package com.cyrovio.schedule.compose
