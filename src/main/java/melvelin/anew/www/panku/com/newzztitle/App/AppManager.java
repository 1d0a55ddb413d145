/*
 * Keeps one process-wide stack of activities. Each activity registers itself with addActivity, and
 * finishAll finishes every one that is not already finishing, then empties the stack.
 */
package melvelin.anew.www.panku.com.newzztitle.App;

import android.app.Activity;

import java.util.Stack;

/**
 * 资格审查各步骤页面的栈，提交成功后一并关闭
 */
public class AppManager {
    private static final AppManager instance = new AppManager();

    private final Stack<Activity> activities = new Stack<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Nothing in this class removes an activity on its own, so the stack keeps each registered
     * activity until finishAll clears it.
     */
    public void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
