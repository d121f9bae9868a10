// Stand-in for the VK SDK's VKRequest: one API method whose JSON answer parse() reads.
package com.vk.api.sdk.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;

import org.json.JSONObject;

public abstract class VKRequest<T> extends ApiCommand<T> {
    private final VKMethodCall.Builder call;

    public VKRequest(String method) {
        call = new VKMethodCall.Builder().method(method);
    }

    public void addParam(String name, Object value) {
        call.args(name, value);
    }

    public abstract T parse(JSONObject r) throws Exception;

    @Override
    protected T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // Sends only the given parameters and the manager's version; the SDK's request also adds
        // language and device id.
        return manager.execute(call.version(manager.getConfig().getVersion()).build(), response -> {
            try {
                return parse(new JSONObject(response));
            } catch (Exception e) {
                throw new VKApiIllegalResponseException(e);
            }
        });
    }
}
