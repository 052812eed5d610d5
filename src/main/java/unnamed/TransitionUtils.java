/*
 * Helpers for view transitions. They measure a view's screen rectangle for epicenters, clone
 * transitions and gather visible named or transitioning views from a view tree. They also add or
 * remove view targets, descending through nested TransitionSets. Transitions are passed as Object
 * and cast, so a non-Transition argument fails with ClassCastException. Target changes only touch
 * leaf transitions that have no id, name or type targets.
 */
package unnamed;

import android.graphics.Rect;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TransitionUtils {

    public interface ViewProvider {
        View getView();
    }
    
    public final static class SharedElement {

        public View view;
    }

    /**
     * Combines the on-screen position with the current size, so a view at (10, 20) that is 100 by
     * 50 gives Rect(10, 20, 110, 70).
     */
    static Rect getScreenRect(View view) {
        Rect screenRect = new Rect();
        int[] screenPosition = new int[2];
        view.getLocationOnScreen(screenPosition);
        screenRect.set(screenPosition[0], screenPosition[1], screenPosition[0] + view.getWidth(),
                screenPosition[1] + view.getHeight());
        return screenRect;
    }

    /**
     * Returns a new clone for a non-null transition and null otherwise.
     */
    public static Object cloneTransition(Object transition) {
        Transition clone = null;
        if (transition != null) {
            clone = ((Transition) transition).clone();
        } else {
            clone = (Transition) transition;
        }
        return clone;
    }

    public static void setEpicenter(Object transition, final View view) {
        Transition tran = ((Transition) transition);
        // The rectangle is measured once, here, so it reflects where the view is at the moment of
        // this call.
        Rect epicenter = getScreenRect(view);
        tran.setEpicenterCallback(new EpicenterCallback(epicenter));
    }

    /**
     * Rebuilds the set's view targets from the named views and their descendants. It then leaves
     * epicenters holding the named views followed by view, and adds that list as targets on the
     * set's eligible leaf transitions.
     */
    public static void addTransitionTargets(
            Object transitionObject,
            View view,
            Map<String, View> namedViews,
            ArrayList<View> epicenters
    ) {
        final TransitionSet transitionSet = ((TransitionSet) transitionObject);
        epicenters.clear();
        epicenters.addAll(namedViews.values());

        List<View> viewTargets = transitionSet.getTargets();
        // The target list returned by getTargets is cleared and then refilled by the loop below.
        viewTargets.clear();
        final int size = epicenters.size();
        for (int i = 0; i < size; i++) {
            View child = epicenters.get(i);
            int numViewTargets = viewTargets.size();
            // Only entries from earlier named views are checked, because numViewTargets is read
            // before this view is added.
            if (containsView(viewTargets, child, numViewTargets)) {
                continue;
            }
            viewTargets.add(child);

            // Walks the entries added for the current named view. Because size() is read on each
            // pass, children appended here are visited too, which pulls in descendants at every
            // depth.
            for (int index = numViewTargets; index < viewTargets.size(); index++) {
                View viewTarget = viewTargets.get(index);
                if (viewTarget instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) viewTarget;
                    int count = viewGroup.getChildCount();
                    for (int j = 0; j < count; j++) {
                        View childViewGroup = viewGroup.getChildAt(j);
                        if (!containsView(viewTargets, childViewGroup, numViewTargets)) {
                            viewTargets.add(childViewGroup);
                        }
                    }
                }
            }
        }
        // view goes after the named views, so it is the last entry handed to addTargets.
        epicenters.add(view);
        addTargets(transitionSet, epicenters);
    }

    public static void excludeTarget2(Object transition, View view, boolean exclude) {
        ((Transition) transition).excludeTarget(view, exclude);
    }

    /**
     * Recurses into sets. A leaf loses the views only when its view targets are exactly as many as
     * views and include all of them; a leaf with extra or other targets is left alone.
     */
    public static void removeTargets(Object originalTransition, ArrayList<View> views) {
        Transition originTransition = ((Transition) originalTransition);
        if (originTransition instanceof TransitionSet) {
            TransitionSet set = (TransitionSet) originTransition;
            int transitionCount = set.getTransitionCount();
            for (int i = 0; i < transitionCount; i++) {
                Transition child = set.getTransitionAt(i);
                removeTargets(child, views);
            }
        } else {
            if (hasNoTargets(originTransition)) {
                return;
            }
            List<View> targets = originTransition.getTargets();
            if (targets != null && targets.size() == views.size() && targets.containsAll(views)) {
                for (int i = views.size() - 1; i >= 0; i--) {
                    originTransition.removeTarget(views.get(i));
                }
            }
        }
    }

    static void collectTransitioningViews(ArrayList<View> transitioningViews, View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // A transition group is added as one unit, and its children are not visited.
            if (viewGroup.isTransitionGroup()) {
                transitioningViews.add(viewGroup);
            } else {
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = viewGroup.getChildAt(i);
                    collectTransitioningViews(transitioningViews, child);
                }
            }
        } else {
            transitioningViews.add(view);
        }
    }

    /**
     * Records each visible view that has a transition name, parents before children. When a name
     * repeats, the view visited last wins, because put replaces the earlier entry.
     */
    public static void collectNamedViews(Map<String, View> namedViews, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String transitionName = view.getTransitionName();
        if (transitionName != null) {
            namedViews.put(transitionName, view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = viewGroup.getChildAt(i);
                TransitionUtils.collectNamedViews(namedViews, child);
            }
        }
    }

    /**
     * True when the transition has any id, name or type targets; false only when all three lists
     * are null or empty.
     */
    private static boolean hasNoTargets(Transition transition) {
        return !(isNullOrEmpty(transition.getTargetIds())
                && isNullOrEmpty(transition.getTargetNames())
                && isNullOrEmpty(transition.getTargetTypes()));
    }

    private static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Compares by identity, not equals, and looks only at the first end entries.
     */
    private static boolean containsView(List<View> oldTargets, View child, int end) {
        for (int i = 0; i < end; i++) {
            View view = oldTargets.get(i);
            if (view == child) {
                return true;
            }
        }
        return false;
    }

    public static void addTargets(Object transitionObject, ArrayList<View> views) {
        Transition transition = (Transition) transitionObject;
        if (transition instanceof TransitionSet) {
            TransitionSet set = (TransitionSet) transition;
            int transitionCount = set.getTransitionCount();
            for (int i = 0; i < transitionCount; i++) {
                Transition child = set.getTransitionAt(i);
                addTargets(child, views);
            }
        } else {
            // Leaves with id, name or type targets, or with existing view targets, keep their
            // targets unchanged.
            if (hasNoTargets(transition) || !isNullOrEmpty(transition.getTargets())) {
                return;
            }
            int count = views.size();
            for (int i = 0; i < count; i++) {
                transition.addTarget(views.get(i));
            }
        }
    }
}
