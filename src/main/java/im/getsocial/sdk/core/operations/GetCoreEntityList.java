/*
 * Asks the server over WAMP for a list of users tied to a guid, sending the list kind as the enum
 * constant's name, and turns each element of the reply array into an InternalUser kept in
 * entities. The caller sets guid and listType before the operation runs and reads entities after
 * it finishes.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;

import rx.Observable;
import rx.functions.Action1;

public class GetCoreEntityList extends OperationBase {

    /**
     * FOLLOWING is the only kind, and its name() is the exact string sent to users.list.
     */
    public enum EntityListType {FOLLOWING}

    public String guid;
    public EntityListType listType;
    public ArrayList<CoreEntity> entities;

    @Override
    protected Observable<?> run() {
        return GSWAMPClient.getInstance().call("users.list", guid, listType.name()).doOnNext(new Action1<JsonElement>() {
            @Override
            public void call(JsonElement reply) {
                // Each reply gets a new list, so a second reply replaces the first instead of
                // adding to it, and entities stays null until a reply arrives.
                entities = new ArrayList<>();
                for (JsonElement user : reply.getAsJsonArray()) {
                    entities.add(InternalUser.fromJson(user.getAsJsonObject()));
                }
            }
        });
    }
}
