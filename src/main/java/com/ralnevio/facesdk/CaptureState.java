package com.ralnevio.facesdk;

import androidx.lifecycle.MutableLiveData;

import ha.CaptureResult;

import org.json.JSONObject;

/** What the host posts to a running face capture screen. */
public final class CaptureState {
    private final MutableLiveData<JSONObject> customization = new MutableLiveData<>();
    private final MutableLiveData<CaptureResult> result = new MutableLiveData<>();

    public MutableLiveData<JSONObject> getCustomization() {
        return customization;
    }

    public MutableLiveData<CaptureResult> getResult() {
        return result;
    }
}
