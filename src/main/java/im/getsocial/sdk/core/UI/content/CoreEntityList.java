package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;

/**
 * Lists the users of a GetCoreEntityList by display name, for picking one.
 */
public class CoreEntityList extends ContentView {

    public interface OnCoreEntitySelectedListener {
        void onCoreEntitySelected(CoreEntity coreEntity);

        void onCancel();
    }

    private final ListView listView;
    /**
     * Read only when load runs, so it must be set before setListType(type, true) or before the
     * deferred resume.
     */
    private String guid;
    private GetCoreEntityList.EntityListType listType;
    /**
     * Set when loading is deferred, and cleared on the first resume so later resumes do not
     * reload.
     */
    private boolean loadOnResume;
    /**
     * Once true, it is never reset, so previous stops reporting a cancel after the first pick.
     */
    private boolean selected;
    /**
     * Null until a load succeeds. Adapter positions index straight into it because the names array
     * is built in the same order.
     */
    private ArrayList<CoreEntity> entities;
    private OnCoreEntitySelectedListener listener;

    public CoreEntityList(Context context) {
        super(context);
        listView = new ListView(context);
        // Height 0 with weight 1 makes the list fill the space below the title bar.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = true;
                // The listener must be set before a tap. Picking does not close the screen; only
                // previous does.
                listener.onCoreEntitySelected(entities.get(position));
            }
        });
        addStaticView(listView);
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Loads the list now, or else on the next resume.
     */
    public void setListType(GetCoreEntityList.EntityListType listType, boolean loadNow) {
        this.listType = listType;
        // Passing loadNow true also cancels any load still waiting for a resume.
        loadOnResume = !loadNow;
        if (loadNow) {
            load();
        }
    }

    public void setOnCoreEntitySelectedListener(OnCoreEntitySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loadOnResume) {
            // Cleared before loading so a later resume while this load is running does not start
            // another.
            loadOnResume = false;
            load();
        }
    }

    /**
     * Leaving without a pick is a cancel.
     */
    @Override
    public void previous() {
        if (!selected) {
            // The listener must be set, and hears the cancel before the screen is removed.
            listener.onCancel();
        }
        super.previous();
    }

    private void load() {
        setLoading(true);
        GetCoreEntityList operation = new GetCoreEntityList();
        operation.guid = guid;
        operation.listType = listType;
        // Passing true delivers on the main thread, which these callbacks need because they touch
        // views.
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                // The operation leaves its result in a public field, which is read here after
                // success.
                entities = ((GetCoreEntityList) operation).entities;
                String[] names = new String[entities.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = entities.get(i).getDisplayName();
                }
                listView.setAdapter(new SimpleStringAdapter(getContext(), names));
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // A failure hides the spinner and keeps whatever list was shown before, which is
                // empty if nothing has loaded yet.
                setLoading(false);
            }
        });
        // Nothing cancels the operation, so its callback can run after the screen has been popped.
        OperationHandler.getInstance().execute(operation);
    }
}
