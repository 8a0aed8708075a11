/*
 * Collects an ordered list of intents forming a back stack and launches them together as a new
 * task. addFromSourceActivity finds an activity's parent intent, either from ParentIntentProvider
 * or from the manifest parent through NavUtils. addParentStack then prepends that parent's own
 * ancestors before the parent itself is appended. startActivitiesWithOptions requires at least one
 * intent and marks the first as the root of a fresh task.
 */
package app.navigation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public final class IntentStackBuilder implements Iterable<Intent> {
    /**
     * Ordered root first; the last entry is the activity the user lands on.
     */
    public final ArrayList<Intent> intents = new ArrayList<>();
    public final Context context;

    /**
     * Get a new instance of IntentStackBuilder.
     *
     * @param context The context that will launch the new task stack
     * @return A new IntentStackBuilder
     */
    public static IntentStackBuilder create(Context context) {
        return new IntentStackBuilder(context);
    }

    public IntentStackBuilder(Context context) {
        this.context = context;
    }

    public IntentStackBuilder addIntent(Intent intent) {
        intents.add(intent);
        return this;
    }

    @Override
    public Iterator<Intent> iterator() {
        return intents.iterator();
    }

    public IntentStackBuilder addFromSourceActivity(Activity activity) {
        Intent intent = null;
        // An intent from a ParentIntentProvider takes priority over manifest parent metadata. If
        // the provider returns null, the manifest is consulted.
        if (activity instanceof ParentIntentProvider) {
            intent = ((ParentIntentProvider) activity).getParentIntent();
        }
        if (intent == null) {
            intent = NavUtils.getParentActivityIntent(activity);
        }

        if (intent != null) {
            // We have the actual parent intent, build the proper stack of parents
            // to get here.
            ComponentName cn = intent.getComponent();
            // An implicit intent has no component, so the package manager resolves which
            // activity's parents to walk.
            if (cn == null) {
                cn = intent.resolveActivity(context.getPackageManager());
            }
            addParentStack(cn);
            addIntent(intent);
        }
        return this;
    }

    public IntentStackBuilder addParentStack(ComponentName sourceActivityName) {
        // Each ancestor is inserted at the same index, so walking upward pushes older ones in
        // front. Starting empty with parents B then A (A is B's parent), the list is [B] and then
        // [A, B].
        final int insertAt = intents.size();
        try {
            Context context = this.context;
            for (Intent intent = NavUtils.getParentActivityIntent(context, sourceActivityName);
                 intent != null;
                 intent = NavUtils.getParentActivityIntent(context, intent.getComponent())) {
                intents.add(insertAt, intent);
                context = this.context;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            // A component that the package manager cannot find stops the walk. The error is
            // rethrown as an IllegalArgumentException with the original cause.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void startActivities() {
        startActivitiesWithOptions(null);
    }

    public void startActivitiesWithOptions(Bundle options) {
        if (intents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot startActivities");
        }

        // Only the first intent is copied and flagged. It starts a new task, clears any existing
        // task for it, and returns to the home screen when backed out of.
        Intent[] intentArray = intents.toArray(new Intent[0]);
        intentArray[0] = new Intent(intentArray[0]).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // If startActivities reports failure, only the top intent is started in a new task, so the
        // user still reaches the target but without its back stack.
        if (!ContextCompat.startActivities(context, intentArray, options)) {
            final Intent topTask = new Intent(intentArray[intentArray.length - 1]);
            topTask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(topTask);
        }
    }

    /**
     * Lets an activity supply its own parent intent in place of the manifest parent metadata.
     */
    public interface ParentIntentProvider {
        Intent getParentIntent();
    }
}
