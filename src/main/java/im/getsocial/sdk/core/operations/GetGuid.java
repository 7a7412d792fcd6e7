/*
 * Calls users.guid with provider and id and keeps the reply as a string in guid. A reply that is
 * missing or is JSON null is turned into null by GsonHelper.isNull.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.util.GsonHelper;

import rx.Observable;
import rx.functions.Action1;

/**
 * Finds the guid of the user known under an id on an identity provider; null when none is.
 */
public class GetGuid extends OperationBase {

    public String provider;
    public String id;
    /**
     * Written on each reply, so read it only after the operation finishes; before any reply it is
     * also null.
     */
    public String guid;

    @Override
    protected Observable<?> run() {
        return GSWAMPClient.getInstance().call("users.guid", provider, id).doOnNext(new Action1<JsonElement>() {
            @Override
            public void call(JsonElement reply) {
                guid = GsonHelper.isNull(reply) ? null : reply.getAsString();
            }
        });
    }
}
