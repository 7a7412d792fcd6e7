/*
 * Fetches one user by guid with users.get and parses the reply object into user through
 * InternalUser.fromJson, which throws if the reply is not an object or lacks a key it reads.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import rx.Observable;
import rx.functions.Action1;

public class GetUser extends OperationBase {

    public String guid;
    /**
     * Stays null until a reply is parsed; a parse failure inside doOnNext reaches the subscriber's
     * onError.
     */
    public InternalUser user;

    @Override
    protected Observable<?> run() {
        return GSWAMPClient.getInstance().call("users.get", guid).doOnNext(new Action1<JsonElement>() {
            @Override
            public void call(JsonElement reply) {
                user = InternalUser.fromJson(reply.getAsJsonObject());
            }
        });
    }
}
