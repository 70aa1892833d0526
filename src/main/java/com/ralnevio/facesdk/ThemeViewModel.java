package com.ralnevio.facesdk;

import androidx.lifecycle.MutableLiveData;

import config.CaptureResult;

/** The onboarding theme the host posts to the liveness screen. */
public final class ThemeViewModel {
    private final MutableLiveData<CaptureResult> results = new MutableLiveData<>();

    public MutableLiveData<CaptureResult> getResults() {
        return results;
    }
}
